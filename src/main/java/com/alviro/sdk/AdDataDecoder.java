/*
 * Decodes an ad-server HTTP response body into an AdData. Only a 200 response has its stream read
 * and parsed; any other code, or a null body, yields a null result.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes JSON, from an HTTP response, containing advertisement data stored in
 * the form of {@link AdData}.
 *
 * @see Ad
 */
class AdDataDecoder implements HTTPRequest.ResponseDecoder {
    @Override
    public Object decode(
            URL url,
            int responseCode,
            Map<String, List<String>> headerFields,
            InputStream inStream)
            throws HTTPRequest.ResponseDecoder.Exception {
        AdData ad = null;
        // A 204 no-ad reply therefore returns null without touching the stream.
        if (responseCode == 200) {
            String json = Utils.readInputStream(inStream);
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.v(this, "Received JSON: " + json);
            }

            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    ad = AdData.createFromJsonObj(jsonObj);
                } catch (JSONException e) {
                    // Wrapping keeps the decoder's declared exception type while preserving the
                    // JSON error as the cause.
                    throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse json.", e);
                }
            }
        }

        return ad;
    }
}
