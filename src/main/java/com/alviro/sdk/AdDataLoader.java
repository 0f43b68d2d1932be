package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that communicates with the ad server. It is used to load ads from server and return
 * them to client when ready.<br><br>
 *
 * Currently the loader does not support multiple requests pending at one time. When ad request is
 * pending, the loader can be additionally controlled with {@link #stopLoading()} method.
 */
class AdDataLoader implements HTTPRequestCenter.Callback {

    // ///////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////

    private static final String AD_SERVER_URL = "http://ad.adserver.example/";
    private static final int AD_REQUEST_TIMEOUT = 5000;

    // ///////////////////////////////////////////////////////////////////////
    // Instance variables
    // ///////////////////////////////////////////////////////////////////////

    private HTTPRequest.ResponseDecoder adDecoder;
    private DataSource dataSource;

    /** Currently loading AdRequest. Is null, if there are no active requests. */
    private HTTPRequest activeRequest;

    /** Object that will be notified if ad was loaded. */
    private Callback callback;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////

    public AdDataLoader(DataSource dataSource) {
        // Every request reads the site token and parameters from the data source, so it is
        // required up front.
        Utils.assertTrue(dataSource != null, "dataSource cannot be null.");

        this.dataSource = dataSource;
        adDecoder = new AdJsonDecoder();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////
    
    /**
     * @return <code>true</code>, if a request is currently pending.
     */
    public boolean isLoading() {
        // activeRequest is set before the request is handed to the request center and cleared in
        // every completion callback.
        return activeRequest != null;
    }

    /**
     * Starts loading ad. The loading can be stopped with {@link #stopLoading()} method.
     */
    public void load() {
        // A call made while a request is pending is ignored; only one request runs at a time.
        if (! isLoading()) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Load.");
            }
            requestNewAd();
        }
    }

    /**
     * Stops currently pending ad request. It may or may not succeed trying to stop the request.
     */
    public void stopLoading() {
        if (isLoading()) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Stop loading.");
            }
            // This does not clear activeRequest. It stays set, and load() stays ignored, until the
            // request center reports cancellation or another outcome.
            cancelRequest();
        }        
    }

    // ///////////////////////////////////////////////////////////////////////
    // Non-public methods
    // ///////////////////////////////////////////////////////////////////////

    private void requestNewAd() {
        // The request is stored before it is submitted, so a callback that arrives during
        // performRequest clears it instead of being overwritten afterwards.
        activeRequest = prepareAdRequest();
        SDK.getInstance().getRequestCenter().performRequest(activeRequest, this);
    }

    private HTTPRequest prepareAdRequest() {
        HTTPRequest.Method method = HTTPRequest.Method.POST;
        // With site token "abc" the URL is AD_SERVER_URL followed by "site/abc". The token is
        // appended as it is.
        String url = AD_SERVER_URL + "site/" + dataSource.getSiteToken();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        headers.put("Accept", "application/vnd.madad+json; version=3");
        AdRequestParameters params = dataSource.getAdRequestParameters();
        // The body is built only from the parameters that are non-null and non-empty.
        String body = Utils.createXWWWFormUrlEncodedString(params.convertToParametersMap());
        HTTPRequest.ResponseDecoder decoder = adDecoder;
        
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Requesting new ad.");
        }
        
        HTTPRequest request = new HTTPRequest(method, url, headers, body, decoder, AD_REQUEST_TIMEOUT);
        return request;
    }

    private void cancelRequest() {
        SDK.getInstance().getRequestCenter().cancelRequest(activeRequest);
    }

    // ///////////////////////////////////////////////////////////////////////
    // RequestCenter callbacks
    // ///////////////////////////////////////////////////////////////////////
    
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
        // This is cleared before the callback runs, so the callback can start a new load() at
        // once.
        activeRequest = null;
        if (response.getCode() == 200) {
            // Server has successfully sent an ad. Notify callback.
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, "Ad server has sent an advertisement.");
            }
            // The result is the AdData produced by AdJsonDecoder for this request.
            AdData ad = (AdData) response.getResult();
            if (callback != null) {
                callback.onAdLoaded(ad);
            }
        } else if (response.getCode() == 204) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, "Ad server has no ad to serve at the moment.");
            }
            if (callback != null) {
                callback.onAdLoadFailed();
            }
        } else {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(this, String.format(Locale.US, "Ad server responded with code %d.", response.getCode()));
            }
            if (callback != null) {
                callback.onAdLoadFailed();
            }
        }
    }

    @Override
    public void requestRejected(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request was rejected.");
        }
        activeRequest = null;
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    @Override
    public void requestFailed(HTTPRequest request, java.lang.Exception exception) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request failed.");
        }
        activeRequest = null;
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    @Override
    public void requestCancelled(HTTPRequest request) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Ad request was cancelled.");
        }
        // Cancellation clears the pending state but never notifies the callback.
        activeRequest = null;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Getters / Setters
    // ///////////////////////////////////////////////////////////////////////

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Inner classes
    // ///////////////////////////////////////////////////////////////////////

    public static class AdJsonDecoder implements HTTPRequest.ResponseDecoder {

        @Override
        public Object decode(URL url, int code, Map<String, List<String>> headers, InputStream inStream)
                throws HTTPRequest.ResponseDecoder.Exception {
            // The "\A" delimiter makes the whole stream one token. An empty body gives null and
            // decodes to a null ad without an exception. Scanner reads with the platform default
            // charset.
            Scanner s = new Scanner(inStream).useDelimiter("\\A");
            String jsonString = s.hasNext() ? s.next() : null;

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Received JSON: " + jsonString);
            }

            AdData ad = null;
            if (jsonString != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    ad = AdData.createFromJsonObj(jsonObj);
                } catch (JSONException e) {
                    // Malformed JSON and wrongly typed fields raised by AdData.createFromJsonObj
                    // both surface as a decoder exception.
                    throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse json.", e);
                }
            }
            return ad;
        }
    }

    public interface Callback {
        /**
         * Called when ad request was performed successfully and loader received valid
         * advertisement.
         *
         * @param adData parsed advertisement data.
         */
        public void onAdLoaded(AdData adData);
        
        /**
         * Called when:
         *     
         * <ul>
         * <li> Request failed. ({@link HTTPRequestCenter.Callback#requestFailed(HTTPRequest, Exception)}
         * method has been called by request center.
         * <li> Request was rejected ({@link HTTPRequestCenter.Callback#requestRejected(HTTPRequest)} 
         * method has been called by request center.
         * <li> Request was completed ({@link HTTPRequestCenter.Callback#requestCompleted(HTTPRequest, HTTPResponse)}
         * method has been called), but server responded with a code other than 200.
         * </ul>
         * 
         * Note: it is guaranteed that this method will not be called if
         * {@link #onAdLoaded(AdData)} has been called for the same ad request.
         */
        public void onAdLoadFailed();
    }
    
    public interface DataSource {
        public String getSiteToken();
        public AdRequestParameters getAdRequestParameters();
    }
}
