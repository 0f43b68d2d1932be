package com.alviro.sdk;

import org.json.JSONException;

/**
 * The MRAID repeat rule frequencies. toString gives the RRULE FREQ token, e.g. "WEEKLY".
 */
enum MraidFrequency {
    DAILY("daily"),
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    YEARLY("yearly");

    private String mraidName;

    MraidFrequency(String mraidName) {
        this.mraidName = mraidName;
    }

    /**
     * Throws JSONException for a frequency that is not one of the four MRAID values.
     */
    public static MraidFrequency createFromJson(String name) throws JSONException {
        for (MraidFrequency frequency : values()) {
            if (frequency.mraidName.equals(name)) {
                return frequency;
            }
        }
        throw new JSONException("Invalid frequency: " + name);
    }
}
