package com.alviro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server, which is not rebuilt here: a small HTTP server on 127.0.0.1 that
 * answers the SDK's ad requests (POST /site/{token}) from the request's own parameters with an ad
 * in the form the SDK's decoders read, or 204 where it has no ad. It also serves the images, pages
 * and tracking URLs its ads name, and keeps every request it got so that a run can show what the
 * SDK sent.
 *
 * Native requests (banner_type native-<schema>) get a native ad built for the schema, and video
 * requests (format xml, banner_type video_pre_roll or video_post_roll) an InLine VAST ad.
 *
 * A site token names the site's inventory: one that starts with "text", "markup", "image" or
 * "mraid" gets that kind of ad (MRAID only where the request allows it), one that starts with
 * "empty" gets no ad; any other gets an image banner, or an MRAID ad for an interstitial
 * (banner_type rich_media).
 */
public class StandInAdServer {

    /**
     * One request as the server got it: its path with any query, and the form parameters of an ad
     * request (none for a GET).
     */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> parameters;

        Request(String method, String path, Map<String, String> parameters) {
            this.method = method;
            this.path = path;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return method + " " + path + (parameters.isEmpty() ? "" : " " + parameters);
        }
    }

    private static final String[] SIZE_NAMES = {"mma", "medium_rectangle", "leaderboard", "portrait", "landscape", "xx_large"};

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public StandInAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL the SDK's AD_SERVER_URL is set to, ending in '/'.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /**
     * The requests whose path starts with the prefix, e.g. "/site/" or "/track/".
     */
    public List<Request> requests(String pathPrefix) {
        List<Request> result = new ArrayList<Request>();
        for (Request request : requests()) {
            if (request.path.startsWith(pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> parameters = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(new Request(exchange.getRequestMethod(), query == null ? path : path + "?" + query, parameters));
        try {
            if (path.startsWith("/site/")) {
                answerAdRequest(exchange, path.substring("/site/".length()), parameters);
            } else if (path.startsWith("/img/")) {
                byte[] png = png(path);
                send(exchange, png != null ? 200 : 404, png != null ? "image/png" : null, png);
            } else if (path.startsWith("/media/")) {
                send(exchange, 200, "video/mp4", new byte[1024]);
            } else if (path.startsWith("/creative/")) {
                send(exchange, 200, "text/html", creativePage().getBytes(StandardCharsets.UTF_8));
            } else {
                // Tracking, click and landing URLs: recorded above, answered empty.
                send(exchange, 200, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerAdRequest(HttpExchange exchange, String token, Map<String, String> parameters) throws IOException, JSONException {
        String bannerType = parameters.get("banner_type");
        JSONObject ad = null;
        if (token.startsWith("empty") || bannerType == null) {
            ad = null;
        } else if ("xml".equals(parameters.get("format")) && bannerType.startsWith("video_")) {
            send(exchange, 200, "application/xml", vast(token, bannerType).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (!"json".equals(parameters.get("format"))) {
            ad = null;
        } else if (bannerType.startsWith("native-")) {
            ad = nativeAd(token, bannerType.substring("native-".length()));
        } else if (bannerType.equals("rich_media") || isBannerSize(bannerType)) {
            boolean interstitial = bannerType.equals("rich_media");
            int[] size = interstitial ? new int[]{320, 480} : sizeOf(bannerType);
            String kind = kindOf(token, interstitial ? "mraid" : "image");
            if (kind.equals("mraid") && "false".equals(parameters.get("mraid"))) {
                kind = "image";
            }
            ad = kind.equals("mraid") ? mraidAd(token, size) : banner(token, kind, size[0], size[1]);
        }
        if (ad == null) {
            send(exchange, 204, null, null);
        } else {
            send(exchange, 200, "application/json", ad.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String kindOf(String token, String fallback) {
        for (String kind : new String[]{"text", "markup", "image", "mraid"}) {
            if (token.startsWith(kind)) {
                return kind;
            }
        }
        return fallback;
    }

    /**
     * What every ad carries: its click URL and its impression tracking URL.
     */
    private JSONObject ad(String token) throws JSONException {
        JSONObject ad = new JSONObject();
        ad.put("click_url", url() + "click/" + token);
        ad.put("tracking", new JSONArray().put(url() + "track/impression/" + token));
        return ad;
    }

    private JSONObject banner(String token, String kind, int width, int height) throws JSONException {
        JSONObject ad = ad(token);
        if (kind.equals("text")) {
            ad.put("has_banner", false);
            ad.put("text", "Text ad for " + token);
        } else if (kind.equals("markup")) {
            ad.put("has_banner", false);
            ad.put("markup", "<a href=\"" + url() + "click/" + token + "\">Markup ad for " + token + "</a>");
        } else {
            JSONObject banner = new JSONObject();
            banner.put("type", "image");
            banner.put("url", url() + "img/" + width + "x" + height + ".png");
            banner.put("hd_url", url() + "img/" + (2 * width) + "x" + (2 * height) + ".png");
            ad.put("has_banner", true);
            ad.put("banner", banner);
        }
        return ad;
    }

    private JSONObject mraidAd(String token, int[] size) throws JSONException {
        JSONObject richMedia = new JSONObject();
        richMedia.put("mraid", true);
        richMedia.put("full_url", url() + "creative/" + token + ".html");
        richMedia.put("width", size[0]);
        richMedia.put("height", size[1]);
        JSONObject banner = new JSONObject();
        banner.put("type", "rich_media");
        banner.put("rich_media", richMedia);
        JSONObject ad = ad(token);
        ad.put("has_banner", true);
        ad.put("banner", banner);
        return ad;
    }

    /**
     * A native ad for the schema: a title, an icon and a call to action with its own target URL;
     * for video_int a VAST video and an image. A "broken" site's ad lacks a required asset, a
     * "badimage" site's image can't be fetched, and a "badurl" site's video_int image is no URL.
     */
    private JSONObject nativeAd(String token, String schemaName) throws JSONException {
        JSONArray schema = new JSONArray();
        JSONObject creative = new JSONObject();
        String image = url() + "img/" + (token.startsWith("badimage") ? "missing.png" : "64x64.png");
        if (schemaName.equals("video_int")) {
            schema.put(asset("video", "video")).put(asset("image", token.startsWith("badurl") ? "text" : "image"));
            image = token.startsWith("badurl") ? "image.png" : image;
            creative.put("video", vast(token, "native"));
            creative.put("image", image);
        } else {
            schema.put(asset("title", "text")).put(asset("icon", "image"));
            schema.put(asset("cta", "text").put("custom_click_target", true).put("target_url_field_name", "cta_url"));
            schema.put(asset("cta_url", "target_url"));
            schema.put(asset("rating", "number").put("optional", true));
            creative.put("title", "Native ad for " + token);
            creative.put("icon", image);
            creative.put("cta", "Install");
            creative.put("cta_url", url() + "click/cta/" + token);
        }
        if (token.startsWith("broken")) {
            creative.remove(schemaName.equals("video_int") ? "video" : "title");
        }
        JSONObject ad = ad(token);
        ad.put("creative_schema", schema);
        ad.put("creative", creative);
        return ad;
    }

    private static JSONObject asset(String name, String type) throws JSONException {
        return new JSONObject().put("name", name).put("asset_type", type);
    }

    private static final String[] VAST_EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "pause", "resume", "mute", "unmute", "skip", "fullscreen", "exitFullscreen"};

    /**
     * An InLine VAST ad, 20 s long, with an mp4 file the server serves. A "skip" site's ad can be
     * skipped after 5 s; an "unplayable" site's ad has only a file type the SDK can't play.
     */
    private String vast(String token, String slot) {
        String track = url() + "track/" + token + "/" + slot + "/";
        StringBuilder xml = new StringBuilder("<VAST version=\"3.0\">");
        xml.append("<Error><![CDATA[").append(track).append("error?code=%5BERRORCODE%5D]]></Error>");
        xml.append("<Ad id=\"").append(slot).append("\"><InLine>");
        xml.append("<AdSystem>StandIn</AdSystem><AdTitle>Video ad for ").append(token).append("</AdTitle>");
        xml.append("<Impression><![CDATA[").append(track).append("impression]]></Impression>");
        xml.append("<Error><![CDATA[").append(track).append("error?code=%5BERRORCODE%5D]]></Error>");
        xml.append("<Creatives><Creative><Linear").append(token.startsWith("skip") ? " skipoffset=\"00:00:05\"" : "").append(">");
        xml.append("<Duration>00:00:20</Duration><TrackingEvents>");
        for (String event : VAST_EVENTS) {
            xml.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(track).append(event).append("]]></Tracking>");
        }
        xml.append("</TrackingEvents><VideoClicks><ClickThrough><![CDATA[").append(url()).append("landing/").append(slot).append("]]></ClickThrough>");
        xml.append("<ClickTracking><![CDATA[").append(track).append("click]]></ClickTracking></VideoClicks>");
        xml.append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"").append(token.startsWith("unplayable") ? "video/webm" : "video/mp4");
        xml.append("\" width=\"640\" height=\"360\"><![CDATA[").append(url()).append("media/").append(slot).append(".mp4]]></MediaFile></MediaFiles>");
        xml.append("</Linear></Creative></Creatives></InLine></Ad></VAST>");
        return xml.toString();
    }

    /**
     * An MRAID creative: it loads mraid.js, and once ready offers a click-through and a close.
     */
    private String creativePage() {
        return "<html><head><script src=\"mraid.js\"></script></head><body>"
                + "<a href=\"" + url() + "landing\">MRAID ad</a>"
                + "<button onclick=\"mraid.close()\">Close</button>"
                + "</body></html>";
    }

    private static boolean isBannerSize(String bannerType) {
        for (String name : SIZE_NAMES) {
            if (name.equals(bannerType)) {
                return true;
            }
        }
        return bannerType.matches("\\d+x\\d+");
    }

    private static int[] sizeOf(String bannerType) {
        if (bannerType.matches("\\d+x\\d+")) {
            String[] parts = bannerType.split("x");
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        }
        return new int[]{320, 50};
    }

    /**
     * A plain coloured PNG, /img/WxH.png at that size; null for any other name.
     */
    private static byte[] png(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.matches("\\d+x\\d+\\.png")) {
            return null;
        }
        String[] parts = name.substring(0, name.length() - 4).split("x");
        int width = Math.max(1, Math.min(2048, Integer.parseInt(parts[0])));
        int height = Math.max(1, Math.min(2048, Integer.parseInt(parts[1])));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E, 0x50, 0xA0));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
