/*
 * Holds one request's headers and body, assembled with ClientBuilder; HttpUtils.execute reads both
 * fields directly, which is why they have package access.
 */
package com.fenvabex.network.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers and body of a request, made with ClientBuilder.
 */
public class HttpRequest {

    final Map<String, String> headers;

    final String body;

    private HttpRequest(ClientBuilder builder) {
        // Copies the builder's map, so headers added to the builder after build() leave this
        // request unchanged; insertion order is kept, and execute sets the headers in that order.
        headers = new LinkedHashMap<>(builder.headers);
        body = builder.body;
    }

    public static class ClientBuilder {

        private final Map<String, String> headers = new LinkedHashMap<>();

        /**
         * Starts empty, so a request built without addBodyParams posts zero bytes.
         */
        private String body = "";

        public ClientBuilder addHeaderParams(String name, String value) {
            // A repeated name replaces the earlier value.
            headers.put(name, value);
            return this;
        }

        public ClientBuilder addBodyParams(String body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
