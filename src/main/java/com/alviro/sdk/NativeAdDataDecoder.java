/*
 * Turns an ad server HTTP response into a NativeAd for the request layer. Only a 200 response is
 * parsed; other codes, or a body that reads as null, return null without throwing. Malformed JSON,
 * or an ad that fails isValid, raises a decoder exception.
 */
package com.alviro.sdk;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NativeAdDataDecoder implements HTTPRequest.ResponseDecoder {
	
	@Override
	public Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream inStream) throws HTTPRequest.ResponseDecoder.Exception {
		NativeAd ad = null;
	
		if (responseCode == 200) {
			String jsonString = Utils.readInputStream(inStream);
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(this, "Received JSON: " + jsonString);
			}
			
			if (jsonString != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					ad = new NativeAd(jsonObj);
			
					// This exception is not a JSONException, so it passes the catch below
					// unchanged.
					if (!ad.isValid()) {
						throw new HTTPRequest.ResponseDecoder.Exception("Native ad is invalid. json: " + jsonString);
					}
				} catch (JSONException e) {
					throw new HTTPRequest.ResponseDecoder.Exception("Failed to parse json.", e);
				}
				
			}
		}
		
		return ad;
	}
}
