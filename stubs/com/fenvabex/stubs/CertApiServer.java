/*
 * Stand-in for the OAID cert API's server, which can't be had here. It serves the certificates
 * that it is given, by bundle id, on 127.0.0.1. oaid-cert.pem beside it is one such certificate.
 */
package com.fenvabex.stubs;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class CertApiServer extends JsonPostServer {

    private final Map<String, String> certificates;

    /**
     * @param port         0 for any free port
     * @param certificates PEM text by bundle id
     */
    public CertApiServer(int port, Map<String, String> certificates) throws IOException {
        super(port, "/cert-api/oaid-cert");
        this.certificates = certificates;
        start();
    }

    @Override
    JSONObject answer(JSONObject request) throws Exception {
        String pem = certificates.get(request.optString("bundleId"));
        if (pem == null) {
            return null;
        }
        return new JSONObject().put("data", new JSONObject().put("certContent", pem));
    }
}
