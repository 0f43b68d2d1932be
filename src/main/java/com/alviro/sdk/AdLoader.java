package com.alviro.sdk;

import android.content.Context;

/**
 * Aggregates {@link AdRequest} and {@link AdCreativeViewLoader} classes to
 * provide a simple interface for requesting new {@link AdCreativeView} from
 * advertisement server.
 */
class AdLoader implements AdRequest.Callback, AdCreativeViewLoader.Callback {

    /**
     * Callback interface receiving newly loaded {@link AdCreativeView} or info
     * about a load failure.
     */
    public interface Callback {
        /**
         * Invoked when new advertisement creative has been loaded.
         *
         * @param adCreativeView advertisement creative that has been loaded
         *            (of type AdCreativeView).
         */
        void onAdLoaded(AdCreativeView adCreativeView);

        /**
         * Invoked when advertisement creative fails to load.
         */
        void onAdLoadFailed();
    }

    private AdRequest adRequest;
    private AdCreativeViewLoader adCreativeViewLoader;
    private Callback callback;

    public AdLoader(
            Context context,
            String serverUrl,
            int requestTimeout,
            AdType adType,
            AdRequest.DataSource dataSource) {
        adRequest = new AdRequest(serverUrl, requestTimeout, dataSource, new AdDataDecoder());
        adRequest.setCallback(this);

        adCreativeViewLoader = new AdCreativeViewLoader(context, adType);
        adCreativeViewLoader.setCallback(this);
    }

    /**
     * Ignored while either stage is busy, so a second load during the HTTP request or the creative
     * loading never starts a parallel request.
     */
    public void load() {
        if (!isLoading()) {
            adRequest.start();
        }
    }

    public boolean isLoading() {
        // Busy from the start of the HTTP request until the creative loader finishes, since the
        // two stages run one after the other.
        return adRequest.isRunning() || adCreativeViewLoader.isLoading();
    }

    public void stopLoading() {
        adRequest.stop();
        adCreativeViewLoader.stopLoading();
    }

    /**
     * Implemented to receive event from {@link AdRequest} class. When ad
     * request has completed, we should load the ad creative from the resulting
     * {@link AdData} object.
     */
    @Override
    public void onAdRequestCompleted(AdRequest adRequest, Object result) {
        // The cast holds because the request built in the constructor always uses AdDataDecoder.
        adCreativeViewLoader.load((AdData) result);
    }

    /**
     * Implemented to receive event from {@link AdRequest} class. When ad
     * request has failed, we should pass the event to the listener.
     */
    @Override
    public void onAdRequestFailed(AdRequest adRequest) {
        // Both stages report failure through the same onAdLoadFailed, so the callback cannot tell
        // an empty server response from a creative that failed to load.
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    /**
     * Implemented to receive event from {@link AdCreativeViewLoader} class.
     * When new ad creative is loaded, this event should be passed to the
     * listener.
     */
    @Override
    public void onAdCreativeViewLoaded(AdCreativeView adCreativeView) {
        if (callback != null) {
            callback.onAdLoaded(adCreativeView);
        }
    }

    /**
     * Implemented to receive event from {@link AdCreativeViewLoader} class.
     * Forward the event to the callback. This does not imply that HTTP request
     * has failed - {@see {@link AdLoader#onAdRequestFailed(AdRequest)}}
     */
    @Override
    public void onAdCreativeViewLoadFailed() {
        if (callback != null) {
            callback.onAdLoadFailed();
        }
    }

    /**
     * Returns the callback interface object for this ad loader. Can be {@code null}.
     *
     * @return the callback or {@code null} if no callback is set.
     */
    public Callback getCallback() {
        return callback;
    }

    /**
     * Sets the callback object for this ad loader. Receive event about newly
     * loaded ad creative view or about an error.
     */
    public void setCallback(Callback callback) {
        // May be null. Events that arrive while no callback is set are dropped, not queued.
        this.callback = callback;
    }

    public boolean isDebug() {
        return adCreativeViewLoader.isDebug();
    }

    public void setDebug(boolean debug) {
        adCreativeViewLoader.setDebug(debug);
    }

    public AdCreativeViewContentBuilder.HDSetting getHDSetting() {
        return adCreativeViewLoader.getHDSetting();
    }

    public void setHDSetting(AdCreativeViewContentBuilder.HDSetting hdSetting) {
        adCreativeViewLoader.setHDSetting(hdSetting);
    }
}
