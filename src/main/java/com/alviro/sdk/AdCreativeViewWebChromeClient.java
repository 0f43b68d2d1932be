package com.alviro.sdk;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * This class is a {@code WebChromeClient} which will forward console messages to
 * the logger at a matching log level.
 */
class AdCreativeViewWebChromeClient extends WebChromeClient {

    private AdCreativeView adCreativeView;

    public AdCreativeViewWebChromeClient(AdCreativeView adCreativeView) {
        this.adCreativeView = adCreativeView;
    }

    /**
     * A window the creative opens (window.open, a target=_blank link) is handed to the ad view,
     * which shows it in AdActivity.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        adCreativeView.openWebViewWindow(resultMsg);
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        int logLevel;

        // ConsoleMessage levels map to Logger levels. TIP and any other level fall back to DEBUG.
        switch (consoleMessage.messageLevel()) {
        case ERROR:
            logLevel = Log.ERROR;
            break;
        case DEBUG:
            logLevel = Log.DEBUG;
            break;
        case WARNING:
            logLevel = Log.WARN;
            break;
        case LOG:
            logLevel = Log.INFO;
            break;
        default:
            logLevel = Log.DEBUG;
            break;
        }

        if (Logger.isLoggable(logLevel)) {
            String msg = consoleMessage.messageLevel().toString() + " (" + consoleMessage.sourceId() + ":"
                    + consoleMessage.lineNumber() + "): " + consoleMessage.message();
            Logger.println(logLevel, this, msg);
        }

        // The return value is left to the superclass, whether or not the message was logged.
        return super.onConsoleMessage(consoleMessage);
    }
}
