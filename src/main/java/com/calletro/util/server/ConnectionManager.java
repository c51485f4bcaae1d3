package com.calletro.util.server;

import com.calletro.util.exception.APException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for handling actions against server.
 */
public class ConnectionManager {
    /**
     * Interface for client that wraps http connection.
     */
    public interface HttpClientContract {
        /**
         * Contract implemented by the transport layer. Every call reports failures as
         * APConnectionException, which may carry the HTTP status code.
         */
        boolean doDelete(String uri, Map<String, String> params, Map<String, String> headers) throws APException.APConnectionException;

        String doGet(String uri, Map<String, String> headers) throws APException.APConnectionException;

        ResponseWrapper doGetFullResponse(String uri, Map<String, String> headers) throws APException.APConnectionException;

        InputStream doGetBinary(String uri, Map<String, String> headers)  throws APException.APConnectionException;

        HashMap<String, String> headerRequest(String uri, Map<String, String> headers) throws APException.APConnectionException;

        String doPatch(String uri, Map<String, String> params, Map<String, String> headers) throws APException.APConnectionException;

        String doPost(String uri, Map<String, String> params, Map<String, String> headers) throws APException.APConnectionException;

        String doPut(String uri, Map<String, String> params, Map<String, String> headers) throws APException.APConnectionException;

        String doPatch(String uri, String requestBody, Map<String, String> headers) throws APException.APConnectionException;

        String doPost(String uri, String requestBody, Map<String, String> headers) throws APException.APConnectionException;

        String doPut(String uri, String requestBody, Map<String, String> headers) throws APException.APConnectionException;
    }

    /**
     * General purpose client.
     */
    public static HttpClientContract generalClient;

    /**
     * Instance of the client that interacts with Calletro2 API.
     */
    public static HttpClientContract calletro2HttpClient;

    /**
     * Initialize {@link ConnectionManager} with http client.
     *
     * @param client client for Calletro.
     */
    public static void init(HttpClientContract client, HttpClientContract generalClient) {
        // Both clients are replaced on every call. Passing null clears them, and later mutating
        // calls then fail in requireCalletro2HttpClient.
        ConnectionManager.calletro2HttpClient = client;
        ConnectionManager.generalClient = generalClient;
    }

    /**
     * Do delete url request.
     *
     * @param url server url
     * @return server response
     */
    public static boolean doDelete(String url, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        // Mutating requests go through requireCalletro2HttpClient. Before init they throw
        // APConnectionException wrapping IllegalStateException.
        return requireCalletro2HttpClient().doDelete(url, parameters, headers);
    }

    /**
     * Do Get url request.
     *
     * @param url server url
     * @return server response
     */
    public static String doGet(String url, Map<String, String> headers) throws APException.APConnectionException {
        // GET reads the field directly, so before init this throws NullPointerException rather
        // than APConnectionException.
        return getCalletro2HttpClient().doGet(url, headers);
    }

    /**
     * Do Get url request, but return the full response object instead of just the body string.
     *
     * @param url server url
     * @return server response
     */
    public static ResponseWrapper doGetFullResponse(String url, Map<String, String> headers) throws APException.APConnectionException {
        // Same lookup as doGet: no initialization check here.
        return getCalletro2HttpClient().doGetFullResponse(url, headers);
    }

    /**
     * Do Patch url request.
     *
     * @param url server url
     * @return server response
     */
    public static String doPatch(String url, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        return requireCalletro2HttpClient().doPatch(url, parameters, headers);
    }

    /**
     * Do Post url request.
     *
     * @param url server url
     * @return server response
     */
    public static String doPost(String url, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        return requireCalletro2HttpClient().doPost(url, parameters, headers);
    }

    /**
     * Do Put url request.
     *
     * @param url server url
     * @return server response
     */
    public static String doPut(String url, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        return requireCalletro2HttpClient().doPut(url, parameters, headers);
    }

    /**
     * Turns a missing client into a checked APConnectionException that callers already handle.
     */
    private static HttpClientContract requireCalletro2HttpClient() throws APException.APConnectionException {
        if (calletro2HttpClient != null) {
            return calletro2HttpClient;
        }
        else {
            throw new APException.APConnectionException(new IllegalStateException("ConnectionManager is not initialized"));
        }
    }

    /**
     * May return null before init; there is no check here.
     */
    public static HttpClientContract getGeneralClient() {
        return generalClient;
    }

    /**
     * Do Patch url request.
     *
     * @param url      server url
     * @param jsonBody json body of the request
     * @return server response
     */
    public static String doPatch(String url, String jsonBody, Map<String, String> headers) throws APException.APConnectionException {
        // The String overloads send a raw body; the Map overloads above send form parameters.
        return requireCalletro2HttpClient().doPatch(url, jsonBody, headers);
    }

    /**
     * Do Post url request.
     *
     * @param url      server url
     * @param jsonBody json body of the request
     * @return server response
     */
    public static String doPost(String url, String jsonBody, Map<String, String> headers) throws APException.APConnectionException {
        return requireCalletro2HttpClient().doPost(url, jsonBody, headers);
    }

    /**
     * Do Put url request.
     *
     * @param url      server url
     * @param jsonBody json body of the request
     * @return server response
     */
    public static String doPut(String url, String jsonBody, Map<String, String> headers) throws APException.APConnectionException {
        return requireCalletro2HttpClient().doPut(url, jsonBody, headers);
    }

    /**
     * Returns null before init.
     */
    public static HttpClientContract getCalletro2HttpClient() {
        return calletro2HttpClient;
    }

}
