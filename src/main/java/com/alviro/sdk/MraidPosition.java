package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the size and offsets for an MRAID ad element.
 */
class MraidPosition {

    private static final String JSON_X = "x";
    private static final String JSON_Y = "y";
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";

    private int xDp;
    private int yDp;
    private int widthDp;
    private int heightDp;

    /**
     * Throws JSONException if s is not a JSON object or lacks any of x, y, width or height.
     */
    public static MraidPosition createFromJson(String s) throws JSONException {
        JSONObject jsonObj = new JSONObject(s);

        return createFromJsonObj(jsonObj);
    }

    /**
     * Converts a {@link JSONObject} to an MraidPosition.
     *
     * @param jsonObj a JSONObject that represents an ad element position and size
     * @return an MraidPosition
     * @throws JSONException if there is an error in getting values from the JSONObject
     */
    public static MraidPosition createFromJsonObj(JSONObject jsonObj) throws JSONException {
        int xDp = jsonObj.getInt(JSON_X);
        int yDp = jsonObj.getInt(JSON_Y);
        int widthDp = jsonObj.getInt(JSON_WIDTH);
        int heightDp = jsonObj.getInt(JSON_HEIGHT);

        return new MraidPosition(xDp, yDp, widthDp, heightDp);
    }

    public MraidPosition(int xDp, int yDp, int widthDp, int heightDp) {
        this.xDp = xDp;
        this.yDp = yDp;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getXDp() {
        return xDp;
    }

    public int getYDp() {
        return yDp;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    /**
     * Copies field values instead of swapping the reference, so every holder of this instance sees
     * the new position. Later changes to newPosition are not tracked.
     */
    public void set(MraidPosition newPosition) {
        xDp = newPosition.xDp;
        yDp = newPosition.yDp;
        widthDp = newPosition.widthDp;
        heightDp = newPosition.heightDp;
    }

    /**
     * Generates the JSONObject for this object.
     *
     * @return a JSONObject representation of this MraidPosition
     * @throws JSONException if there is an error adding an MraidPosition field to the JSONObject
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_X, xDp);
        jsonObj.put(JSON_Y, yDp);
        jsonObj.put(JSON_WIDTH, widthDp);
        jsonObj.put(JSON_HEIGHT, heightDp);

        return jsonObj;
    }

    /**
     * String form of toJsonObject(). Use toJsonObject() when embedding the position in a larger
     * JSONObject.
     */
    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }
}
