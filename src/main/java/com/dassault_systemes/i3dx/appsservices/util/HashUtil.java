/*
 * Signs a tenant name for the X-3DCOMPASS header, taking the HMAC key from a system property on
 * each call.
 */
package com.dassault_systemes.i3dx.appsservices.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The X-3DCOMPASS header: HMAC-SHA256 of the tenant under the shared secret (-Dsynchro.secret).
 */
public class HashUtil {

    public static String synchroSecurity(String tenant) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // With -Dsynchro.secret unset the key is empty, and SecretKeySpec throws
        // IllegalArgumentException; sender and receiver must share the same property value.
        mac.init(new SecretKeySpec(System.getProperty("synchro.secret", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The 32-byte HMAC-SHA256 result gives a 44-character Base64 string.
        return Base64.getEncoder().encodeToString(mac.doFinal(tenant.getBytes(StandardCharsets.UTF_8)));
    }
}
