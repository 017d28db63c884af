package com.fenvabex.libpromo;

import android.content.Context;

/**
 * Entry of the promo part: keeps the context that messages are sent from.
 */
public final class PromoteSDK {

    private static Context context;

    private static boolean debug;

    private PromoteSDK() {
    }

    /**
     * @param context its application context is kept
     * @param debug   whether the receiver logs what it gets
     */
    public static void init(Context context, boolean debug) {
        PromoteSDK.context = context.getApplicationContext();
        PromoteSDK.debug = debug;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isDebug() {
        return debug;
    }
}
