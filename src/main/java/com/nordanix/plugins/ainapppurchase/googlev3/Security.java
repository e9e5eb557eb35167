package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the store's signature of a purchase with the game's public key.
 */
public class Security {

    private static final Logger sLog = LoggerFactory.getLogger(Security.class);

    private Security() {
    }

    /**
     * @param base64PublicKey the game's X.509 RSA public key, Base64-encoded.
     * @return true only when the signature (Base64, SHA1withRSA) matches the data; false on any
     * problem.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty also catches null, so null or empty arguments fail before any
        // decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            sLog.warn("Purchase verification failed: missing data");
            return false;
        }
        try {
            final PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of signedData, so the string must be passed
            // exactly as it was signed.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            sLog.warn("Purchase verification failed", e);
            return false;
        }
    }
}
