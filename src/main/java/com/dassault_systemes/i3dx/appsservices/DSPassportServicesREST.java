/*
 * Builds the Basic authorization for 3DPassport calls from a client id and secret kept in the
 * feature repository, and uses it to register a user-update trigger. encryptPassportSecretKey
 * makes the kept form, clientId:Base64(AES ciphertext), and authorization() reverses it. Both
 * directions go through cipher(), which derives the AES key from the client id alone, so any kept
 * value can be decrypted by knowing the text before its colon.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.repository.FactoryRepository;
import com.dassault_systemes.i3dx.appsservices.util.URLUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls to 3DPassport, authenticated with the kept client id and secret
 * ({@code clientId:} + AES of the secret under a key made from the client id).
 */
public class DSPassportServicesREST {

    private static final Logger logger = LoggerFactory.getLogger(DSPassportServicesREST.class);

    /**
     * Session handed to the feature repository when authorization() reads the kept key.
     */
    private final Matrix matrix;
    /**
     * Base of the 3DPassport REST paths; the one-argument constructor leaves it null.
     */
    private final String passportUrl;

    public DSPassportServicesREST(Matrix matrix) {
        this(matrix, null);
    }

    public DSPassportServicesREST(Matrix matrix, String passportUrl) {
        this.matrix = matrix;
        this.passportUrl = passportUrl;
    }

    /**
     * The key is the SHA-256 digest of the UTF-8 client id, 32 bytes, so AES runs with a 256-bit
     * key; encrypt and decrypt use the same derivation, which is what lets a value made here be
     * read back.
     */
    private static Cipher cipher(int mode, String clientId) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(clientId.getBytes(StandardCharsets.UTF_8));
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * authorization() splits the kept value at its first colon, so the client id must contain no
     * colon for the pair to round-trip.
     */
    public StringBuilder encryptPassportSecretKey(String clientId, String secret) throws GeneralSecurityException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, clientId).doFinal(secret.getBytes(StandardCharsets.UTF_8));
        return new StringBuilder(clientId).append(':').append(Base64.getEncoder().encodeToString(encrypted));
    }

    /**
     * The Basic authorization of the kept client id and secret, or null when none is kept.
     */
    public String authorization() throws GeneralSecurityException {
        String kept = FactoryRepository.getInstance().getFeatureRepository(matrix).getPassportSecretKey();
        // A kept value with no colon is treated as no key at all.
        int colon = kept.indexOf(':');
        if (colon < 0) {
            logger.error("No passport secret key is kept");
            return null;
        }
        String clientId = kept.substring(0, colon);
        byte[] secret = cipher(Cipher.DECRYPT_MODE, clientId).doFinal(Base64.getDecoder().decode(kept.substring(colon + 1)));
        String credentials = clientId + ":" + new String(secret, StandardCharsets.UTF_8);
        // HTTP Basic form: client id "app" and secret "s" give "app:s", sent as "Basic YXBwOnM=".
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers false without any request when no key is kept; otherwise posts the trigger URL as a
     * plain-text body.
     */
    public boolean registerUserUpdateTrigger(String url) throws GeneralSecurityException, IOException {
        String authorization = authorization();
        if (authorization == null) {
            return false;
        }
        HttpPost post = new HttpPost(URLUtil.addSlashIfNeeded(passportUrl) + "api/v1/trigger/userupdate");
        post.addHeader("Authorization", authorization);
        post.setEntity(new StringEntity(url, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            logger.debug("3DPassport answered {}", response.getStatusLine());
            // Any 2xx counts as success: 204 / 100 is 2, giving true, while 302 gives 3, giving
            // false.
            return response.getStatusLine().getStatusCode() / 100 == 2;
        }
    }
}
