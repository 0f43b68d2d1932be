/*
 * Serves the MRAID script to ad creatives from inside the app for WebViews on API 11 and later,
 * where resource requests can be intercepted. A request whose URL ends in mraid.js gets the
 * bundled script text. All other requests go to the API 8 client.
 */
package com.alviro.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

/**
 * Custom WebViewClient for API 11 and higher.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AdCreativeViewWebClientAPI11 extends AdCreativeViewWebClientAPI8 {
    
    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////

    public AdCreativeViewWebClientAPI11(AdCreativeView adCreativeView) {
        super(adCreativeView);
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.endsWith("mraid.js")) {
            // Inject mraid.js
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, "Injecting mraid.js");
            }
            return new WebResourceResponse(
                    "text/javascript",
                    "UTF-8",
                    new ByteArrayInputStream(Mraid.SCRIPT.getBytes()));
        } else {
            // The API 8 client does not override this method, so WebViewClient's default returns
            // null and the WebView loads the resource itself.
            return super.shouldInterceptRequest(view, url);
        }
    }
}
