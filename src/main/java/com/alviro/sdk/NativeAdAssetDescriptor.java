/*
 * Describes one asset slot in a native ad's schema: its name, its type, and optional constraints
 * such as length, value range, image size, default, whether it is optional, and a custom click
 * target. createFromJsonObj requires only "name" and "asset_type". Every other field stays null
 * when its key is absent, so the wrapper types separate "not given" from 0 or false. isValid
 * accepts a descriptor only if it has a non-empty name and a recognised type. NativeAd reads
 * optional, customClickTarget and targetUrlFieldName to check required assets and to resolve click
 * URLs.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdAssetDescriptor {

	private static final String JSON_NAME = "name";
	private static final String JSON_ASSET_TYPE = "asset_type";
	private static final String JSON_NOTES = "notes";
	private static final String JSON_MAX_LENGTH = "max_length";
	private static final String JSON_MIN_VALUE = "min_value";
	private static final String JSON_MAX_VALUE = "max_value";
	private static final String JSON_IMAGE_WIDTH = "image_width";
	private static final String JSON_IMAGE_HEIGHT = "image_height";
	private static final String JSON_DEFAULT_VALUE = "default_value";
	private static final String JSON_OPTIONAL = "optional";
	private static final String JSON_CUSTOM_CLICK_TARGET = "custom_click_target";
	private static final String JSON_TARGET_URL_FIELD_NAME = "target_url_field_name";

	public static enum AssetType {
		TEXT("text"),
		NUMBER("number"),
		IMAGE("image"),
		VIDEO("video"),
		TARGET_URL("target_url");

		/**
		 * Case-sensitive scan over all constants, with no early exit. An unknown name such as
		 * "audio" or "Image" returns null, which later makes the descriptor invalid.
		 */
		public static AssetType valueForName(String name) {
			AssetType assetType = null;

			for (AssetType at : AssetType.values()) {
				if (at.getName().equals(name)) {
					assetType = at;
				}
			}

			return assetType;
		}

		/**
		 * Wire name used in JSON, which differs from the constant name; for example, TARGET_URL
		 * matches "target_url".
		 */
		private String name;

		private AssetType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static NativeAdAssetDescriptor createFromJsonObj(JSONObject jsonObj) throws JSONException {
		String name = jsonObj.getString(JSON_NAME);
		// getString throws if "asset_type" is missing. An unrecognised value does not throw; it
		// becomes a null type instead.
		AssetType assetType = AssetType.valueForName(jsonObj.getString(JSON_ASSET_TYPE));
		String notes = Utils.optString(jsonObj, JSON_NOTES, null);
		Integer maxLength = Utils.optInteger(jsonObj, JSON_MAX_LENGTH, null);
		Integer minValue = Utils.optInteger(jsonObj, JSON_MIN_VALUE, null);
		Integer maxValue = Utils.optInteger(jsonObj, JSON_MAX_VALUE, null);
		Integer imageWidth = Utils.optInteger(jsonObj, JSON_IMAGE_WIDTH, null);
		Integer imageHeight = Utils.optInteger(jsonObj, JSON_IMAGE_HEIGHT, null);
		String defaultValue = Utils.optString(jsonObj, JSON_DEFAULT_VALUE, null);
		// Stays null when absent. NativeAd treats a null optional as required, and a null custom
		// click target as false.
		Boolean optional = Utils.optBoolean(jsonObj, JSON_OPTIONAL, null);
		Boolean customClickTarget = Utils.optBoolean(jsonObj, JSON_CUSTOM_CLICK_TARGET, null);
		String targetUrlFieldName = Utils.optString(jsonObj, JSON_TARGET_URL_FIELD_NAME, null);

		return new NativeAdAssetDescriptor(name, assetType, notes, maxLength, minValue, maxValue, imageWidth, imageHeight, defaultValue, optional, customClickTarget, targetUrlFieldName);
	}

	private String name;
	/**
	 * Null when the schema JSON gave an unknown asset_type string.
	 */
	private AssetType assetType;
	private String notes;
	/**
	 * The constraint fields below are null when their key is absent; a present value is kept as
	 * given, with no range check.
	 */
	private Integer maxLength;
	private Integer minValue;
	private Integer maxValue;
	private Integer imageWidth;
	private Integer imageHeight;
	private String defaultValue;
	private Boolean optional;
	private Boolean customClickTarget;
	private String targetUrlFieldName;

	public NativeAdAssetDescriptor(String name, AssetType assetType, String notes, Integer maxLength, Integer minValue, Integer maxValue, Integer imageWidth, Integer imageHeight, String defaultValue, Boolean optional, Boolean customClickTarget, String targetUrlFieldName) {
		this.name = name;
		this.assetType = assetType;
		this.notes = notes;
		this.maxLength = maxLength;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.defaultValue = defaultValue;
		this.optional = optional;
		this.customClickTarget = customClickTarget;
		this.targetUrlFieldName = targetUrlFieldName;
	}

	boolean isValid() {
		// Example: name "" or asset_type "audio" makes this false, and NativeAd.isValid then
		// rejects the whole ad.
		return (this.name != null && !this.name.isEmpty() && this.assetType != null);

	}

	public String getName() {
		return name;
	}

	public AssetType getAssetType() {
		return assetType;
	}

	public String getNotes() {
		return notes;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public Integer getMinValue() {
		return minValue;
	}

	public Integer getMaxValue() {
		return maxValue;
	}

	public Integer getImageWidth() {
		return imageWidth;
	}

	public Integer getImageHeight() {
		return imageHeight;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public Boolean getOptional() {
		return optional;
	}

	public Boolean getCustomClickTarget() {
		return customClickTarget;
	}

	public String getTargetUrlFieldName() {
		return targetUrlFieldName;
	}
}
