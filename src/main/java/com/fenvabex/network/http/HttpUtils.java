/*
 * Posts a request on a new thread through HttpURLConnection and hands the answer or the error to a
 * StringCallback on the main thread. post starts the thread. execute writes the headers and the
 * UTF-8 body, checks the status and reads the whole response as UTF-8. Before connecting, resolve
 * swaps the URL's scheme, host and port for the fenvabex.network.host system property when that
 * property is set. The single instance keeps no state between requests.
 */
package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends requests off the main thread and answers on it.
 */
public class HttpUtils {

    /**
     * When set (for example http://127.0.0.1:8123), every request goes to this scheme, host and
     * port with the URL's own path and query.
     */
    public static final String HOST_PROPERTY = "fenvabex.network.host";

    private static final HttpUtils INSTANCE = new HttpUtils();

    private HttpUtils() {
    }

    public static HttpUtils getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs the request's body with its headers. A response with a 2xx status goes to onSuccess,
     * anything else, or a failed connection, to onFailure.
     */
    public void post(String tag, String url, HttpRequest request, StringCallback callback) {
        new Thread(() -> {
            // A handler on the main looper, so both callbacks run there whichever thread finishes
            // the request.
            Handler main = new Handler(Looper.getMainLooper());
            try {
                String response = execute(url, request);
                main.post(() -> callback.onSuccess(response));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e));
            }
        }, "http-" + tag).start();
    }

    private String execute(String url, HttpRequest request) throws IOException {
        // Resolved before opening, so the host property is read again on every request.
        HttpURLConnection connection = (HttpURLConnection) resolve(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For example, 204 passes, while 404 throws with the status and the original URL in
            // its message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The response is decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every throw after the connection is opened.
            connection.disconnect();
        }
    }

    private static URL resolve(String url) throws IOException {
        URL target = new URL(url);
        String host = System.getProperty(HOST_PROPERTY);
        // An unset or empty property leaves the URL untouched.
        if (host == null || host.isEmpty()) {
            return target;
        }
        // getFile gives the path plus the query, so with the host set to the local server a URL
        // keeps its own path and query; the fragment is dropped, and a host value ending in a
        // slash would double the path's leading slash.
        return new URL(host + target.getFile());
    }
}
