/*
 * Stand-in for the MSA OAID SDK, which no registry serves. It stands for a device that supports
 * OAID: the id is a random UUID made once per process.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class MdidSdkHelper {

    /** The SDK's code for an init that went through. */
    private static final int INIT_RESULT_OK = 1008610;

    private static final String DEVICE_OAID = UUID.randomUUID().toString();

    /**
     * True only for an X.509 certificate, valid today, whose subject CN is the app's package name.
     */
    public static boolean InitCert(Context context, String pem) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            cert.checkValidity();
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return context.getPackageName().equals(rdn.getValue());
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static int InitSdk(Context context, boolean log, IIdentifierListener listener) {
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return DEVICE_OAID;
            }
        });
        return INIT_RESULT_OK;
    }
}
