package com.alviro.sdk;

/**
 * Native ad listener interface
 *
 */
public interface NativeAdListener {

	/**
	 * Called when an {@link Activity} presents a screen to the user.
	 *
	 * @param nativeAd - the native ad who called method
	 */
	void onAdPresentScreen(NativeAd nativeAd);

	/**
	 * Called when an {@link Activity} dismiss presented screen from ad.
	 *
	 * @param nativeAd - the native ad who called method
	 */
	void onAdDismissScreen(NativeAd nativeAd);

	/**
	 * Called when ad was presented to user.
	 *
	 * @param nativeAd - the native ad who called method
	 */
	void onAdImpression(NativeAd nativeAd);

	/**
	 * Called when user click on banner.
	 *
	 * @param nativeAd - the native ad who called method
	 */
	void onAdClick(NativeAd nativeAd);

	/**
	 * Called when the user leaves {@link Activity}, eg. click ad.
	 *
	 * @param nativeAd - the native ad who called method
	 */
	void onAdLeaveApplication(NativeAd nativeAd);
}
