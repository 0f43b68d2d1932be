/*
 * Identifies an ad slot size by a request name and pixel dimensions. Six public presets form
 * SIZES, two package-only sizes use -1 for both dimensions, and custom sizes take the name "WxH".
 * findAdSizeByRequestName maps a name back to a size, trying the presets first and then the "WxH"
 * form. Equality and hashing use the request name alone, not the dimensions.
 */
package com.alviro.sdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The collection of all supported sizes.
 */
public class AdSize {
    // AdSize 300x50.
    public static final AdSize MMA = new AdSize("mma", 300, 50);

    // AdSize 300x250.
    public static final AdSize MEDIUM_RECTANGLE = new AdSize("medium_rectangle", 300, 250);

    // AdSize 728x90.
    public static final AdSize LEADERBOARD = new AdSize("leaderboard", 728, 90);

    // AdSize 766x66.
    public static final AdSize PORTRAIT = new AdSize("portrait", 766, 66);

    // AdSize 1024x66.
    public static final AdSize LANDSCAPE = new AdSize("landscape", 1024, 66);

    // AdSize 320x50.
    public static final AdSize XX_LARGE = new AdSize("xx_large", 320, 50);

    /**
     * Not listed in SIZES, so a lookup of its name returns null rather than this instance.
     */
    static final AdSize INTERSTITIAL = new AdSize("rich_media", -1, -1);

    static final AdSize NATIVE = new AdSize("native", -1, -1);

    public static final AdSize[] SIZES = new AdSize[] {
        MMA,
        MEDIUM_RECTANGLE,
        LEADERBOARD,
        PORTRAIT,
        LANDSCAPE,
        XX_LARGE
    };

    /**
     * Two to four digits on each side, anchored at both ends; "5x5" and "12345x50" do not match.
     */
    private static final Pattern REQUEST_NAME_PATTERN =
            Pattern.compile("\\A(\\d{2,4})x(\\d{2,4})\\z");

    private String requestName;
    private int width;
    private int height;

    /**
     * Specific creation for internal AdSize.
     **/
    AdSize(String requestName, int width, int height) {
        Utils.assertTrue(requestName != null, "size name must not be null");
        this.requestName = requestName;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates AdSize, {@code width} and {@code height} must be greater than zero.
     */
    public AdSize(int width, int height) {
        Utils.assertTrue(width > 0, "width must be > 0");
        Utils.assertTrue(height > 0, "height must be > 0");

        this.requestName = width + "x" + height;
        this.width = width;
        this.height = height;
    }

    String getRequestName() {
        return requestName;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    static String[] getPossibleRequestNames() {
        String[] requestNames = new String[SIZES.length];
        for (int i = 0; i < requestNames.length; ++i) {
            requestNames[i] = SIZES[i].requestName;
        }
        return requestNames;
    }

    /**
     * requestName must not be null, since equals is called on it. For example, "mma" returns the
     * MMA preset. "320x50" matches no preset name and becomes new AdSize(320, 50), which is not
     * equal to XX_LARGE despite equal dimensions. "native" returns null.
     */
    static AdSize findAdSizeByRequestName(String requestName) {
        AdSize adSize = null;
        for (AdSize s : SIZES) {
            if (requestName.equals(s.requestName)) {
                adSize = s;
                break;
            }
        }

        if (adSize == null) {
            Matcher matcher = REQUEST_NAME_PATTERN.matcher(requestName);
            int width = -1;
            int height = -1;
            if (matcher.matches()) {
                width = Integer.parseInt(matcher.group(1));
                height = Integer.parseInt(matcher.group(2));
            }
            if (width != -1 && height != -1) {
                adSize = new AdSize(width, height);
            } else {
                adSize = null;
            }
        }
        return adSize;
    }

    @Override
    public String toString() {
        return requestName;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AdSize) {
            AdSize adSize = (AdSize) o;
            // Because only names are compared, new AdSize(300, 50) equals no preset, since its
            // name is "300x50". Two custom instances with the same dimensions are equal.
            return adSize.requestName.equals(requestName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the request name.
        return requestName.hashCode();
    }
}
