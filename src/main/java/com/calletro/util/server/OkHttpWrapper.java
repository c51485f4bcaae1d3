/*
 * Implements the HTTP client contract used by ConnectionManager and HttpTask on top of OkHttp,
 * building one Request per verb call and executing it synchronously on the calling thread. Headers
 * go through setRequestHeaders, and bodies come either from form parameters via createRequestBody
 * or from a string sent as JSON. handleRequest and handleRequestAndReturnFullResponse run the
 * call, treat any status below 400 as success, close the body, and report failures as
 * APConnectionException carrying the HTTP status when there is one. doGetBinary instead hands its
 * stream to the caller open.
 */
package com.calletro.util.server;

import android.util.Log;

import com.calletro.util.APLogger;
import com.calletro.util.exception.APException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.calletro.debugging.network.DynamicInterceptors;
import com.calletro.debugging.network.NetworkRequestListener;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpWrapper implements ConnectionManager.HttpClientContract {

    /**
     * Capacity for the empty header and parameter maps created when a caller passes null.
     */
    private static final int INITIAL_HEADERS_SIZE = 1;
    private static final String TAG = "OkHttpWrapper";
    /**
     * Media type for the string-body PATCH, POST and PUT variants.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final int CACHE_SIZE = 10 * 1024 * 1024;
    private static final String CACHE_FOLDER_NAME = "http";

    /**
     * Shared by every request of this wrapper. It is public and non-final, so it can be read or
     * replaced from outside.
     */
    public OkHttpClient client;

    /**
     * The pinning setup is applied before the 18-second connect, read and write timeouts are set;
     * requests are logged, and the debug tools' interceptors added when they are on.
     */
    public OkHttpWrapper() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        SSLPinner.apply(builder);
        // X-Ray's request actions take the events whose category ends in NetworkRequestLogger.
        builder.addInterceptor(new NetworkRequestListener(TAG + ".NetworkRequestLogger"));
        DynamicInterceptors.addDynamicInterceptors(builder);
        builder.connectTimeout(18, TimeUnit.SECONDS);
        builder.readTimeout(18, TimeUnit.SECONDS);
        builder.writeTimeout(18, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Uses the given client as is. No pinning, interceptors or timeouts are applied here.
     */
    public OkHttpWrapper(OkHttpClient client) {
        this.client = client;
    }

    /**
     * The response body is parsed with Boolean.parseBoolean, so only a body equal to true, in any
     * letter case, gives true. Any other successful body, including an empty one, gives false.
     */
    @Override
    public boolean doDelete(String uri, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        // A null map becomes empty so that setRequestHeaders can iterate it and still add the
        // default Content-Type. The other mutating methods and the HEAD call follow the same
        // pattern.
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        // With parameters, the DELETE carries a form body. Without them, it is sent with no body.
        if (parameters != null) {
            RequestBody requestBody = createRequestBody(parameters);
            builder.delete(requestBody);
        } else {
            builder.delete();
        }
        // handleRequest throws for statuses of 400 and above, so a false result means a successful
        // response whose body was not true.
        String response = handleRequest(builder.build());
        return Boolean.parseBoolean(response);
    }

    @Override
    public String doGet(String uri, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);

        // Headers are optional here. With null headers, setRequestHeaders is skipped, so no
        // default Content-Type is added to the GET.
        if (headers != null) {
            setRequestHeaders(builder, headers);
        }

        String response = handleRequest(builder.build());
        return response;
    }

    @Override
    public InputStream doGetBinary(String uri, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);

        if (headers != null) {
            setRequestHeaders(builder, headers);
        }

        // Declared outside the try so the catch can close its body on failure.
        Response response = null;
        Request request = builder.build();

        try {
            response = client.newCall(request).execute();
            // Success here means a 2xx status, which is stricter than the below-400 test in
            // handleRequest. For example, a 304 is returned as a body by doGet but throws here
            // with status 304.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    // The stream is handed to the caller open, and closing it is the caller's job.
                    // The body is only closed on the failure path below.
                    return body.byteStream();
                } else {
                    APLogger.error(TAG, "Call failed, got null body: " + response.code() + ", method " + request.method() + ", url " + request.url());
                    // Built with the one-argument constructor, so its status code stays -1.
                    throw new APException.APConnectionException(new Throwable("Request failed, no body returned"));
                }
            } else {
                APLogger.error(TAG, "Call failed: " + response.code() + ", method " + request.method() + ", url " + request.url());
                throw new APException.APConnectionException(new Throwable("Request failed with error code: " + response.code()), response.code());
            }
        } catch (Exception e) {
            APLogger.error(TAG, "Call failed, url " + request.url(), e);
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }

            // The connection exceptions built above are rethrown unchanged so their status code
            // survives. Other failures, such as an IOException from execute, are wrapped with
            // status -1.
            if (e instanceof APException.APConnectionException) {
                throw (APException.APConnectionException)e;
            } else {
                throw new APException.APConnectionException(e);
            }
        }
    }

    @Override
    public ResponseWrapper doGetFullResponse(String uri, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);

        if (headers != null) {
            setRequestHeaders(builder, headers);
        }

        // Unlike doGet, this returns the status code and the response headers along with the body.
        ResponseWrapper response = handleRequestAndReturnFullResponse(builder.build());
        return response;
    }

    @Override
    public String doPatch(String uri, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        if (parameters != null) {
            RequestBody requestBody = createRequestBody(parameters);
            builder.patch(requestBody);
        }
        String response = handleRequest(builder.build());
        return response;
    }

    @Override
    public String doPost(String uri, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        if (parameters != null) {
            RequestBody requestBody = createRequestBody(parameters);
            builder.post(requestBody);
        }
        String response = handleRequest(builder.build());
        return response;
    }

    @Override
    public String doPut(String uri, Map<String, String> parameters, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        // PUT always carries a body, so missing parameters become an empty form body.
        if (parameters == null) {
            parameters = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        RequestBody requestBody = createRequestBody(parameters);
        builder.put(requestBody);

        String response = handleRequest(builder.build());
        return response;
    }

    @Override
    public HashMap<String, String> headerRequest(String uri, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        // A HEAD request. Only the response headers are kept, copied into a new map.
        builder.url(uri).head();
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        ResponseWrapper responceWrapper = handleRequestAndReturnFullResponse(builder.build());
        return new HashMap<>(responceWrapper.getHeaders());
    }

    @Override
    public String doPatch(String uri, String requestString, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        // The string is sent verbatim as the body, and its format is not checked here.
        if (requestString != null) {
            RequestBody requestBody = RequestBody.create(JSON_TYPE, requestString);
            builder.patch(requestBody);
        }
        String response = handleRequest(builder.build());
        return response;
    }

    @Override
    public String doPost(String uri, String requestString, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        if (requestString != null) {
            RequestBody requestBody = RequestBody.create(JSON_TYPE, requestString);
            builder.post(requestBody);
        }
        String response = handleRequest(builder.build());

        return response;
    }

    @Override
    public String doPut(String uri, String requestString, Map<String, String> headers) throws APException.APConnectionException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (headers == null) {
            headers = new HashMap<>(INITIAL_HEADERS_SIZE);
        }
        setRequestHeaders(builder, headers);
        if (requestString != null) {
            RequestBody requestBody = RequestBody.create(JSON_TYPE, requestString);
            builder.put(requestBody);
        }
        String response = handleRequest(builder.build());

        return response;
    }

    private RequestBody createRequestBody(final Map<String, String> parameters) {
        final FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form field, in the map's iteration order.
        for (String key : parameters.keySet()) {
            builder.add(key, parameters.get(key));
        }
        return builder.build();
    }

    private HashMap<String, String> getHeaders(Response response) {
        HashMap<String, String> headersMap = new HashMap<>();
        Headers headers = response.headers();
        // One value is kept per header name, so a header sent several times collapses to a single
        // entry.
        for (String key : response.headers().names()) {
            headersMap.put(key, headers.get(key));
        }
        return headersMap;
    }

    private String handleRequest(Request request) throws APException.APConnectionException {
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // Any status below 400 counts as success, so a 3xx that reaches this point returns its
            // body. For example, a 404 throws an APConnectionException with statusCode 404.
            if (response.code() < 400) {
                // The whole body is read into a String before the finally block closes it.
                String body = response.body().string();
                return body;
            } else {
                Log.e(getClass().getSimpleName(), "Call failed: " + response.code() + ", method " + request.method() + ", url " + request.url());
                throw new APException.APConnectionException(new Throwable("Request failed with error code: " + response.code()), response.code());
            }
        } catch (Exception e) {
            // The exception thrown for a status of 400 or above also lands in this catch, so it is
            // rethrown as is to keep its code. A timeout or network IOException is wrapped with
            // statusCode -1.
            Log.e(getClass().getSimpleName(), "Call failed, url " + request.url(), e);
            // keep the status code of an already built connection exception
            if (e instanceof APException.APConnectionException) {
                throw (APException.APConnectionException) e;
            }
            throw new APException.APConnectionException(e);
        } finally {
            // Closing the body releases the response whether the call succeeded or failed.
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    /**
     * Same status rules as handleRequest, but without logging. The headers are read before the
     * finally block closes the body.
     */
    private ResponseWrapper handleRequestAndReturnFullResponse(Request request) throws APException.APConnectionException {
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() < 400) {
                String body = response.body().string();
                return new ResponseWrapper(response.code(), body, getHeaders(response));
            } else {
                throw new APException.APConnectionException(new Throwable("Request failed with error code: " + response.code()), response.code());
            }
        } catch (Exception e) {
            // keep the status code of an already built connection exception
            if (e instanceof APException.APConnectionException) {
                throw (APException.APConnectionException) e;
            }
            throw new APException.APConnectionException(e);
        } finally {
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    /**
     * Matches the exact name and value only. For example, Accept-Encoding with the value gzip,
     * deflate is still forwarded.
     */
    private boolean isBlacklisted(String name, String value) {
        // a gzip Accept-Encoding header is never forwarded
        if ("Accept-Encoding".equals(name) && "gzip".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Each entry is added with addHeader, so headers with the same name are appended, not
     * replaced. The default form Content-Type is added only when the map has no key spelled
     * exactly Content-Type.
     */
    private void setRequestHeaders(Request.Builder addHeader, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!isBlacklisted(header.getKey(), header.getValue())) {
                addHeader.addHeader(header.getKey(), header.getValue());
            }
        }

        if (!headers.containsKey("Content-Type")) {
            addHeader.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }
    }
}
