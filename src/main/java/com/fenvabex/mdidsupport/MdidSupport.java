/*
 * Obtains the device OAID through MdidSdkHelper and caches it in a static field that getOaid
 * returns. init starts the library with a listener that stores the identifier only when the
 * supplier is non-null and reports support. getOaid returns null until that callback has stored a
 * value.
 */
package com.fenvabex.mdidsupport;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSupport {

    private static String oaid;

    /**
     * 初始化oaid
     */
    public static void init(Context context) {
        int code = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void onSupport(IdSupplier idSupplier) {
                if (idSupplier != null && idSupplier.isSupported()) {
                    oaid = idSupplier.getOAID();
                    Log.d("WJUtilsAndroid", "Get mtit oaid success.");
                } else {
                    Log.w("WJUtilsAndroid", "This device is not support MiitId.");
                }
            }
        });

        // The code returned by InitSdk is only logged and does not show whether an OAID was
        // obtained.
        Log.d("WJUtilsAndroid", "Get mtit oaid callbck code = " + code );
    }

    /**
     * 获取oaid
     */
    public static String getOaid() {
        return oaid;
    }
}
