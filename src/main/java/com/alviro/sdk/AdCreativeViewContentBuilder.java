package com.alviro.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Turns ad data into either a URL to load or an HTML page built from AdCreativeContentTemplates.
 */
class AdCreativeViewContentBuilder {
	/**
	 * The type of the content that is created.
	 */
	public enum ContentType {
		URL,
		HTML
	}

	/**
	 * The data structure that stores the build result.
	 */
	public static class Result {
		private ContentType type;
		private String data;

		public Result(ContentType type, String data) {
			this.type = type;
			this.data = data;
		}

		/**
		 * Returns the type of the content created.
		 *
		 * @return the enum that represents the type.
		 */
		public ContentType getType() {
			return type;
		}

		/**
		 * Returns the ad content.
		 *
		 * @return the string that holds the ad content.
		 */
		public String getData() {
			return data;
		}
	}

	/**
	 * The HD setting that controls which type of image creative to download.
	 */
	enum HDSetting {
		/**
		 * Automatically determine which type of image creative to download based on the device's screen density.
		 */
		AUTO,
		/**
		 * Download high-density (hd) image creative.
		 */
		FORCE_HD,
		/**
		 * Download non high-density (ld) image creative.
		 */
		FORCE_LD
	}

	/**
	 * Builds ad content for the ad data.
	 *
	 * @param adData the ad data to build the ad content around.
	 * @param context the context to use.
	 * @param hdSetting the HD setting to use.
	 * @return the result of the build. {@code null} if the build fails.
	 */
	public Result build(AdData adData, Context context, HDSetting hdSetting) {
		Result result = null;

		boolean isMarkupAd = adData.getMarkup() != null
				&& adData.getMarkup().length() > 0;
		// A null has-banner flag counts as no banner.
		boolean hasBanner = adData.getHasBanner() != null
				&& adData.getHasBanner() && adData.getBanner() != null;
		boolean isRichMediaAd = hasBanner
				&& adData.getBanner().getType().equals("rich_media")
				&& adData.getBanner().getRichMedia() != null;

		// Priority is MRAID rich media with a full URL, then non-empty markup, then a text ad when
		// there is no banner, then an image banner. A rich media banner without the MRAID flag or
		// URL falls through to the later branches.
		if (isRichMediaAd
				&& adData.getBanner().getRichMedia().getMraid() != null
				&& adData.getBanner().getRichMedia().getMraid()
				&& adData.getBanner().getRichMedia().getFullUrl() != null) {
			result = createMraidAdContent(
					adData.getBanner().getRichMedia().getFullUrl());
		} else if (isMarkupAd) {
			result = createMarkupAdContent(adData.getMarkup());
		} else if (!hasBanner) {
			result = createTextAdContent(
					adData.getText(),
					adData.getClickUrl(),
					adData.getTracking());
		} else {
			boolean isDownloadHdImageCreative;
			// A null setting behaves like AUTO.
			if (hdSetting != null && hdSetting.equals(HDSetting.FORCE_HD)) {
				isDownloadHdImageCreative = true;
			} else if (hdSetting != null && hdSetting.equals(HDSetting.FORCE_LD)) {
				isDownloadHdImageCreative = false;
			} else {
				// Uses the system display metrics, not the passed context. A density above 160 dpi
				// counts as HD, so a 240 dpi screen requests the HD image.
				DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
				isDownloadHdImageCreative = m.densityDpi > DisplayMetrics.DENSITY_MEDIUM;
			}

			// Falls back to the standard URL when no HD URL is given.
			if (isDownloadHdImageCreative && adData.getBanner().getHdUrl() != null) {
				result = createImageAdContent(
						adData.getBanner().getHdUrl(),
						adData.getClickUrl(),
						adData.getTracking());
			} else {
				result = createImageAdContent(
						adData.getBanner().getUrl(),
						adData.getClickUrl(),
						adData.getTracking());
			}
		}

		return result;
	}

	private Result createMarkupAdContent(String markup) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Creating markup ad content.");
		}

		Result result = null;

		// Null or empty markup yields a null result.
		boolean valid = markup != null && markup.length() > 0;

		if (valid) {
			String adTemplate = AdCreativeContentTemplates.MARKUP_AD_TEMPLATE;

			// The markup is passed as a format argument, so percent signs in it are not
			// interpreted.
			String html = String.format(
					Locale.US,
					adTemplate,
					markup);

			result = new Result(ContentType.HTML, html);
		} else {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "Failed to create markup ad content. markup is missing.");
			}
		}

		return result;
	}

	private Result createTextAdContent(String text, String clickUrl, List<String> trackingUrls) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Creating text ad content.");
		}

		Result result = null;

		// Text and click URL are required. Tracking URLs are optional.
		boolean valid = text != null && clickUrl != null;

		if (valid) {
			String trackingHtml = createTrackingHtml(trackingUrls);
			String adTemplate = AdCreativeContentTemplates.TEXT_AD_TEMPLATE;

			// The argument order must match the TEXT_AD_TEMPLATE placeholders. The text is
			// HTML-encoded, and the click URL is escaped for JavaScript and then for HTML.
			String html = String.format(
					Locale.US,
					adTemplate,
					encodeForJavaScriptAttribute(clickUrl),
					"Ad by AlviRo",
					TextUtils.htmlEncode(text),
					trackingHtml);

			result = new Result(ContentType.HTML, html);
		} else {
			if (Logger.isLoggable(Log.WARN)) {
				String msg = "Failed to create text ad content.";
				if (text == null) {
					msg += "text is missing.";
				}
				if (clickUrl == null) {
					msg += "clickUrl is missing.";
				}
				Logger.w(this, msg);
			}
		}

		return result;
	}

	private Result createImageAdContent(String bannerUrl, String clickUrl, List<String> trackingUrls) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Creating image ad content.");
		}

		Result result = null;

		boolean valid = bannerUrl != null && clickUrl != null;

		if (valid) {
			String trackingHtml = createTrackingHtml(trackingUrls);
			String contentTemplate = AdCreativeContentTemplates.IMAGE_AD_TEMPLATE;

			String html = String.format(
					Locale.US,
					contentTemplate,
					encodeForJavaScriptAttribute(clickUrl),
					TextUtils.htmlEncode(bannerUrl),
					trackingHtml);

			result = new Result(ContentType.HTML, html);
		} else {
			if (Logger.isLoggable(Log.WARN)) {
				String msg = "Failed to create image ad content.";
				if (bannerUrl == null) {
					msg += "bannerUrl is missing.";
				}
				if (clickUrl == null) {
					msg += "clickUrl is missing.";
				}
				Logger.w(this, msg);
			}
		}

		return result;
	}

	/**
	 * MRAID ads are returned as a URL to load directly, not as HTML.
	 */
	private Result createMraidAdContent(String url) {
		if (Logger.isLoggable(Log.VERBOSE)) {
			Logger.v(this, "Creating mraid ad content.");
		}

		Result result = null;

		boolean valid = url != null;

		if (valid) {
			result = new Result(ContentType.URL, url);
		} else {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "Failed to create mraid ad content. url is missing.");
			}
		}

		return result;
	}

	/**
	 * A null list gives an empty string, and null entries are skipped. Each URL is HTML-encoded
	 * into its own 1x1 image tag.
	 */
	private String createTrackingHtml(List<String> trackingUrls) {
		String html;

		if (trackingUrls != null) {
			StringBuffer tracking = new StringBuffer();
			String trackingTemplate = AdCreativeContentTemplates.TRACKING_TEMPLATE;

			for (String url : trackingUrls) {
				if (url == null) {
					continue;
				}
				String trackingHtml = String.format(Locale.US, trackingTemplate, TextUtils.htmlEncode(url));
				tracking.append(trackingHtml);
			}

			html = tracking.toString();
		} else {
			html = "";
		}

		return html;
	}

	/**
	 * The value must not be null. JavaScript escaping runs first and HTML encoding second, because
	 * the browser decodes the attribute's entities before running the script. For example, a'b
	 * becomes a\'b, then a\&#39;b in the attribute, which the browser reads back as a\'b. U+2028
	 * and U+2029 are escaped because they end a JavaScript string literal.
	 */
	private static String encodeForJavaScriptAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return TextUtils.htmlEncode(sb.toString());
	}
}
