/*
 * Holds the MRAID allowOrientationChange and forceOrientation pair, read from a creative's JSON
 * string and written back under the same two keys. A value written by toJson therefore reads back
 * unchanged through createFromJson.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the MRAID orientation properties.
 */
class MraidOrientationProperties {

    private static final String JSON_ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
    private static final String JSON_FORCE_ORIENTATION = "forceOrientation";

    private boolean allowOrientationChange;
    private MraidForceOrientation forceOrientation;

    /**
     * Both keys are optional: orientation change is allowed and nothing is forced by default. An
     * unknown forceOrientation throws JSONException.
     */
    public static MraidOrientationProperties createFromJson(String s) throws JSONException {
        JSONObject jsonObj = new JSONObject(s);

        // org.json's optBoolean also falls back to true when the key holds something other than a
        // boolean or the strings "true" and "false".
        boolean allowOrientationChange = jsonObj.optBoolean(JSON_ALLOW_ORIENTATION_CHANGE, true);
        // Example: {"forceOrientation":"landscape"} gives LANDSCAPE with change allowed.
        // {"forceOrientation":"up"} throws from MraidForceOrientation.createFromJson.
        MraidForceOrientation forceOrientation = MraidForceOrientation.createFromJson(
                Utils.optString(jsonObj, JSON_FORCE_ORIENTATION, MraidForceOrientation.NONE.getMraidName()));

        return new MraidOrientationProperties(allowOrientationChange, forceOrientation);
    }

    public MraidOrientationProperties(boolean allowOrientationChange, MraidForceOrientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    public boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }

    public MraidForceOrientation getForceOrientation() {
        return forceOrientation;
    }

    /**
     * Updates in place so holders of this instance see the new values.
     */
    public void set(MraidOrientationProperties orientationProperties) {
        allowOrientationChange = orientationProperties.isAllowOrientationChange();
        forceOrientation = orientationProperties.getForceOrientation();
    }

    /**
     * Example output is {"allowOrientationChange":true,"forceOrientation":"none"}, though
     * JSONObject does not fix the order of the keys.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_ALLOW_ORIENTATION_CHANGE, allowOrientationChange);
        jsonObj.put(JSON_FORCE_ORIENTATION, forceOrientation.getMraidName());

        return jsonObj.toString();
    }
}
