/*
 * Base of VivoGatewayServer, the JSON stand-in in stubs/: one POST path on 127.0.0.1, answered in JSON.
 */
package com.fenvabex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class JsonPostServer {

    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    JsonPostServer(int port, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, this::handle);
    }

    /** Called by each subclass once its own fields are set. */
    final void start() {
        server.start();
    }

    /** The value for the fenvabex.network.host setting. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The answer to a request's JSON body, or null for HTTP 404.
     */
    abstract JSONObject answer(JSONObject request) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = "POST".equals(exchange.getRequestMethod()) ? answer(new JSONObject(body)) : null;
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
