/*
 * Static helpers shared across the SDK. The lookups for app name, app version, Android ID and
 * local IP log problems and return a fallback ("" or the loopback address) rather than throwing.
 * Other helpers hex-encode digests, build form-encoded strings, read streams whole, convert
 * between dp and px, and fit a segment inside a container. The rest open URLs and activities, send
 * fire-and-forget GETs through the shared request center, and read JSON leniently, falling back on
 * missing, null or mistyped values.
 */
package com.alviro.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.String.format;

class Utils {

    /**
     * Throws an unchecked RuntimeException carrying the message when the condition is false;
     * otherwise does nothing.
     */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }

    /**
     * appName stays null only when the package lookup throws, so the "" fallback covers exactly
     * that case.
     */
    public static String getApplicationName(Context context) {
        String appName = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                String msg = format(Locale.US, "Failed to get application info for %s package.", context.getPackageName());
                Logger.e(Utils.class, msg, e);
            }
        }

        if (appName == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(Utils.class, "Failed to get application name.");
            }
            appName = "";
        }

        return appName;
    }

    /**
     * versionName may be absent from the package info, so the "" fallback covers both that and a
     * failed lookup.
     */
    public static String getApplicationVersion(Context context) {
        String appVersion = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                String msg = format(Locale.US, "Failed to get package info for %s package.", context.getPackageName());
                Logger.e(Utils.class, msg, e);
            }
        }

        if (appVersion == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(Utils.class, "Failed to get application version.");
            }
            appVersion = "";
        }

        return appVersion;
    }

    public static String getLocalIpAddress() {
        String ipAddress = null;

        try {
            Enumeration<NetworkInterface> netIfsEnum = NetworkInterface.getNetworkInterfaces();
            while (netIfsEnum.hasMoreElements()) {
                NetworkInterface networkInterface = netIfsEnum.nextElement();
                Enumeration<InetAddress> inetAddrsEnum = networkInterface.getInetAddresses();
                while (inetAddrsEnum.hasMoreElements()) {
                    InetAddress inetAddress = inetAddrsEnum.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress().toString();
                            // This break leaves only the address loop; the null check below then
                            // leaves the interface loop.
                            break;
                        }
                    }
                }
                if (ipAddress != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(Utils.class, "Encountered error while obtaining local ip address.", e);
            }
        }

        if (ipAddress == null) {
            String fallbackIpAddress = "127.0.0.1";
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(Utils.class, "Failed to obtain local ip address. Using fallback ip address: " + fallbackIpAddress);
            }
            ipAddress = fallbackIpAddress;
        }

        return ipAddress;
    }

    /**
     * The application context is used so that any Context works. A null setting becomes "".
     */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (id == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(Utils.class, "Failed to get android id.");
            }
            id = "";
        }

        return id;
    }

    /**
     * Lowercase hex of the MD5 digest of input.getBytes(): 16 bytes, so 32 characters, or "" if
     * the algorithm is unavailable.
     */
    public static String calculateMD5Digest(String input) {
        return calculateDigest(input, "MD5");
    }

    /**
     * Same as the MD5 helper but with SHA1, giving 20 bytes, so 40 hex characters.
     */
    public static String calculateSHA1Digest(String input) {
        return calculateDigest(input, "SHA1");
    }

    /**
     * Bytes come from the platform default charset, so identical text hashes the same only when
     * the platforms share that charset.
     */
    private static String calculateDigest(String input, String algorithm) {
        String hash = null;

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(Utils.class, format(Locale.US, "Failed get %s message digest.", algorithm));
            }
        }

        if (messageDigest != null) {
            messageDigest.update(input.getBytes());
            hash = digestAsString(messageDigest.digest());
        }

        if (hash == null) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(Utils.class, format(Locale.US, "Failed to calculate %s hash.", algorithm));
            }
            hash = "";
        }

        return hash;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0..255 before hex conversion, and single digits
     * are zero-padded. For example, -1 becomes "ff" and 10 becomes "a", padded to "0a".
     */
    private static String digestAsString(byte[] digest) {
        StringBuffer hexString = new StringBuffer();
        String temp = null;

        for (int i = 0; i < digest.length; i++) {
            temp = Integer.toHexString(0xFF & digest[i]);
            if (temp.length() < 2)
                temp = "0" + temp;
            hexString.append(temp);
        }

        return hexString.toString();
    }

    /**
     * Joins entries as key=value with '&', in the map's iteration order. Keys are appended raw;
     * only values are URL-encoded as UTF-8. For example, {"q":"a b"} gives "q=a+b". A null or
     * empty map gives "".
     */
    public static String createXWWWFormUrlEncodedString(Map<String, String> parameters) {
        final char PARAMETER_DELIMITER = '&';
        final char PARAMETER_EQUALS_CHAR = '=';
        StringBuilder s = new StringBuilder();
        if (parameters != null) {
            try {
                boolean firstParameter = true;
                for (Map.Entry<String, String> e : parameters.entrySet()) {
                    if (!firstParameter) {
                        s.append(PARAMETER_DELIMITER);
                    }
                    s.append(e.getKey())
                            .append(PARAMETER_EQUALS_CHAR)
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    firstParameter = false;
                }
            } catch (UnsupportedEncodingException e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(Utils.class, "Failed to encode parameters.");
                }
                // Partial output is discarded, so a failed encoding returns "" rather than a
                // truncated string.
                s.delete(0, s.length());
            }
        }
        return s.toString();
    }

    /**
     * Reads the raw resource as UTF-8 text through readInputStream, which also closes the stream.
     */
    public static String readRawResourceContents(Context context, int resId) {
        InputStream inStream = context.getResources().openRawResource(resId);
        return readInputStream(inStream);
    }

    public static String readInputStream(InputStream inStream) {
        Scanner scanner = new Scanner(inStream, "UTF-8");
        // "\A" only matches at the start of input, so the first token is the entire stream. An
        // empty stream has no token and gives "".
        scanner.useDelimiter("\\A");
        String s = scanner.hasNext() ? scanner.next() : "";
        // Closing the Scanner also closes the underlying stream, so callers must not reuse it.
        scanner.close();
        return s;
    }

    /**
     * Expects min <= max. If min > max, the result is always max; for example, clamp(5, 10, 0)
     * returns 0.
     */
    public static int clamp(int value, int min, int max) {
        value = Math.max(value, min);
        value = Math.min(value, max);
        return value;
    }

    /**
     * Uses the system display density, not the app's resources. Adding 0.5 before truncating
     * rounds non-negative values half-up: at density 2.0, 25 px gives 12.5 + 0.5, so 13 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) ((px / displayMetrics.density) + 0.5f);
        return dp;
    }

    /**
     * At density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) ((dp * displayMetrics.density) + 0.5f);
        return px;
    }

    /**
     * Returns a new start for the segment [start, start+length) relative to the container. The
     * segment is first shifted toward the overflowed side, but only by as much free room as the
     * opposite side has. For container 0..100, start 90 and length 30: end excess 20, room 90, so
     * start becomes 70.
     */
    public static int fitInContainer(int start, int length, int containerStart, int containerLength) {
        int end = start + length;
        int containerEnd = containerStart + containerLength;

        // Start overflow. For container 0..100, start -10 and length 30: excess 10, room 80, so
        // start becomes 0.
        if (start < containerStart) {
            int startExcess = Math.max(0, containerStart - start);
            int availableSpace = Math.max(0, containerEnd - end);
            int shift = Math.min(startExcess, availableSpace);
            start += shift;
        } else if (containerEnd < end) {
            int endExcess = Math.max(0, end - containerEnd);
            int availableSpace = Math.max(0, start - containerStart);
            int shift = Math.min(endExcess, availableSpace);
            start -= shift;
        }

        end = start + length;
        containerEnd = containerStart + containerLength;

        // Reached with overflow on both sides only when the segment is longer than the container.
        // Averaging the two corrections centres it. For container 0..100, start -10 and length
        // 120: the shift above has no room, the corrections are +10 and -10, and start stays -10,
        // leaving 10 overhanging on each side.
        int startCorrection = Math.max(0, containerStart - start);
        int endCorrection = Math.min(0, containerEnd - end);
        start += (startCorrection + endCorrection) / 2;

        return start;
    }

    /**
     * Returns true only if an ACTION_VIEW activity was started. A null URL, or no activity able to
     * handle it, is logged and returns false.
     */
    public static boolean openUrl(Context context, String url) {
        boolean ok = false;

        Uri uri = null;
        if (url != null) {
            uri = Uri.parse(url);
        } else {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(Utils.class, "Failed to open url. Url is invalid. url: " + url);
            }
        }

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(context, intent);
                ok = true;
            } catch (ActivityNotFoundException e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(Utils.class, "Failed to open url. Url is invalid. url: " + url, e);
                }
            }
        }

        return ok;
    }

    /**
     * Sends a GET with no decoder or callback, so the response is ignored. A null URL is skipped.
     */
    public static void reportUrl(String url) {
        if (url != null) {
            HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, url, null, null, null, 5000);
            SDK.getInstance().getRequestCenter().performRequest(request);
        }
    }

    /**
     * Each URL is sent as its own request; a null list does nothing, and null entries are skipped
     * by reportUrl.
     */
    public static void reportUrls(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                reportUrl(url);
            }
        }
    }

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. setFlags
     * replaces any flags the intent already had.
     */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * View.setBackground only exists from Jelly Bean (API 16), so older devices use the deprecated
     * setBackgroundDrawable; the annotations silence the matching lint warnings.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both return the fallback. Other
     * values, such as numbers, are returned as their text.
     */
    static String optString(JSONObject jsonObj, String name, String fallback) {
        return jsonObj.isNull(name) ? fallback : jsonObj.optString(name, fallback);
    }

    /**
     * An out-of-range index also counts as null here and returns the fallback.
     */
    static String optString(JSONArray jsonArray, int index, String fallback) {
        return jsonArray.isNull(index) ? fallback : jsonArray.optString(index, fallback);
    }

    /**
     * getBoolean accepts JSON booleans and the strings "true" or "false" ignoring case. Any other
     * value throws and is replaced by the fallback.
     */
    static Boolean optBoolean(JSONObject jsonObj, String name, Boolean fallback) {
        Boolean result = null;

        if (jsonObj.isNull(name)) {
            result = fallback;
        } else {
            try {
                result = jsonObj.getBoolean(name);
            } catch (JSONException e) {
                result = fallback;
            }
        }

        return result;
    }

    /**
     * getInt accepts numbers and numeric strings, truncating fractions, so 2.9 gives 2.
     * Non-numeric values fall back.
     */
    static Integer optInteger(JSONObject jsonObj, String name, Integer fallback) {
        Integer result = null;

        if (jsonObj.isNull(name)) {
            result = fallback;
        } else {
            try {
                result = jsonObj.getInt(name);
            } catch (JSONException e) {
                result = fallback;
            }
        }

        return result;
    }
}
