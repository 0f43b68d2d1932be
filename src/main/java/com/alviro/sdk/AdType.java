package com.alviro.sdk;

/**
 * Where an ad creative is placed. The MRAID name is the placement type handed to creatives.
 */
enum AdType {
    INLINE("inline"),
    INTERSTITIAL("interstitial");

    private String mraidName;

    AdType(String mraidName) {
        this.mraidName = mraidName;
    }

    public String getMraidName() {
        return mraidName;
    }
}
