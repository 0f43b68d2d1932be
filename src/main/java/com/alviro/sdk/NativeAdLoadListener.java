package com.alviro.sdk;

/**
 * Native ad load listener interface
 *
 */
public interface NativeAdLoadListener {
	/**
	 * Called when a native ad was loaded with data and images.
	 *
	 * @param nativeAd - loaded data for native ad.
	 */
	void onAdLoad(NativeAd nativeAd);

	/**
	 * Called when a native ad failed to load.
	 *
	 */
	void onAdFailedToLoad();
}
