package com.calletro.util.server;

import android.os.AsyncTask;
import android.util.Log;

import com.calletro.util.StringUtil;
import com.calletro.util.asynctask.AsyncTaskListener;
import com.calletro.util.exception.APException;

import java.util.HashMap;
import java.util.Map;

/**
 * Http Task, extends from Async Task.
 */
public class HttpTask extends AsyncTask<Void, Void, String> {
    /**
     * Must be non-null: onPreExecute and onPostExecute call it without a check.
     */
    private AsyncTaskListener<String> mListener;
    private ServerUtil.EncodingFormat mEncodingFormat;
    /**
     * Form parameters. Ignored for POST and PUT whenever an entity body is set, and for PATCH
     * whenever both headers and an entity body are set.
     */
    public Map<String, String> mParams;

    private String mUrl;
    private String mEntity;
    private Map<String, String> mHeaders;

    /**
     * Exactly one flag is set by setActionType. doInBackground checks them in the order GET, POST,
     * PUT, PATCH, and any other case falls through to DELETE.
     */
    private boolean mDoGet;
    private boolean mDoPost;
    private boolean mDoDelete;
    private boolean mDoPut;
    private boolean mDoPatch;

    /**
     * Written on the background thread and read in onPostExecute; non-null routes the result to
     * handleException.
     */
    private Exception mException = null;

    /**
     * Captured when the task is constructed, so an init after construction is not seen. Override
     * it with setHttpClient.
     */
    private ConnectionManager.HttpClientContract clientContract = ConnectionManager.getCalletro2HttpClient();

    /**
     * Constructor accepting http method type and encoding format.
     * @param url
     * String representing the url to perform http GET/POST.
     * @param isPost
     * Determines http POST or GET request.
     * @param encodingFormat
     * String representing encoding format.
     * @param listener
     * Listener implementation to be used for callback onTaskComplete.
     */
    public HttpTask(String url, boolean isPost, ServerUtil.EncodingFormat encodingFormat, AsyncTaskListener<String> listener) {
        // Maps the boolean flag onto POST or GET only.
        this(url, isPost ? ActionType.POST : ActionType.GET, encodingFormat, listener);
    }

    /**
     * Constructor accepting action type and encoding format.
     *
     * @param actionType
     * Http action type.
     * @param encodingFormat
     * String representing encoding format.
     * @param listener
     * Listener implementation to be used for callback onTaskComplete.
     */
    public HttpTask(String url, ActionType actionType, ServerUtil.EncodingFormat encodingFormat, AsyncTaskListener<String> listener) {
        // No parameters and no headers are passed.
        this(url, actionType, encodingFormat, null, listener);
    }

    public HttpTask(String url, AsyncTaskListener<String> listener) {
        this(url, ActionType.GET, ServerUtil.EncodingFormat.Default, listener);
    }

    /**
     * Constructor accepting action type, parameters and encoding format.
     *
     * @param url {@link String} String representing the url to perform http Action.
     * @param httpMethod {@link ActionType} Http action type.
     * @param encodingFormat {@link ServerUtil.EncodingFormat} String representing encoding format.
     * @param parameters {@link Map} post parameters.
     * @param listener {@link AsyncTaskListener} Listener implementation to be used for callback onTaskComplete.
     */
    public HttpTask(String url, ActionType httpMethod, ServerUtil.EncodingFormat encodingFormat, Map<String, String> parameters, AsyncTaskListener<String> listener) {
        // Headers stay null here, so clientContract receives null headers.
        this.mUrl = url;
        setActionType(httpMethod);
        this.mListener = listener;
        this.mEncodingFormat = encodingFormat;
        this.mParams = parameters;
    }

    /**
     * POST constructor accepting headers, body and encoding format.
     */
    @Deprecated
    public HttpTask(String url, Map<String, String> headers, String stringEntity, ServerUtil.EncodingFormat encodingFormat, AsyncTaskListener<String> listener) {
        // Always POST; otherwise identical to the constructor below.
        this(url, ActionType.POST, headers, stringEntity, encodingFormat, listener);
    }

    /**
     * Constructor accepting action type, headers, body and encoding format.
     * When a body is given it is sent instead of the parameters.
     * @param url {@link String} String representing the url to perform http Action.
     * @param httpMethod {@link ActionType} Http action type.
     * @param encodingFormat {@link ServerUtil.EncodingFormat} String representing encoding format.
     * @param headers {@link Map} request headers.
     * @param listener {@link AsyncTaskListener} Listener implementation to be used for callback onTaskComplete.
     */
    public HttpTask(String url, ActionType httpMethod, Map<String, String> headers, String stringEntity, ServerUtil.EncodingFormat encodingFormat, AsyncTaskListener<String> listener) {
        // The request body is written to the debug log.
        Log.d("HttpTask", "url: " + url + ", body: " + stringEntity);
        this.mUrl = url;
        setActionType(httpMethod);
        this.mListener = listener;
        this.mEncodingFormat = encodingFormat;
        // Null or empty headers leave mHeaders null. In doInBackground a POST or PUT entity is
        // then sent with null headers.
        if (headers != null && !headers.isEmpty()){
            // make sure that HashMap will copy the original headers to new container
            mHeaders = new HashMap<>(headers);
        }
        // An empty body is treated as no body.
        if (stringEntity != null && stringEntity.length() > 0){
            mEntity = stringEntity;
        }
    }

    /**
     * Constructor accepting action type, headers and encoding format.
     *
     * @param url {@link String} String representing the url to perform http Action.
     * @param httpMethod {@link ActionType} Http action type.
     * @param encodingFormat {@link ServerUtil.EncodingFormat} String representing encoding format.
     * @param headers {@link Map} request headers.
     * @param listener {@link AsyncTaskListener} Listener implementation to be used for callback onTaskComplete.
     */
    public HttpTask(String url, ActionType httpMethod, Map<String, String> headers, ServerUtil.EncodingFormat encodingFormat, Map<String, String> parameters, AsyncTaskListener<String> listener) {
        Log.d("HttpTask", "url: " + url);
        this.mUrl = url;
        setActionType(httpMethod);
        this.mListener = listener;
        this.mEncodingFormat = encodingFormat;
        // Unlike the entity constructor, the caller's map is kept by reference, so later changes
        // to it affect the request.
        if (headers != null && !headers.isEmpty()) {
            this.mHeaders = headers;
        }
       // An empty parameter map is stored as null.
       if (parameters != null && !parameters.isEmpty()){
            this.mParams = parameters;
        }
    }

    /**
     *
     * @return String
     */
    @Override
    public String doInBackground(Void... unused) {
        // Stays null when the call throws; onPostExecute then reports mException instead.
        String resp = null;
        try {
            if (mDoGet) {
                resp = clientContract.doGet(mUrl, mHeaders);
            } else if (mDoPost) {
                if (mHeaders != null || mEntity != null) {
                    if (mEntity != null) {
                        resp = clientContract.doPost(mUrl, mEntity, mHeaders);
                    }
                    else {
                        resp = clientContract.doPost(mUrl, mParams, mHeaders);
                    }
                }
                else {
                    // Neither headers nor an entity are set.
                    resp = clientContract.doPost(mUrl, mParams, null);
                }
            } else if (mDoPut) {
                if (mHeaders != null || mEntity != null) {
                    if (mEntity != null) {
                        resp = clientContract.doPut(mUrl, mEntity, mHeaders);
                    }
                    else {
                        resp = clientContract.doPut(mUrl, mParams, mHeaders);
                    }
                }
                else {
                    resp = clientContract.doPut(mUrl, mParams, null);
                }
            } else if (mDoPatch) {
                // The entity is only used when headers are present. Every other PATCH sends
                // mParams with mHeaders.
                if (mHeaders != null) {
                    if (mEntity != null) {
                        resp = clientContract.doPatch(mUrl, mEntity, mHeaders);
                        return resp;
                    }
                }
                resp = clientContract.doPatch(mUrl, mParams, mHeaders);
            } else {
                // DELETE goes through ConnectionManager, not clientContract, so setHttpClient has
                // no effect here. Query parameters are split out of the URL and passed separately.
                // The boolean result becomes the string "true" or "false".
                StringUtil.UrlParseResult parseResult = StringUtil.parseUrlParams(mUrl);
                resp = String.valueOf(ConnectionManager.doDelete(parseResult.url, parseResult.params, null));
            }
        } catch (APException.APConnectionException e) {
            mException = e;
        }
        catch (Throwable throwable) {
            mException = new APException.APConnectionException(throwable);
        }

        return resp;
    }

    /**
     * Fired on the UI thread following doInBackground
     *
     * @param resp (HTTP result)
     */
    @Override
    public void onPostExecute(String resp) {
        if (mException != null) {
            mListener.handleException(mException);
        } else {
            mListener.onTaskComplete(resp);
        }
    }

    /**
     * Fired on the UI thread prior to doInBackground
     */
    @Override
    public void onPreExecute() {
        mListener.onTaskStart();
    }

    /**
     * @param httpClient {@link ConnectionManager.HttpClientContract}
     */
    public void setHttpClient(final ConnectionManager.HttpClientContract httpClient){
        this.clientContract = httpClient;
    }

    /**
     * Http Action Type.
     */
    public static enum ActionType {
        POST,
        GET,
        DELETE,
        PUT,
        PATCH
    }


    /**
     * Set action type.
     *
     * @param actionType
     * Http Action Type.
     */
    private void setActionType(ActionType actionType) {
        // A null actionType throws NullPointerException in the switch.
        switch (actionType) {
            case GET:
                mDoGet = true;
                break;
            case POST:
                mDoPost = true;
                break;
            case PUT:
                mDoPut = true;
                break;
            case PATCH:
                mDoPatch = true;
                break;
            case DELETE:
                mDoDelete = true;
                break;
        }
    }

}
