/*
 * Chains two stages: an AdRequest whose response NativeAdDataDecoder turns into a NativeAd, then
 * the image preloader fetching that ad's image assets. On success the bitmaps are attached to the
 * ad and onAdLoad is called. A failure in either stage calls onAdFailedToLoad, except when image
 * loading was stopped by the caller. Listener calls are skipped while no listener is set.
 */
package com.alviro.sdk;

import android.graphics.Bitmap;

import java.util.Map;

class NativeAdLoader {

	private AdRequest adRequest;
	private NativeAdImageAssetsPreloader imageAssetsPreloader;

	private NativeAdLoadListener listener;

	public NativeAdLoader(String serverUrl, int requestTimeout, AdRequest.DataSource dataSource) {
		this.adRequest = new AdRequest(serverUrl, requestTimeout, dataSource, new NativeAdDataDecoder());
		this.adRequest.setCallback(createAdRequestCallback());

		this.imageAssetsPreloader = new NativeAdImageAssetsPreloader();
		this.imageAssetsPreloader.setListener(createImageAssetsPreloaderListener());
	}

	public boolean isLoading() {
		// Busy from the start of the ad request until the image preload finishes, since the two
		// stages run one after the other.
		return this.adRequest.isRunning() || this.imageAssetsPreloader.isLoading();
	}

	public void startLoading() {
		// A start request is ignored while either stage is busy, so only one load runs at a time.
		if (!isLoading()) {
			this.adRequest.start();
		}
	}

	public void stopLoading() {
		// Stops both stages, because the load may be in either one when this is called.
		this.adRequest.stop();
		this.imageAssetsPreloader.stopLoading();
	}

	private AdRequest.Callback createAdRequestCallback() {
		return new AdRequest.Callback() {
			@Override
			public void onAdRequestCompleted(AdRequest adRequest, Object response) {
				NativeAd nativeAd = (NativeAd) response;
				// A successful ad request does not reach the listener yet; it only hands the ad to
				// the preloader, and the outcome of the preload decides what the listener hears.
				imageAssetsPreloader.startLoading(nativeAd);
			}

			@Override
			public void onAdRequestFailed(AdRequest adRequest) {
				if (listener != null) {
					listener.onAdFailedToLoad();
				}
			}
		};
	}

	private NativeAdImageAssetsPreloader.Listener createImageAssetsPreloaderListener() {
		return new NativeAdImageAssetsPreloader.Listener() {
			@Override
			public void onNativeAdImagesPreloaded(NativeAd nativeAd, Map<String, Bitmap> images) {
				// The bitmaps are attached before onAdLoad, so the listener can read them through
				// getPreloadedImage.
				nativeAd.setPreloadedImages(images);

				if (listener != null) {
					listener.onAdLoad(nativeAd);
				}
			}

			@Override
			public void onNativeAdImagesFailedToPreload() {
				if (listener != null) {
					listener.onAdFailedToLoad();
				}
			}
		};
	}

	public NativeAdLoadListener getListener() {
		return listener;
	}

	public void setListener(NativeAdLoadListener listener) {
		this.listener = listener;
	}
}
