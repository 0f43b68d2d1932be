package com.alviro.sdk;

/**
 * A simple interface for receiving advertisement events from an {@link Ad} or
 * {@link InterstitialAd} instance.
 *
 * @see Ad#setListener(AdListener)
 * @see InterstitialAd#setListener(AdListener)
 */
public interface AdListener {
    /**
     * Invoked when new advertisement has been loaded.
     *
     * @param ad the advertisement that has been loaded.
     */
    void onAdLoad(Ad ad);

    /**
     * Invoked when an advertisement can not be loaded.
     *
     * @param ad the advertisement that was attempted to load.
     */
    void onAdFailedToLoad(Ad ad);

    /**
     * Invoked when the advertisement user has clicked on is about to display to the user.
     *
     * @param ad the advertisement user has clicked on which is about to
     * display to the user.
     */
    void onAdClick(Ad ad);

    /**
     * Invoked when the user will be leaving the application and has clicked the
     * advertisement (for in-app `click_url`).
     *
     * @param ad the advertisement that user has clicked on and will leave the
     * application.
     */
    void onAdLeaveApplication(Ad ad);

    /**
     * Invoked when the ad creative view was clicked and is about to be fullscreen on the user's screen.
     *
     * @param ad the advertisement that user has clicked on.
     */
    void onAdPresentScreen(Ad ad);

    /**
     * Invoked when the ad creative view was clicked and went fullscreen on the user's screen and
     * has been now dismissed.
     *
     * @param ad the advertisement that user has clicked on.
     */
    void onAdDismissScreen(Ad ad);
}
