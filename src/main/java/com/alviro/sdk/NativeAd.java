/*
 * Wraps one native ad response JSON. The constructor pulls "creative_schema" into a list of asset
 * descriptors and keeps the "creative" object, which holds asset values by name. isValid checks
 * both parts, and checks that every required schema asset has a value in the creative.
 * Click-through URLs come either from a per-asset target field or from the response-level
 * "click_url". reportImpression sends each URL listed in "tracking". Parceling carries only the
 * raw response string, and the constructor rebuilds the rest on read. Iterating the ad yields the
 * creative's keys.
 */
package com.alviro.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd implements Iterable<String>, Parcelable {

	private static final String JSON_CLICK_TRACKING_URL = "click_url";
	private static final String JSON_IMPRESSION_TRACKING_URLS = "tracking";
	private static final String JSON_CREATIVE_SCHEMA = "creative_schema";
	private static final String JSON_CREATIVE = "creative";
	
	private JSONObject responseJson;
	private List<NativeAdAssetDescriptor> schema;
	private JSONObject creativeJson;

	private Map<String, Bitmap> preloadedImages;



	NativeAd(JSONObject responseJson) {
		this.responseJson = responseJson;

		// parse creative schema
		try {
			// Entries go into a local list, which is assigned only after every entry parses. A bad
			// entry therefore leaves schema null rather than half filled, and isValid then rejects
			// the ad.
			List<NativeAdAssetDescriptor> schema = new ArrayList<NativeAdAssetDescriptor>();

			JSONArray schemaJson = responseJson.getJSONArray(JSON_CREATIVE_SCHEMA);
			for (int i = 0; i < schemaJson.length(); i++) {
				JSONObject assetDescriptorJson = schemaJson.getJSONObject(i);
				NativeAdAssetDescriptor assetDescriptor = NativeAdAssetDescriptor.createFromJsonObj(assetDescriptorJson);
				schema.add(assetDescriptor);
			}

			this.schema = schema;
		} catch (JSONException e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Failed to parse native ad schema.", e);
			}
		}


		// extract creative json object
		this.creativeJson = responseJson.optJSONObject(JSON_CREATIVE);
	}

	// ////////////////////////////////
	// / Parcelable implementation ///
	// //////////////////////////////

	public static final Parcelable.Creator<NativeAd> CREATOR = new Parcelable.Creator<NativeAd>() {
		public NativeAd createFromParcel(Parcel in) {
			JSONObject responseJson;

			// Mirrors writeToParcel, which writes a single string that may be null. A null or
			// unparseable string is logged and the ad is built from null.
			String jsonString = in.readString();
			if (jsonString != null) {
				try {
					responseJson = new JSONObject(jsonString);
				} catch (JSONException e) {
					responseJson = null;
					if (Logger.isLoggable(Log.ERROR)) {
						Logger.e(this, "Invalid NativeAd data in parcel.", e);
					}
				}
			} else {
				responseJson = null;
				if (Logger.isLoggable(Log.ERROR)) {
					Logger.e(this, "Missing NativeAd data in parcel.");
				}
			}

			return new NativeAd(responseJson);
		}

		public NativeAd[] newArray(int size) {
			return new NativeAd[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the response JSON is written. Schema and creative are re-derived by the constructor
		// on read, and preloaded images are not carried across.
		out.writeString(responseJson != null ? responseJson.toString() : null);
	}

	boolean isValid() {
		boolean valid = true;

		// Gate on the parsed pieces first. An ad with an empty schema array is invalid even if its
		// creative is present.
		valid = valid && responseJson != null && schema != null && schema.size() > 0 && creativeJson != null;

		if (valid) {
			for (NativeAdAssetDescriptor assetDescriptor : schema) {
				valid = valid && assetDescriptor.isValid();
			}
		}

		if (valid) {
			for (NativeAdAssetDescriptor assetDescriptor : schema) {
				// A missing "optional" counts as required; only an explicit true makes an asset
				// optional. Example: schema [{name:"title"}] with creative {} fails, while
				// {name:"title", optional:true} with the same creative passes.
				boolean required = (assetDescriptor.getOptional() == null) || !assetDescriptor.getOptional();
				valid = valid && (!required || this.contains(assetDescriptor.getName()));
			}
		}

		return valid;
	}

	public boolean contains(String assetName) {
		// Tests key presence only. A key whose value is JSON null still counts as present.
		return creativeJson != null && creativeJson.has(assetName);
	}

	public int getInt(String assetName) {
		// A missing or non-numeric value yields 0, which callers cannot tell apart from a real 0.
		return creativeJson != null ? creativeJson.optInt(assetName,0) : 0;
	}

	public String getString(String assetName) {
		return creativeJson != null ? Utils.optString(creativeJson, assetName, null) : null;
	}

	public List<NativeAdAssetDescriptor> getSchema() {
		return schema;
	}

	/**
	 * Return native ad assets descriptor with asset name equal to given assetName or null.
	 */
	public NativeAdAssetDescriptor getAssetDescriptor(String assetName) {
		NativeAdAssetDescriptor assetDescriptor = null;

		// Linear scan in schema order. If two descriptors share a name, the first one wins.
		for(NativeAdAssetDescriptor descr: this.schema) {
			if (descr.getName().equals(assetName)) {
				assetDescriptor = descr;
				break;
			}
		}

		return assetDescriptor;
	}

	public Map<String, Bitmap> getPreloadedImages() {
		return preloadedImages;
	}

	public void setPreloadedImages(Map<String, Bitmap> preloadedImages) {
		this.preloadedImages = preloadedImages;
	}

	public Bitmap getPreloadedImage(String assetName) {
		return this.preloadedImages != null ? this.preloadedImages.get(assetName) : null;
	}

	public String getClickThroughUrl() {
		String clickThroughUrl = null;

		if (responseJson != null) {
			clickThroughUrl = Utils.optString(responseJson, JSON_CLICK_TRACKING_URL, null);
		}

		return clickThroughUrl;
	}

	public String getClickThroughUrl(String assetName) {
		String clickThroughUrl = null;

		NativeAdAssetDescriptor assetDescriptor = getAssetDescriptor(assetName);
		// Comparing against Boolean.TRUE treats both null and false as "no custom target".
		// Example: asset "logo" with custom_click_target true and target_url_field_name "logo_url"
		// returns creative["logo_url"]. If that value is absent, the code falls back to the
		// response-level click_url.
		if (assetDescriptor != null && assetDescriptor.getCustomClickTarget() != null && assetDescriptor.getCustomClickTarget().equals(Boolean.TRUE)) {
			clickThroughUrl = getString(assetDescriptor.getTargetUrlFieldName());
		}

		if (clickThroughUrl == null) {
			clickThroughUrl = getClickThroughUrl();
		}

		return clickThroughUrl;
	}

	public void openClickThroughUrl(Context context) {
		// Uses only the response-level URL and ignores per-asset targets. When it is absent, the
		// attempt is logged and nothing is opened.
		String clickThroughUrl = this.getClickThroughUrl();

		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Opening click through url: " + clickThroughUrl);
		}

		if (clickThroughUrl != null) {
			Utils.openUrl(context, clickThroughUrl);
		}
	}

	public void openClickThroughUrl(Context context, String assetName) {
		String clickThroughUrl = getClickThroughUrl(assetName);

		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Opening click through url. assetName: " + assetName + ", url: " + clickThroughUrl);
		}

		if (clickThroughUrl != null) {
			Utils.openUrl(context, clickThroughUrl);
		}
	}

	public void reportImpression() {
		JSONArray trackingUrls = null;
		if (responseJson != null) {
			trackingUrls = responseJson.optJSONArray(JSON_IMPRESSION_TRACKING_URLS);
		}

		if (Logger.isLoggable(Log.VERBOSE)) {
			// This list is built only for the verbose log line. The reporting loop below reads the
			// array again on its own.
			List<String> trackingUrlsStrings = null;
			if (trackingUrls != null) {
				trackingUrlsStrings = new ArrayList<String>();
				for (int i=0; i<trackingUrls.length(); i++) {
					String trackingUrl = Utils.optString(trackingUrls, i, null);
					trackingUrlsStrings.add(trackingUrl);
				}
			}
			Logger.v(this, "Reporting impression. urls: " + (trackingUrls == null ? "null" : trackingUrlsStrings.toString()));
		}

		if (trackingUrls != null) {
			// Each entry of the "tracking" array is read as a string and passed to
			// Utils.reportUrl, one call per entry, in array order.
			for (int i=0; i<trackingUrls.length(); i++) {
				String trackingUrl = Utils.optString(trackingUrls, i, null);
				Utils.reportUrl(trackingUrl);
			}
		}
	}

	public JSONObject getResponseJson() {
		return responseJson;
	}

	@Override
	public Iterator<String> iterator() {
		// Order follows JSONObject.keys, not the schema. An ad without a creative yields an empty
		// iterator, so for-each loops over the ad run zero times.
		return creativeJson != null ? creativeJson.keys() : Collections.<String>emptyList().iterator();
	}
}
