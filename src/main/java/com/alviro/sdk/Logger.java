package com.alviro.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An android.util.Log clone class.
 * Java docs were taken from android.util.Log
 */
class Logger {
    /**
     * Every entry uses this one tag, and isLoggable checks the same tag.
     */
    private static final String TAG = "AlviRo";
    /**
     * Only v() and d() split messages longer than this into several entries. The other levels log
     * them whole.
     */
    private static final int ENTRY_MAX_LENGTH = 1000;

    public static boolean isLoggable(int level) {
        return(android.util.Log.isLoggable(TAG, level));
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int v(Object caller, String message) {
        int result = 0;
        // The check uses the raw message, not the formatted one. A message of exactly 1000
        // characters is therefore written as one entry that is longer than 1000 once the
        // class-name prefix is added.
        if (message.length() <= ENTRY_MAX_LENGTH) {
            result = android.util.Log.v(TAG, formatMessage(caller, message));
        } else {
            for (String messagePart : formatLongMessage(caller, message)) {
                // The return value is the sum of the values returned for each part.
                result += android.util.Log.v(TAG, messagePart);
            }
        }
        return result;
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int v(Object caller, String message, Throwable tr) {
        return android.util.Log.v(TAG, formatMessage(caller, message), tr);
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int d(Object caller, String message) {
        int result = 0;
        if (message.length() <= ENTRY_MAX_LENGTH) {
            result = android.util.Log.d(TAG, formatMessage(caller, message));
        } else {
            for (String messagePart : formatLongMessage(caller, message)) {
                result += android.util.Log.d(TAG, messagePart);
            }
        }
        return result;
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int d(Object caller, String message, Throwable tr) {
        return android.util.Log.d(TAG, formatMessage(caller, message), tr);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int i(Object caller, String message) {
        return android.util.Log.i(TAG, formatMessage(caller, message));
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int i(Object caller, String message, Throwable tr) {
        return android.util.Log.i(TAG, formatMessage(caller, message), tr);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int w(Object caller, String message) {
        return android.util.Log.w(TAG, formatMessage(caller, message));
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int w(Object caller, String message, Throwable tr) {
        return android.util.Log.w(TAG, formatMessage(caller, message), tr);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int e(Object caller, String message) {
        return android.util.Log.e(TAG, formatMessage(caller, message));
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int e(Object caller, String message, Throwable tr) {
        return android.util.Log.e(TAG, formatMessage(caller, message), tr);
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * The error will always be logged at level ASSERT with the call stack.
     * Depending on system configuration, a report may be added to the
     * {@link android.os.DropBoxManager} and/or the process may be terminated
     * immediately with an error dialog.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int wtf(Object caller, String message) {
        return android.util.Log.wtf(TAG, formatMessage(caller, message));
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * The error will always be logged at level ASSERT with the call stack.
     * Depending on system configuration, a report may be added to the
     * {@link android.os.DropBoxManager} and/or the process may be terminated
     * immediately with an error dialog.
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     * @param tr An exception to log
     */
    public static int wtf(Object caller, String message, Throwable tr) {
        return android.util.Log.wtf(TAG, formatMessage(caller, message), tr);
    }

    /**
     * Low-level logging call.
     * @param priority The priority/type of this log message
     * @param caller object or class whose class name to attach to the log message
     * @param message  message which will be logged
     */
    public static int println(int priority, Object caller, String message) {
        return android.util.Log.println(priority, TAG, formatMessage(caller, message));
    }

    /**
     * Accepts either a Class (for static callers) or an instance, whose runtime class is used. A
     * null value yields "Unknown".
     */
    private static String formatMessage(Object caller, String message) {
        String messageClassName = "Unknown";

        if (caller != null) {
            if (caller instanceof Class<?>) {
                messageClassName = ((Class<?>)caller).getSimpleName();
            } else {
                messageClassName = caller.getClass().getSimpleName();
            }
        }

        return messageClassName + ": " + message;
    }

    /**
     * The first entry is the class name on its own. The following entries are raw message chunks
     * without the "Name: " prefix.
     */
    private static List<String> formatLongMessage(Object caller, String message) {
        String messageClassName = formatContextName(caller);

        List<String> parts = new ArrayList<String>();
        parts.add(0, messageClassName);
        parts = splitString(parts, message, ENTRY_MAX_LENGTH);

        return parts;
    }

    private static String formatContextName(Object caller) {
        String messageClassName = "Unknown";

        if (caller != null) {
            if (caller instanceof Class<?>) {
                messageClassName = ((Class<?>)caller).getSimpleName();
            } else {
                messageClassName = caller.getClass().getSimpleName();
            }
        }
        return messageClassName;
    }

    /**
     * Splits input into chunks on space boundaries. Spaces are returned as tokens, so the chunks
     * concatenate back to the exact input. Example with maxLineLength 10: "aaaa bbbb cccc" gives
     * "aaaa bbbb " and "cccc". A single token longer than maxLineLength stays whole in one
     * oversized chunk.
     */
    private static List<String> splitString(List<String> output, String input, int maxLineLength) {
        StringTokenizer tok = new StringTokenizer(input, " ", true);
        int lastLinePos = 0;
        int currentLineLength = 0;

        while (tok.hasMoreTokens()) {
            String word = tok.nextToken();
            // The chunk is closed before the token that would overflow it, so a trailing space
            // stays with the earlier chunk. An empty chunk is never closed.
            if (currentLineLength > 0 && currentLineLength + word.length() > maxLineLength) {
                int nextStartPos = lastLinePos + currentLineLength;
                output.add(input.substring(lastLinePos, nextStartPos));
                lastLinePos = nextStartPos;
                currentLineLength = 0;
            }
            currentLineLength += word.length();

        }

        // Flushes the remainder. Empty input adds nothing.
        if (currentLineLength != 0) {
            int nextStartPos = lastLinePos + currentLineLength;
            output.add(input.substring(lastLinePos, nextStartPos));
        }

        return output;
    }

}
