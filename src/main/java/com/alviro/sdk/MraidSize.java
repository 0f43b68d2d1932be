package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the height and width dimensions of an MRAID ad element.
 */
class MraidSize {

    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";

    private int widthDp;
    private int heightDp;

    /**
     * Throws JSONException if s is not a JSON object or lacks width or height.
     */
    public static MraidSize createFromJson(String s) throws JSONException {
        JSONObject jsonObj = new JSONObject(s);

        return createFromJsonObj(jsonObj);
    }

    /**
     * Converts a {@link JSONObject} to an MraidSize.
     *
     * @param jsonObj a JSONObject that represents an ad element size
     * @return an MraidSize
     * @throws JSONException if there is an error in getting values from the JSONObject.
     */
    public static MraidSize createFromJsonObj(JSONObject jsonObj) throws JSONException {
        int widthDp = jsonObj.getInt(JSON_WIDTH);
        int heightDp = jsonObj.getInt(JSON_HEIGHT);

        return new MraidSize(widthDp, heightDp);
    }

    public MraidSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    /**
     * Updates in place so holders of this instance see the new dimensions; newSize itself is not
     * retained.
     */
    public void set(MraidSize newSize) {
        widthDp = newSize.widthDp;
        heightDp = newSize.heightDp;
    }

    /**
     * Generates the JSONObject for this object.
     *
     * @return a JSONObject representation of this MraidSize
     * @throws JSONException if there is an error adding an MraidSize field to the JSONObject
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_WIDTH, widthDp);
        jsonObj.put(JSON_HEIGHT, heightDp);

        return jsonObj;
    }

    /**
     * String form of toJsonObject(). Use toJsonObject() to nest the size inside another
     * JSONObject.
     */
    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }
}
