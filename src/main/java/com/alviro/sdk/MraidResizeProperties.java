/*
 * Holds the size, offset, close-button position and off-screen flag for an MRAID resize, all in
 * dp. It is parsed from a JSON string and written back to JSON under the same keys. createFromJson
 * requires the four numeric keys and fills in defaults for the other two. set overwrites this
 * instance's values from another one, so holders of this object see the new values without
 * swapping the reference.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

class MraidResizeProperties {
	
	private static final String JSON_WIDTH = "width";
	private static final String JSON_HEIGHT = "height";
	private static final String JSON_OFFSET_X = "offsetX";
	private static final String JSON_OFFSET_Y = "offsetY";
	private static final String JSON_CUSTOM_CLOSE_POSITION = "customClosePosition";
	private static final String JSON_ALLOW_OFFSCREEN = "allowOffscreen";
	
	private int widthDp;
	private int heightDp;
	private int offsetXDp;
	private int offsetYDp;
	private MraidClosePosition customClosePosition;
	private boolean allowOffscreen;
	
	public static MraidResizeProperties createFromJson(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		
		// getInt throws JSONException if any of these four keys is missing or not numeric. In that
		// case the whole parse fails and no partially filled object is returned.
		int widthDp = jsonObj.getInt(JSON_WIDTH);
		int heightDp = jsonObj.getInt(JSON_HEIGHT);
		int offsetXDp = jsonObj.getInt(JSON_OFFSET_X);
		int offsetYDp = jsonObj.getInt(JSON_OFFSET_Y);
		// An absent key falls back to TOP_RIGHT's MRAID name, and that name then goes through the
		// same createFromJson conversion as a supplied value.
		String customClosePositionString = Utils.optString(jsonObj, JSON_CUSTOM_CLOSE_POSITION, MraidClosePosition.TOP_RIGHT.getMraidName());
		MraidClosePosition customClosePosition = MraidClosePosition.createFromJson(customClosePositionString);
		// Defaults to true when the key is absent, so off-screen placement stays allowed unless
		// the JSON turns it off.
		boolean allowOffscreen = jsonObj.optBoolean(JSON_ALLOW_OFFSCREEN, true);
		
		return new MraidResizeProperties(widthDp, heightDp, offsetXDp, offsetYDp, customClosePosition, allowOffscreen);
	}
	
	public MraidResizeProperties(int widthDp, int heightDp, int offsetXDp, int offsetYDp, MraidClosePosition customClosePosition, boolean allowOffscreen) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
		this.offsetXDp = offsetXDp;
		this.offsetYDp = offsetYDp;
		this.customClosePosition = customClosePosition;
		this.allowOffscreen = allowOffscreen;
	}
	
	public int getWidthDp() {
		return widthDp;
	}

	public int getHeightDp() {
		return heightDp;
	}

	public int getOffsetXDp() {
		return offsetXDp;
	}

	public int getOffsetYDp() {
		return offsetYDp;
	}

	public MraidClosePosition getCustomClosePosition() {
		return customClosePosition;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}
	
	/**
	 * Copies the values field by field into this existing instance instead of replacing it.
	 */
	public void set(MraidResizeProperties resizeProperties) {
		this.widthDp = resizeProperties.getWidthDp();
		this.heightDp = resizeProperties.getHeightDp();
		this.offsetXDp = resizeProperties.getOffsetXDp();
		this.offsetYDp = resizeProperties.getOffsetYDp();
		this.customClosePosition = resizeProperties.getCustomClosePosition();
		this.allowOffscreen = resizeProperties.isAllowOffscreen();
	}

	public String toJson() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(JSON_WIDTH, widthDp);
		jsonObj.put(JSON_HEIGHT, heightDp);
		jsonObj.put(JSON_OFFSET_X, offsetXDp);
		jsonObj.put(JSON_OFFSET_Y, offsetYDp);
		// The close position is written by its MRAID name, which is the form createFromJson reads.
		// Output from toJson can therefore be parsed back into the same values.
		jsonObj.put(JSON_CUSTOM_CLOSE_POSITION, customClosePosition.getMraidName());
		jsonObj.put(JSON_ALLOW_OFFSCREEN, allowOffscreen);
		return jsonObj.toString();
	}
}
