/*
 * Asks a remote version gateway whether a newer build of this app is published and, if so, opens
 * the game-center app through a deep link. The constructor builds one HTTP request. Its JSON body
 * holds account, timestamp, method and a bizParam map of package, OS release and device model,
 * signed with HMAC-SHA256 over a sorted key=value string using the secret read from manifest
 * meta-data. checkVersion posts that stored request. On a zero response code, it checks the
 * installed game center and then compares the online version code with the installed one before
 * starting the deep-link intent.
 */
package com.fenvabex.libvivoupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需要在AndroidManifest配置
 * <meta-data name="VIVO_UPDATE_APP_SECRET" value=""/>来设置用于请求签名的secret
 */
public class VIVOUpdateManager {
    private static VIVOUpdateManager instance;

    /**
     * This field is static, so constructing another instance replaces the context that every
     * instance's callback and updateApp use.
     */
    private static Context mContext;

    /**
     * Stays null when building the body throws JSONException, and checkVersion then logs and
     * returns without posting.
     */
    private HttpRequest request;

    public VIVOUpdateManager(Context context) {
        mContext = context;
        try {
            request = new HttpRequest.ClientBuilder()
                    .addHeaderParams("content-type", "application/json")
                    .addBodyParams(getRequestBody())
                    .build();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once, from the constructor, so the timestamp and sign are fixed at construction and
     * reused by every later checkVersion call.
     */
    private String getRequestBody() throws JSONException {
        Map<String, Object> params = new HashMap<>();
        params.put("account", "libiigame");
        params.put("timestamp", System.currentTimeMillis());
        params.put("method", "getOnlineVersion");
        params.put("bizParam", getBizParam());
        String appSecret = MetaDataUtils.getStringValue("VIVO_UPDATE_APP_SECRET");
        String paramsStr = getUrlParamsFromMap(params);
        // HmacSHA256 returns null when hashing throws, and that null is then stored as the sign.
        String sign = HmacSHA256(paramsStr, appSecret);

        params.put("sign", sign);

        JSONObject json = new JSONObject(params);

        return json.toString();
    }

    private Map<String, String> getBizParam() {
        Map<String, String> params = new HashMap<>();
        params.put("packageName", AppInfoUtils.getPackageName());
        params.put("androidVersion", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        return params;
    }

    /**
     * Builds the string that gets signed. Keys are taken in natural String order, the sign key and
     * null values are skipped, and each pair is written as key=value joined by &, with bizParam
     * rendered as JSON. For example:
     * account=libiigame&bizParam={...}&method=getOnlineVersion&timestamp=<millis>.
     */
    private String getUrlParamsFromMap(Map<String, Object> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        StringBuilder stringBuilder = new StringBuilder();
        for (String key : keys) {
            //过滤sign
            if ("sign".equals(key)) {
                continue;
            }
            Object valueObject = params.get(key);
            //value为NULL
            if (valueObject == null) {
                continue;
            }

            //key=value 拼接
            stringBuilder.append(key).append("=");
            if ("bizParam".equals(key)) {
                try {
                    // The cast holds because getBizParam builds a HashMap.
                    stringBuilder.append(new JSONObject((HashMap) valueObject).toString());
                    stringBuilder.append("&");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                stringBuilder.append(valueObject).append("&");
            }
        }
        //去除最后一个拼接符&
        if (stringBuilder.length() > 0) {
            // Removes the trailing & left by the last pair. An empty builder is left as it is.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Keys the MAC with the UTF-8 bytes of key, hashes the UTF-8 bytes of data, and hex-encodes
     * the 32-byte result as 64 lowercase characters. Any exception is logged and null is returned.
     */
    private String HmacSHA256(final String data, final String key) {
        try {
            byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
            SecretKey secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] text = data.getBytes(Charset.forName("UTF-8"));
            return byteArr2HexStr(mac.doFinal(text));
        } catch (Exception e) {
            LogUtils.E("HmacSHA256 exception，data={}" + e.toString());
        }
        return null;
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    private static String byteArr2HexStr(byte[] arr) {
        int iLen = arr.length;
        StringBuilder sb = new StringBuilder(iLen * 2);
        for (byte b : arr) {
            // Widening keeps the sign, so adding 256 maps -128..-1 to 128..255. For example, byte
            // -1 becomes 255 and is written "ff", and byte 10 becomes "a", padded to "0a" so each
            // byte yields two digits.
            int intTmp = b;
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    /**
     * 请求更新数据
     */
    public void checkVersion() {
        if (request == null) {
            LogUtils.D("request empty please checked.");
            return;
        }

        // Posts the request built in the constructor. The body is not rebuilt here.
        HttpUtils.getInstance().post("vivo_check_version", CHECK_VERSION_URL, request, new StringCallback(){

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    // A code of 0 means success. Any other code is only logged.
                    if(code==0){
                        JSONObject data = json.getJSONObject("data");
                        // versionCode arrives as a string and is parsed to a long so it can be
                        // compared with the installed version code.
                        long onlineVersionCode = Long.parseLong(data.getString("versionCode"));//版本号
                        long versionCode = AppInfoUtils.getVersionCode();
                        String downloadToken = data.getString("token");
                        // An update is attempted only when the game-center package is installed at
                        // MIN_GAME_CENTER_VERSION_CODE or above. The app-version comparison itself
                        // happens in updateApp.
                        if(checkGameCenterInstalled(mContext)){
                            //vivo游戏中心已安装，更新
                            updateApp(onlineVersionCode, versionCode, downloadToken);
                        }else{
                            LogUtils.D("game center not install or version code is lower.");
                        }
                    }else{
                        LogUtils.D("check version failed:"+code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogUtils.W("vivo check version failed:"+t.toString());
            }
        });
    }

    private void updateApp(long onlineVersionCode, long versionCode, String downloadToken) {
        // Proceeds only for a strictly newer online build. For example, online 12 against
        // installed 11 opens the link, while equal codes do nothing.
        if (onlineVersionCode > versionCode && downloadToken != null) {
            try {
                String cpPkg = AppInfoUtils.getPackageName();
                // The deep link carries update=1, this app's package name in the pkgName, t_from
                // and cpPkgName parameters, and the token from the gateway response.
                Uri uri = new Uri.Builder()
                        .scheme("vivogame")
                        .authority("game.vivo.com")
                        .appendPath("openjump")
                        .appendQueryParameter("j_type", "1")
                        .appendQueryParameter("action", "1")
                        .appendQueryParameter("update", "1")
                        .appendQueryParameter("pkgName", cpPkg)
                        .appendQueryParameter("t_from", cpPkg)
                        .appendQueryParameter("spPkgName", "gamecp.vivo.com.cn")
                        .appendQueryParameter("cpPkgName", cpPkg)
                        .appendQueryParameter("downloadToken", downloadToken)//根据网关接口请求返回
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
                // A failed start, such as no app handling the URI, is caught below.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * NameNotFoundException leaves gamePackage null, which yields false. An installed copy below
     * MIN_GAME_CENTER_VERSION_CODE, for example 3629, also yields false after both codes are
     * logged.
     */
    private boolean checkGameCenterInstalled(Context context) {
        PackageInfo gamePackage = null;
        try {
            gamePackage = context.getPackageManager().getPackageInfo("com.vivo.game", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null == gamePackage) {
            return false;
        }
        if (gamePackage.versionCode >= MIN_GAME_CENTER_VERSION_CODE) {
            return  true;
        }else {
            LogUtils.D("current game center versionCode :" + gamePackage.versionCode
                    +
                    "min versionCode:" + MIN_GAME_CENTER_VERSION_CODE);
            return  false;
        }
    }

    private static final int MIN_GAME_CENTER_VERSION_CODE = 3630;

    private static final String CHECK_VERSION_URL = "https://gamegateway.vivo.com.cn/gateway/developer/game/publish/v1/getOnlineVersion";

}
