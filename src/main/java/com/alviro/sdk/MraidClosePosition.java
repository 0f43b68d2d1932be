package com.alviro.sdk;

import android.view.Gravity;

import org.json.JSONException;

/**
 * The MRAID customClosePosition values, with the gravity that places the close area there.
 */
enum MraidClosePosition {
    TOP_LEFT("top-left", Gravity.TOP | Gravity.LEFT),
    TOP_RIGHT("top-right", Gravity.TOP | Gravity.RIGHT),
    CENTER("center", Gravity.CENTER),
    BOTTOM_LEFT("bottom-left", Gravity.BOTTOM | Gravity.LEFT),
    BOTTOM_RIGHT("bottom-right", Gravity.BOTTOM | Gravity.RIGHT),
    TOP_CENTER("top-center", Gravity.TOP | Gravity.CENTER_HORIZONTAL),
    BOTTOM_CENTER("bottom-center", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

    private String mraidName;
    private int gravity;

    MraidClosePosition(String mraidName, int gravity) {
        this.mraidName = mraidName;
        this.gravity = gravity;
    }

    public String getMraidName() {
        return mraidName;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Throws JSONException for a name that is not one of the seven MRAID positions.
     */
    public static MraidClosePosition createFromJson(String name) throws JSONException {
        for (MraidClosePosition closePosition : values()) {
            if (closePosition.mraidName.equals(name)) {
                return closePosition;
            }
        }
        throw new JSONException("Invalid customClosePosition: " + name);
    }
}
