package com.alviro.sdk;

import android.util.Log;

/**
 * Loads given HTML or a URL directly into the {@link AdCreativeView}.
 */
class AdCreativeViewContentLoaderAPI11 implements AdCreativeViewContentLoader {
	private AdCreativeView adCreativeView;

	/**
	 * Constructor.
	 *
	 * @param adCreativeView the {@link AdCreativeView} this loader is for.
	 */
	public AdCreativeViewContentLoaderAPI11(AdCreativeView adCreativeView
			) {
		this.adCreativeView = adCreativeView;
	}

	@Override
	public void loadFromHtml(String baseUrl, String html) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Ad html: " + html);
		}

		// The HTML is loaded unchanged, so its mraid.js script tag stays in place.
		adCreativeView._loadDataWithBaseURL(
				baseUrl,
				html,
				"text/html",
				"UTF-8",
				null);
	}

	public void loadFromUrl(String url) {
		adCreativeView._loadUrl(url);
	}

	/**
	 * Nothing to cancel, because loadFromUrl passes the URL straight to the view.
	 */
	public void stopLoading() {
		// intentionally does nothing
	}
}
