/*
 * Fetches a URL's body as one string through the SDK's shared request center and reports the
 * outcome to an optional Callback. It serves as both the response decoder and the request
 * callback. load stores the pending request, and isLoading simply checks that field. Each of the
 * four request outcomes clears the field only if it still holds the same request, so a newer load
 * is not marked finished by an older one. An HTTP 200 completion calls onUrlLoaded. Other codes,
 * rejection and failure call onUrlFailedToLoad, and cancellation notifies no one.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.lang.String.format;

class UrlContentLoader implements HTTPRequest.ResponseDecoder, HTTPRequestCenter.Callback {

    /**
     * Timeout passed to each HTTPRequest: 5 * 1000, the same value Utils.reportUrl writes as 5000.
     */
    private static final int REQUEST_TIMEOUT = 5 * 1000;

    /**
     * Optional listener; while it is null the outcome handlers still log and reset state but
     * notify nobody.
     */
    private Callback callback;
    /**
     * Request currently in flight; non-null is exactly what isLoading reports.
     */
    private HTTPRequest request;

    public boolean isLoading() {
        return request != null;
    }

    public void load(String url) {
        // Calling load while already loading overwrites this field without cancelling the earlier
        // request. That request's callbacks still reach the listener but no longer reset the
        // field.
        request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, this, REQUEST_TIMEOUT);
        // This object is passed twice: as the decoder inside the request and as the callback here.
        SDK.getInstance().getRequestCenter().performRequest(request, this);
    }

    /**
     * The field is not cleared here; only the outcome handlers below reset it.
     */
    public void stopLoading() {
        if (request != null) {
            SDK.getInstance().getRequestCenter().cancelRequest(request);
        }
    }

    //----------------------------------------------------------------------------------------------
    // HTTPRequestCenter.Callback
    //----------------------------------------------------------------------------------------------

    @Override
    public void requestStarted(HTTPRequest request) {
    }

    /**
     * Only HTTP 200 counts as success; every other code, including other 2xx codes, is treated as
     * a failure.
     */
    @Override
    public void requestCompleted(HTTPRequest request, HTTPResponse response) {
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            // The cast relies on decode below always producing the body text as a String.
            String content = (String) response.getResult();
            if (callback != null) {
                callback.onUrlLoaded(request.getUrl(), content);
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                String msg = format(Locale.US, "Failed to load url: %s. Server responded with code %d.", request.getUrl(), response.getCode());
                Logger.w(this, msg);
            }
            if (callback != null) {
                callback.onUrlFailedToLoad(request.getUrl());
            }
        }
        // Clearing the field here makes isLoading return false, unless a newer load has replaced
        // this request.
        if (this.request == request) {
            this.request = null;
        }
    }

    /**
     * A rejected request is reported to the listener as a load failure, just like a non-200
     * response.
     */
    @Override
    public void requestRejected(HTTPRequest request) {
        if (Logger.isLoggable(Log.WARN)) {
            String msg = format(Locale.US, "Failed to load url: %s. Request rejected.", request.getUrl());
            Logger.w(this, msg);
        }
        if (callback != null) {
            callback.onUrlFailedToLoad(request.getUrl());
        }
        if (this.request == request) {
            this.request = null;
        }
    }

    /**
     * The exception is logged only when warning-level logging is enabled; the listener gets just
     * the URL.
     */
    @Override
    public void requestFailed(HTTPRequest request, java.lang.Exception e) {
        if (Logger.isLoggable(Log.WARN)) {
            String msg = format(Locale.US, "Failed to load url: %s.", request.getUrl());
            Logger.w(this, msg, e);
        }
        if (callback != null) {
            callback.onUrlFailedToLoad(request.getUrl());
        }
        if (this.request == request) {
            this.request = null;
        }
    }

    /**
     * Cancellation is logged at debug level and is not passed to the listener, so stopLoading
     * never triggers onUrlFailedToLoad.
     */
    @Override
    public void requestCancelled(HTTPRequest request) {
        if (Logger.isLoggable(Log.DEBUG)) {
            String msg = format(Locale.US, "Failed to load url: %s. Request cancelled.", request.getUrl());
            Logger.d(this, msg);
        }
        if (this.request == request) {
            this.request = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // HTTPRequest.ResponseDecoder
    //----------------------------------------------------------------------------------------------

    @Override
    public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
        // The whole body is read as UTF-8 whatever the status code; an empty body yields "".
        return Utils.readInputStream(inStream);
    }

    //----------------------------------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------------------------------

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    //----------------------------------------------------------------------------------------------
    // Callback
    //----------------------------------------------------------------------------------------------

    public static interface Callback {

        /**
         * Receives the requested URL with the full response text.
         */
        public void onUrlLoaded(String url, String content);
        /**
         * Fired for non-200 responses, rejections and failures, but not for cancellations.
         */
        public void onUrlFailedToLoad(String url);
    }
}
