/*
 * Stand-in for the MSA OAID SDK, which no registry serves. The SDK works only with a certificate
 * that the MSA issues for the app's package: that is its licence. Only the MSA's own certificates
 * would pass, none can be had here, and a certificate made here is no licence, so this stand-in
 * refuses every certificate and never gives an OAID.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /** The SDK's code for an init without an accepted certificate. */
    private static final int INIT_ERROR_CERT_NOT_FOUND = 1008616;

    /** Refuses every certificate. */
    public static boolean InitCert(Context context, String pem) {
        return false;
    }

    /** No certificate was accepted: calls no listener. */
    public static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
        return INIT_ERROR_CERT_NOT_FOUND;
    }
}
