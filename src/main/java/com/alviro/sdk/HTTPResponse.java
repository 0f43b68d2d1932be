package com.alviro.sdk;

import java.util.List;
import java.util.Map;

/**
 * Outcome of a completed HTTPTask: the status code, the header fields and whatever the request's
 * decoder made of the body. Headers and result are null when the reply could not be read.
 */
class HTTPResponse {
    private int code;
    private Map<String, List<String>> headers;
    private Object result;

    public HTTPResponse(int code, Map<String, List<String>> headers, Object result) {
        this.code = code;
        this.headers = headers;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public Object getResult() {
        return result;
    }
}
