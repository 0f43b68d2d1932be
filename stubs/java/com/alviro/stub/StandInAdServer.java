package com.alviro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * A site token names the site's inventory: one that starts with "text", "markup", "image" or
 * "mraid" gets that kind of ad (MRAID only where the request allows it), one that starts with
 * "empty" gets no ad; any other gets an image banner, or an MRAID ad for an interstitial
 * (banner_type rich_media).
 */
public class StandInAdServer {

    /**
     * One request as the server got it: form parameters for an ad request, none for a GET.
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
        Map<String, String> parameters = parseForm(readBody(exchange.getRequestBody()));
        requests.add(new Request(exchange.getRequestMethod(), path, parameters));
        try {
            if (path.startsWith("/site/")) {
                answerAdRequest(exchange, path.substring("/site/".length()), parameters);
            } else if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", png(path));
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
        if (token.startsWith("empty") || bannerType == null || !"json".equals(parameters.get("format"))) {
            ad = null;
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

    private JSONObject banner(String token, String kind, int width, int height) throws JSONException {
        JSONObject ad = new JSONObject();
        ad.put("click_url", url() + "click/" + token);
        ad.put("tracking", new JSONArray().put(url() + "track/impression/" + token));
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
        JSONObject ad = new JSONObject();
        ad.put("has_banner", true);
        ad.put("banner", banner);
        ad.put("click_url", url() + "click/" + token);
        ad.put("tracking", new JSONArray().put(url() + "track/impression/" + token));
        return ad;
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
     * A plain coloured PNG, /img/WxH.png at that size.
     */
    private static byte[] png(String path) throws IOException {
        int width = 32;
        int height = 32;
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.matches("\\d+x\\d+\\.png")) {
            String[] parts = name.substring(0, name.length() - 4).split("x");
            width = Math.max(1, Math.min(2048, Integer.parseInt(parts[0])));
            height = Math.max(1, Math.min(2048, Integer.parseInt(parts[1])));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E, 0x50, 0xA0));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
