package com.alviro.sdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * This class is a {@code WebChromeClient} which will forward console messages to
 * the logger at a matching log level.
 */
class AdCreativeViewWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        int logLevel;

        // ConsoleMessage levels map to Logger levels. TIP and any other level fall back to 3, the
        // same as DEBUG.
        switch (consoleMessage.messageLevel()) {
        case ERROR:
            logLevel = 6;
            break;
        case DEBUG:
            logLevel = 3;
            break;
        case WARNING:
            logLevel = 5;
            break;
        case LOG:
            logLevel = 4;
            break;
        default:
            logLevel = 3;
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
