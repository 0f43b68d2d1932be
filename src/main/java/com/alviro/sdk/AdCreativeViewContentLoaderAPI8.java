/*
 * Loads ad content into an AdCreativeView after replacing the page's mraid.js script tag with an
 * inline copy of Mraid.SCRIPT. HTML goes through replaceMraidJs and then _loadDataWithBaseURL. A
 * URL is first downloaded by the UrlContentLoader made in the constructor. That loader calls back
 * onUrlLoaded, which loads the page text with the URL as its base, or onUrlFailedToLoad, which
 * reports to the view's load listener if one is set.
 */
package com.alviro.sdk;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdCreativeViewContentLoaderAPI8 implements AdCreativeViewContentLoader, UrlContentLoader.Callback {
	/**
	 * DOTALL lets the script body span lines; the pattern matches a script tag whose src is
	 * mraid.js in either quote style, ended by </script> or self-closed with />.
	 */
	static final Pattern MRAID_SCRIPT_TAG_PATTERN = Pattern.compile(
			"(?s)<script[^<>]*?src\\s*?=\\s*?['\"]mraid\\.js['\"][^<>]*?(>.*?</script>|/>)");

	private AdCreativeView adCreativeView;
	private UrlContentLoader urlContentLoader;

	/**
	 * Constructor.
	 *
	 * @param adCreativeView the {@link AdCreativeView} this loader is for.
	 */
	public AdCreativeViewContentLoaderAPI8(AdCreativeView adCreativeView) {
		this.adCreativeView = adCreativeView;

		urlContentLoader = new UrlContentLoader();
		urlContentLoader.setCallback(this);
	}

	@Override
	public void loadFromHtml(String baseUrl, String html) {
		html = replaceMraidJs(html);

		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Ad html: " + html);
		}

		adCreativeView._loadDataWithBaseURL(
				baseUrl,
				html,
				"text/html",
				"UTF-8",
				null);
	}

	@Override
	public void loadFromUrl(String url) {
		urlContentLoader.load(url);
	}

	@Override
	public void stopLoading() {
		urlContentLoader.stopLoading();
	}

	@Override
	public void onUrlLoaded(String urlString, String content) {
		loadFromHtml(urlString, content);
	}

	@Override
	public void onUrlFailedToLoad(String url) {
		AdCreativeView.LoadListener loadListener = adCreativeView.getLoadListener();
		if (loadListener != null) {
			loadListener.onAdCreativeViewFailedToLoad(adCreativeView);
		}
	}

	// -- private

	private String replaceMraidJs(String html) {
		String newHtml;

		final Matcher matcher = MRAID_SCRIPT_TAG_PATTERN.matcher(html);
		if (matcher.find()) {
			// Only the first matching tag is swapped for the inline script; pages without one load
			// unchanged.
			newHtml = matcher.replaceFirst("<script>\n" + Mraid.SCRIPT + "\n</script>");

			if (Logger.isLoggable(Log.DEBUG)) {
				Logger.d(this, "Injected mraid.js.");
			}
		} else {
			newHtml = html;
		}

		return newHtml;
	}
}
