package com.alviro.sdk;

import android.util.Log;

/**
 * Helpers shared by the VAST players.
 */
class VASTUtils {

    private static final String ERROR_MACRO = "%5BERRORCODE%5D";

    /**
     * A null URL is only logged. Otherwise every occurrence of the URL-encoded [ERRORCODE] macro
     * is replaced and the URL is requested.
     */
    public static void sendVastError(String url, int errorCode) {
        if (Logger.isLoggable(Log.VERBOSE))
            Logger.v(VASTUtils.class, "Error. url: " + url + ", errorCode: " + errorCode);
        if (url != null) {
            url = url.replace(ERROR_MACRO, Integer.toString(errorCode));
            Utils.reportUrl(url);
        }
    }
}
