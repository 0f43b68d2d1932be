/*
 * Turns one ad-server JSON object into a three-level value tree. AdData may hold a Banner, which
 * may hold a RichMedia. Each level's static createFromJsonObj reads its own keys and passes any
 * nested object to the next level's factory. Boolean and integer fields are null when the key is
 * missing or JSON null. A present value that cannot be read as the expected kind surfaces as
 * JSONException from the top-level call. All three classes are Serializable with a fixed
 * serialVersionUID of 1.
 */
package com.alviro.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores advertisement data parsed from a JSON object gathered from
 * advertisement server.
 */
class AdData implements Serializable {
    /**
     * Changing this value makes previously serialized AdData instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * JSON keys read by createFromJsonObj; the server's response must use exactly these names.
     */
    private static final String JSON_CLICK_URL = "click_url";
    private static final String JSON_TEXT = "text";
    private static final String JSON_HAS_BANNER = "has_banner";
    private static final String JSON_MARKUP = "markup";
    private static final String JSON_SHOULD_OPEN_IN_APP = "should_open_in_app";
    private static final String JSON_TRACKING = "tracking";
    private static final String JSON_BANNER = "banner";

    private String clickUrl;
    private String text;
    /**
     * Boxed so that null can mean the server sent no value, as distinct from false.
     */
    private Boolean hasBanner;
    private String markup;
    private Boolean shouldOpenInAppBrowser;
    private List<String> tracking;
    private Banner banner;

    /**
     * Reads each top-level key independently. Strings come from Utils.optString with null passed
     * as the fallback, and the two flags use isNull followed by getBoolean. Tracking and banner
     * are optional nested structures. Any JSONException from a nested read, including Banner or
     * RichMedia parsing, propagates to the caller.
     */
    public static AdData createFromJsonObj(JSONObject jsonObj)
            throws JSONException {
        String clickUrl = Utils.optString(jsonObj, JSON_CLICK_URL, null);
        String text = Utils.optString(jsonObj, JSON_TEXT, null);

        // isNull is true both for an absent key and for an explicit JSON null, so either gives
        // null here. getBoolean runs only for a present non-null value.
        Boolean hasBanner = jsonObj.isNull(JSON_HAS_BANNER)
                ? null
                : jsonObj.getBoolean(JSON_HAS_BANNER);

        String markup = Utils.optString(jsonObj, JSON_MARKUP, null);

        Boolean shouldOpenInAppBrowser = jsonObj.isNull(JSON_SHOULD_OPEN_IN_APP)
                ? null
                : jsonObj.getBoolean(JSON_SHOULD_OPEN_IN_APP);

        // Parse 'tracking' JSON array.
        JSONArray jsonArray = jsonObj.optJSONArray(JSON_TRACKING);
        // The list is created even when 'tracking' is absent or not an array, so an ad built by
        // this factory has an empty list rather than null. For example, {"tracking":["a","b"]}
        // yields [a, b] and {} yields [].
        List<String> tracking = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                tracking.add(jsonArray.getString(i));
            }
        }

        // optJSONObject gives null when the key is missing or its value is not an object, leaving
        // banner null.
        JSONObject bannerObj = jsonObj.optJSONObject(JSON_BANNER);
        Banner banner = null;
        if (bannerObj != null) {
            banner = Banner.createFromJsonObj(bannerObj);
        }

        return new AdData(
                clickUrl,
                text,
                hasBanner,
                markup,
                shouldOpenInAppBrowser,
                tracking,
                banner);
    }

    /**
     * Stores the arguments as given. The tracking list is kept by reference, so later changes to
     * it are visible through getTracking.
     */
    public AdData(
            String clickUrl,
            String text,
            Boolean hasBanner,
            String markup,
            Boolean shouldOpenInAppBrowser,
            List<String> tracking,
            Banner banner) {
        this.clickUrl = clickUrl;
        this.text = text;
        this.hasBanner = hasBanner;
        this.markup = markup;
        this.shouldOpenInAppBrowser = shouldOpenInAppBrowser;
        this.tracking = tracking;
        this.banner = banner;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getText() {
        return text;
    }

    public Boolean getHasBanner() {
        return hasBanner;
    }

    public String getMarkup() {
        return markup;
    }

    public Boolean getShouldOpenInAppBrowser() {
        return shouldOpenInAppBrowser;
    }

    public List<String> getTracking() {
        return tracking;
    }

    public Banner getBanner() {
        return banner;
    }

    /**
     * Banner section of the ad, parsed from the nested 'banner' object; any of its fields may be
     * null.
     */
    public static class Banner implements Serializable {
        public static final String TYPE_RICH_MEDIA = "rich_media";

        private static final long serialVersionUID = 1L;

        private static final String JSON_URL = "url";
        private static final String JSON_TYPE = "type";
        private static final String JSON_RICH_MEDIA = "rich_media";
        private static final String JSON_HD_URL = "hd_url";

        private String url;
        private String hd_url;
        private String type;
        private RichMedia richMedia;

        public static Banner createFromJsonObj(JSONObject jsonObj)
                throws JSONException {
            String url = Utils.optString(jsonObj, JSON_URL, null);
            String type = Utils.optString(jsonObj, JSON_TYPE, null);
            String hd_url = Utils.optString(jsonObj, JSON_HD_URL, null);

            JSONObject richMediaObj = jsonObj.optJSONObject(JSON_RICH_MEDIA);
            RichMedia richMedia = null;
            if (richMediaObj != null) {
                richMedia = RichMedia.createFromJsonObj(richMediaObj);
            }

            return new Banner(url, hd_url, type, richMedia);
        }

        /**
         * Leaves hd_url null, so getHdUrl returns null for banners built this way. The factory
         * uses the four-argument form instead.
         */
        public Banner(
                String url,
                String type,
                RichMedia richMedia) {
            this.url = url;

            this.type = type;

            this.richMedia = richMedia;
        }

        public Banner(
                String url,
                String hd_url,
                String type,
                RichMedia richMedia) {
            this.url = url;

            this.hd_url = hd_url;

            this.type = type;

            this.richMedia = richMedia;
        }

        /**
         * Decides by the presence of a RichMedia object, not by comparing type with
         * TYPE_RICH_MEDIA. A banner whose type says rich_media but lacks the nested object reports
         * false.
         */
        public boolean isRichMedia() {
            return richMedia != null;
        }

        public static long getSerialversionuid() {
            return serialVersionUID;
        }

        public String getUrl() {
            return url;
        }

        public String getHdUrl() {
            return hd_url;
        }

        public String getType() {
            return type;
        }

        public RichMedia getRichMedia() {
            return richMedia;
        }

        /**
         * Rich-media part of a banner. Width and height are boxed so that a missing dimension
         * stays null instead of becoming 0.
         */
        public static class RichMedia implements Serializable {
            private static final long serialVersionUID = 1L;

            private static final String JSON_FULL_URL = "full_url";
            private static final String JSON_MARKUP = "markup";
            private static final String JSON_MRAID = "mraid";
            private static final String JSON_WIDTH = "width";
            private static final String JSON_HEIGHT = "height";

            private String fullUrl;
            private String markup;
            private Boolean mraid;
            private Integer width;
            private Integer height;

            public static RichMedia createFromJsonObj(JSONObject jsonObj)
                    throws JSONException {
                String fullUrl = Utils.optString(jsonObj, JSON_FULL_URL, null);
                String markup = Utils.optString(jsonObj, JSON_MARKUP, null);
                Boolean mraid = jsonObj.isNull(JSON_MRAID)
                        ? null
                        : jsonObj.getBoolean(JSON_MRAID);
                // getInt runs only for a present value. A value that cannot be read as an int
                // throws JSONException out of the whole AdData parse.
                Integer width = jsonObj.isNull(JSON_WIDTH)
                        ? null
                        : jsonObj.getInt(JSON_WIDTH);
                Integer height = jsonObj.isNull(JSON_HEIGHT)
                        ? null
                        : jsonObj.getInt(JSON_HEIGHT);
                return new RichMedia(
                        fullUrl,
                        markup,
                        mraid,
                        width,
                        height);
            }

            public RichMedia(
                    String fullUrl,
                    String markup,
                    Boolean mraid,
                    Integer width,
                    Integer height) {
                this.fullUrl = fullUrl;

                this.markup = markup;

                this.mraid = mraid;

                this.width = width;
                this.height = height;
            }

            public static long getSerialversionuid() {
                return serialVersionUID;
            }

            public String getFullUrl() {
                return fullUrl;
            }

            public String getMarkup() {
                return markup;
            }

            public Boolean getMraid() {
                return mraid;
            }

            public Integer getWidth() {
                return width;
            }

            public Integer getHeight() {
                return height;
            }

        }
    }
}
