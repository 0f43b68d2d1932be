package com.alviro.sdk;

/**
 * Puts ad content, given as HTML or as a URL, into an AdCreativeView.
 */
interface AdCreativeViewContentLoader {
    void loadFromHtml(String baseUrl, String html);

    void loadFromUrl(String url);

    void stopLoading();
}
