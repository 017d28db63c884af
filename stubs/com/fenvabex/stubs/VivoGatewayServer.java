/*
 * Stand-in for vivo's game gateway, which can't be had here. On 127.0.0.1 it answers
 * getOnlineVersion for the packages whose online version code it is given, to requests signed
 * with the app secret that it shares with the app.
 */
package com.fenvabex.stubs;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VivoGatewayServer extends JsonPostServer {

    public static final int CODE_OK = 0;
    public static final int CODE_SIGN_ERROR = 10001;
    public static final int CODE_NO_VERSION = 10002;

    private final String appSecret;

    private final Map<String, Long> versionCodes;

    /**
     * @param port         0 for any free port
     * @param appSecret    the secret that signs requests
     * @param versionCodes online version code by package name
     */
    public VivoGatewayServer(int port, String appSecret, Map<String, Long> versionCodes) throws IOException {
        super(port, "/gateway/developer/game/publish/v1/getOnlineVersion");
        this.appSecret = appSecret;
        this.versionCodes = versionCodes;
        start();
    }

    @Override
    JSONObject answer(JSONObject request) throws Exception {
        String sign = request.optString("sign", null);
        if (sign == null || !sign.equals(sign(request))) {
            return new JSONObject().put("code", CODE_SIGN_ERROR).put("msg", "sign error");
        }
        JSONObject bizParam = request.getJSONObject("bizParam");
        Long versionCode = versionCodes.get(bizParam.optString("packageName"));
        if (versionCode == null) {
            return new JSONObject().put("code", CODE_NO_VERSION).put("msg", "no online version");
        }
        JSONObject data = new JSONObject()
                .put("versionCode", String.valueOf(versionCode))
                .put("token", UUID.randomUUID().toString());
        return new JSONObject().put("code", CODE_OK).put("data", data);
    }

    /**
     * HMAC-SHA256 in hex of the sorted key=value pairs joined by '&', sign left out.
     */
    private String sign(JSONObject request) throws Exception {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if ("sign".equals(key) || request.isNull(key)) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(key).append('=').append(request.get(key));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
