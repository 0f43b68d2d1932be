/*
 * Holds the width and height (in dp) and the close and modal flags for an MRAID expand, and
 * converts them to and from JSON. createFromJson requires width and height and defaults a missing
 * useCustomClose to false and a missing isModal to true. set copies size and the close flag from
 * another instance but keeps this object's isModal, so a new isModal value needs a new object.
 * toJson always writes all four keys, so defaults filled in on parsing become explicit in the
 * output.
 */
package com.alviro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the MRAID expand dimensions and other properties.
 */
class MraidExpandProperties {

    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_USE_CUSTOM_CLOSE = "useCustomClose";
    private static final String JSON_IS_MODAL = "isModal";

    private int widthDp;
    private int heightDp;
    private boolean useCustomClose;
    private boolean isModal;

    /**
     * Constructs an MraidExpandProperties from the given Json string
     */
    public static MraidExpandProperties createFromJson(String s) throws JSONException {

        // Throws JSONException when s is not a JSON object, before any field is read.
        JSONObject jsonObj = new JSONObject(s);

        // getInt throws JSONException when a key is missing or its value cannot be read as an int,
        // so no object is built.
        int widthDp = jsonObj.getInt(JSON_WIDTH);
        int heightDp = jsonObj.getInt(JSON_HEIGHT);
        // 'useCustomClose' is optional and defaults to false.
        boolean useCustomClose = jsonObj.optBoolean(JSON_USE_CUSTOM_CLOSE, false);
        // 'isModal' is optional and defaults to true.
        boolean isModal = jsonObj.optBoolean(JSON_IS_MODAL, true);

        return new MraidExpandProperties(widthDp, heightDp, useCustomClose, isModal);
    }

    public MraidExpandProperties(int widthDp, int heightDp, boolean useCustomClose,
        boolean isModal) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.useCustomClose = useCustomClose;
        this.isModal = isModal;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    public boolean isUseCustomClose() {
        return useCustomClose;
    }

    public void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    public boolean isModal() {
        return isModal;
    }

    public void set(MraidExpandProperties expandProperties) {
        widthDp = expandProperties.getWidthDp();
        heightDp = expandProperties.getHeightDp();
        useCustomClose = expandProperties.isUseCustomClose();
        // isModal is not settable.
    }

    public String toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(JSON_WIDTH, widthDp);
        jsonObj.put(JSON_HEIGHT, heightDp);
        jsonObj.put(JSON_USE_CUSTOM_CLOSE, useCustomClose);
        jsonObj.put(JSON_IS_MODAL, isModal);

        return jsonObj.toString();
    }
}
