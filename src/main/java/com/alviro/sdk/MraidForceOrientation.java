package com.alviro.sdk;

import org.json.JSONException;

/**
 * The MRAID forceOrientation values.
 */
enum MraidForceOrientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    NONE("none");

    private String mraidName;

    MraidForceOrientation(String mraidName) {
        this.mraidName = mraidName;
    }

    public String getMraidName() {
        return mraidName;
    }

    /**
     * Throws JSONException for a name that is not one of the MRAID values.
     */
    public static MraidForceOrientation createFromJson(String name) throws JSONException {
        for (MraidForceOrientation forceOrientation : values()) {
            if (forceOrientation.mraidName.equals(name)) {
                return forceOrientation;
            }
        }
        throw new JSONException("Invalid forceOrientation: " + name);
    }
}
