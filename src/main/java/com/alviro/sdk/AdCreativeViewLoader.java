package com.alviro.sdk;

import android.content.Context;

/**
 * This class will load an ad creative view in the background.
 */
class AdCreativeViewLoader implements AdCreativeView.LoadListener {

    /**
     * A view is loaded one at a time. adCreativeView is non-null only while a load is in progress.
     */
    private Callback callback;
    private Context context;
    private AdType adType;
    private boolean debug;
    private AdCreativeViewContentBuilder.HDSetting hdSetting;
    private AdCreativeView adCreativeView;

    /**
     * Constructs a {@code AdCreativeViewLoader}.
     *
     * @param context The context to use for creation of views.
     * @param adType The ad type of the created ad creative views.
     */
    public AdCreativeViewLoader(Context context, AdType adType) {
        this.context = context;
        this.adType = adType;
    }

    /**
     * Queries if the loader is currently loading an ad creative view.
     *
     * @return True if the loader is currently loading an ad creative view.
     */
    public boolean isLoading() {
        return adCreativeView != null;
    }

    /**
     * Loads an ad creative view with the given ad data.
     *
     * @param adData The ad data to build the ad content.
     */
    public void load(AdData adData) {
        // A load request while another is in progress is ignored.
        if (!isLoading()) {
            adCreativeView = new AdCreativeView(context, adType);
            // The debug flag is read when a load starts, so setDebug affects only later loads.
            adCreativeView.setDebug(debug);
            adCreativeView.setHDSetting(hdSetting);
            adCreativeView.setLoadListener(this);
            adCreativeView.setAdData(adData);
            adCreativeView.loadAd();
        }
    }

    /**
     * Stops the loading process.
     */
    public void stopLoading() {
        if (isLoading()) {
            // The listener is cleared first, so the stopped view has no listener to report to.
            adCreativeView.setLoadListener(null);
            adCreativeView.stopLoading();
            adCreativeView = null;
        }
    }

    @Override
    public void onAdCreativeViewLoad(AdCreativeView adCreativeView) {
        if (callback != null) {
            // The callback runs before the field is cleared. isLoading() is still true inside it,
            // so a load() called from the callback is ignored.
            callback.onAdCreativeViewLoaded(adCreativeView);
        }

        // The listener is removed from the view this loader created. The parameter is only passed
        // on to the callback.
        this.adCreativeView.setLoadListener(null);
        this.adCreativeView = null;
    }

    @Override
    public void onAdCreativeViewFailedToLoad(AdCreativeView adCreativeView) {
        if (callback != null) {
            callback.onAdCreativeViewLoadFailed();
        }

        this.adCreativeView.setLoadListener(null);
        this.adCreativeView = null;
    }

    /**
     * Gets the callback which is used to pass on events.
     *
     * @return The callback which is used to pass on events.
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * Sets the callback which is used to pass on events.
     *
     * @param callback The callback which is used to pass on events.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Queries if the debug mode of ads is active.
     *
     * @return ({@code true} if active, {@code false} otherwise)
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Activates the debug mode of ads.
     *
     * @param debug ({@code true} to activate, {@code false} to deactivate)
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public AdCreativeViewContentBuilder.HDSetting getHDSetting() {
        return hdSetting;
    }

    /**
     * Sets which image creative later loads ask the content builder for.
     */
    public void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
        this.hdSetting = hdSetting;
    }

    /**
     * This interface is used to pass on events.
     */
    public interface Callback {
        /**
         * Called when the ad creative view was loaded successfully.
         *
         * @param adCreativeView The ad creative view which was loaded successfully.
         */
        void onAdCreativeViewLoaded(AdCreativeView adCreativeView);

        /**
         * Called when the ad creative view failed to load.
         */
        void onAdCreativeViewLoadFailed();
    }
}
