/*
 * Stand-in for the OAID cert API, the MSA SDK's licence server, which can't be had here. Like every
 * licence server's stand-in it always refuses: it holds no certificates and answers HTTP 404 to
 * every request, on 127.0.0.1.
 */
package com.fenvabex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CertApiServer {

    private final HttpServer server;

    /**
     * @param port 0 for any free port
     */
    public CertApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    /** The value for the fenvabex.network.host setting. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
