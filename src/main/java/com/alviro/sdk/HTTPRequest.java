/*
 * Describes one outgoing HTTP call: method, URL, optional headers and body, an optional response
 * decoder and a timeout. Values are set once in the constructor and only read back through
 * getters, with no setters. A ResponseDecoder turns the response status, headers and stream into
 * an Object, reporting failures through its nested checked Exception.
 */
package com.alviro.sdk;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

class HTTPRequest {
    public enum Method {
        GET,
        POST
    }

    /**
     * Implementations get the URL, status code, multi-valued headers and body stream, and may
     * return any Object the caller expects.
     */
    public interface ResponseDecoder {
        /**
         * @throws ResponseDecoder.Exception
         */
        Object decode(URL url, int statusCode, Map<String, List<String>> headers, InputStream contentStream) throws Exception;

        /**
         * Inside ResponseDecoder the simple name Exception resolves to this nested class, so
         * decode's throws clause declares this type rather than java.lang.Exception.
         */
        class Exception extends java.lang.Exception {
            private static final long serialVersionUID = 1L;

            public Exception() {
            }

            public Exception(String message) {
                super(message);
            }

            public Exception(Throwable throwable) {
                super(throwable);
            }

            public Exception(String message, Throwable throwable) {
                super(message, throwable);
            }
        }
    }

    private Method method;
    private String url;
    private Map<String, String> headers;
    private String body;
    private ResponseDecoder decoder;
    private int timeout;

    /**
     * @param method must be supplied
     * @param url must be supplied
     * @param headers may be {@code null}
     * @param body data for POST method, may be {@code null}
     * @param decoder may be {@code null}
     * @param timeout request timeout
     */
    public HTTPRequest(Method method, String url, Map<String, String> headers, String body, ResponseDecoder decoder, int timeout) {
        // Only method and url are checked; headers, body, decoder and timeout are stored as given,
        // so nulls and any timeout value pass through.
        Utils.assertTrue(method != null, "method cannot be null");
        Utils.assertTrue(url != null, "url cannot be null");

        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.decoder = decoder;
        this.timeout = timeout;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the map passed to the constructor, which may be null.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public ResponseDecoder getDecoder() {
        return decoder;
    }

    public int getTimeout() {
        return timeout;
    }
}
