/*
 * Holds the optional values sent with an ad request and turns them into form parameters by
 * reflection. convertToParametersMap walks every field declared on the runtime class, names each
 * one by its RequestInfo annotation and stores its toString form. Null fields and values whose
 * string is empty are left out, so callers only set what they know.
 */
package com.alviro.sdk;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds AD request's parameters.
 * Note that all passed strings or passed Strings representation is sent to server,
 * make sure to send strings!
 *
 * Make sure that all parameters are marked with an annotation.
 */
class AdRequestParameters {

    /**
     * Annotation names are the wire keys. Two fields sharing a name would overwrite each other in
     * the map, with the outcome depending on field order.
     */
    @RequestInfo(name = "ua")
    public String userAgent;

    @RequestInfo(name = "debug")
    public Boolean debug;

    @RequestInfo(name = "trace")
    public Boolean trace;

    @RequestInfo(name = "app")
    public Boolean app;

    @RequestInfo(name = "version")
    public String version;

    @RequestInfo(name = "requester")
    public String requester;

    @RequestInfo(name = "format")
    public String format;

    @RequestInfo(name = "banner_type")
    public String bannerType;

    @RequestInfo(name = "mraid")
    public Boolean mraid;

    @RequestInfo(name = "orientation")
    public String deviceOrientation;

    @RequestInfo(name = "device_width")
    public Integer deviceWidth;

    @RequestInfo(name = "device_height")
    public Integer deviceHeight;

    @RequestInfo(name = "device_lng")
    public String deviceLanguage;

    @RequestInfo(name = "lat")
    public String latitude;

    @RequestInfo(name = "lng")
    public String longitude;

    @RequestInfo(name = "app_name")
    public String appName;

    @RequestInfo(name = "app_version")
    public String appVersion;

    @RequestInfo(name = "ip")
    public String ip;

    @RequestInfo(name = "udid_md5")
    public String udidMd5;

    @RequestInfo(name = "udid_sha1")
    public String udidSha1;

    @RequestInfo(name = "android_advertising_id")
    public String advertisingId;

    @RequestInfo(name = "android_limit_ad_tracking")
    public Boolean limitAdTracking;

    @RequestInfo(name = "android_api")
    public Integer androidApi;

    public Map<String, String> convertToParametersMap() {
        Map<String, String> map = new HashMap<String, String>();

        // getDeclaredFields returns every declared field, including any static or private one. Any
        // field added to this class therefore needs a RequestInfo annotation, or conversion
        // throws.
        for (Field field : this.getClass().getDeclaredFields()) {
            String key = null;

            RequestInfo ri = field.getAnnotation(RequestInfo.class);
            if (ri == null) {
                throw new RuntimeException(
                        String.format("Field %s is missing RequestInfo annotation.",
                                field.getName()));
            } else {
                key = ri.name();
            }

            Object valueObject = null;
            try {
                // The fields are public, so get should not hit access checks. Both reflective
                // failures are rethrown unchecked with the field name.
                valueObject = field.get(this);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(String.format(
                        "Failed to get value of a field %s.", field.getName()), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(
                        String.format("Failed to access field %s.", field.getName()), e);
            }

            // For example, debug = true gives "debug" -> "true", deviceWidth = 720 gives
            // "device_width" -> "720", and latitude = "" is omitted.
            if (valueObject != null) {
                String value = valueObject.toString();
                if (value.length() != 0) {
                    map.put(key, valueObject.toString());
                }
            }
        }

        return map;
    }
}
