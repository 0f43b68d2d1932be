/*
 * Performs one ad fetch at a time. start builds a form-encoded POST from the DataSource's site
 * token and parameters, then hands it to the shared SDK request center with this object as its
 * callback. The httpRequest field is the only running state: it is set before the request is
 * handed over and cleared in every center callback except requestStarted, so isRunning stays true
 * until the center reports an outcome. A 200 reply reaches the Callback as completed, carrying the
 * decoder's result. A 204, any other code, a rejection or a failure all reach it as failed, while
 * cancellation is reported to no one.
 */
package com.alviro.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends an HTTP request to the advertisement server and receives the
 * appropriate response - {@link AdData}.
 */
class AdRequest implements HTTPRequestCenter.Callback {
    /**
     * Supplies the request inputs. Both methods are called anew on each start, so changes take
     * effect on the next request.
     */
    public interface DataSource {
        String getSiteToken(AdRequest adRequest);

        AdRequestParameters getAdRequestParameters(AdRequest adRequest);
    }

    public interface Callback {
        void onAdRequestCompleted(AdRequest adRequest, Object result);

        void onAdRequestFailed(AdRequest adRequest);
    }

    private String serverUrl;
    private int requestTimeout;
    private DataSource dataSource;
    private HTTPRequest.ResponseDecoder responseDecoder;
    private HTTPRequest httpRequest;
    private Callback callback;

    public AdRequest(
            String serverUrl,
            int requestTimeout,
            DataSource dataSource,
            HTTPRequest.ResponseDecoder responseDecoder) {
        // dataSource is required because prepareRequest calls it on every start.
        Utils.assertTrue(dataSource != null, "dataSource cannot be null.");

        this.serverUrl = serverUrl;
        this.requestTimeout = requestTimeout;
        this.dataSource = dataSource;
        this.responseDecoder = responseDecoder;
    }

    public boolean isRunning() {
        return httpRequest != null;
    }

    public void start() {
        if (!isRunning()) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Start.");
            }

            startRequest();
        }
    }

    public void stop() {
        if (isRunning()) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Stop.");
            }

            cancelRequest();
        }
    }

    private void startRequest() {
        // Assigning before performRequest means a completion callback that clears the field cannot
        // be undone by a later assignment, even if it arrives during the call.
        httpRequest = prepareRequest();
        SDK.getInstance().getRequestCenter().performRequest(httpRequest, this);
    }

    private HTTPRequest prepareRequest() {
        HTTPRequest.Method method = HTTPRequest.Method.POST;
        // Plain concatenation, so serverUrl must already end with a separator. For example, a base
        // ending in / plus token abc gives .../site/abc.
        String url = serverUrl + "site/" + dataSource.getSiteToken(this);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        headers.put("Accept", "application/vnd.madad+json; version=3");

        // convertToParametersMap drops parameters left null or empty, so they never appear in the
        // body.
        AdRequestParameters params = dataSource.getAdRequestParameters(this);
        String body = Utils.createXWWWFormUrlEncodedString(
                params.convertToParametersMap());

        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Requesting new ad.");
        }

        return new HTTPRequest(method, url, headers, body, responseDecoder, requestTimeout);
    }

    private void cancelRequest() {
        SDK.getInstance().getRequestCenter().cancelRequest(httpRequest);
    }

    @Override
    public void requestStarted(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request has started.");
        }
    }

    @Override
    public void requestCompleted(HTTPRequest request, HTTPResponse response) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request has completed.");
        }

        // Cleared before notifying so that the callback can call start again and get a new
        // request.
        httpRequest = null;

        if (response.getCode() == 200) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, "Ad server has sent an advertisement.");
            }

            if (callback != null) {
                callback.onAdRequestCompleted(this, response.getResult());
            }
        } else if (response.getCode() == 204) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, "Ad server has no ad to serve at the moment.");
            }

            if (callback != null) {
                callback.onAdRequestFailed(this);
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(
                        Locale.US,
                        "Ad server responded with code %d.",
                        response.getCode()));
            }

            if (callback != null) {
                callback.onAdRequestFailed(this);
            }
        }
    }

    @Override
    public void requestRejected(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request was rejected.");
        }

        httpRequest = null;

        if (callback != null) {
            callback.onAdRequestFailed(this);
        }
    }

    @Override
    public void requestFailed(HTTPRequest request, Exception e) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request failed.");
        }

        httpRequest = null;

        if (callback != null) {
            callback.onAdRequestFailed(this);
        }
    }

    @Override
    public void requestCancelled(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request was cancelled.");
        }

        // Unlike the other outcomes, cancellation does not notify the Callback, so stopping a
        // request produces no further events.
        httpRequest = null;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
