package com.velvatra.core.crypto;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HmacSHA256 signer of TCP frames. The signing key is HmacSHA256(key = salt, data = masterKey):
 * the app key salted by the app id. Macs are standard Base64 without line breaks.
 * <ul>
 *   <li>request mac over "h=" + canon(h) + "&q=" + canon(q) + "&b=" + canon(b)</li>
 *   <li>response mac over "h=" + canon(h) + "&code=" + code + "&b=" + canon(data)</li>
 * </ul>
 * canon is CanonicalJson.toCanonicalString.
 */
public class HmacSigner {

    public static final String ALGORITHM = "HmacSHA256";
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final byte[] signingKey;

    public HmacSigner(byte[] masterKey, byte[] salt) {
        this.signingKey = hmac(salt, masterKey);
    }

    /**
     * Mac of a request frame.
     */
    public String sign(JSONObject h, JSONObject q, JSONObject b) {
        String text = "h=" + CanonicalJson.toCanonicalString(h)
                + "&q=" + CanonicalJson.toCanonicalString(q)
                + "&b=" + CanonicalJson.toCanonicalString(b);
        return Base64.encodeToString(hmac(signingKey, text.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Checks the mac of a response frame. An empty or undecodable mac fails.
     */
    public boolean verify(JSONObject h, int code, JSONObject b, String macB64) {
        if (macB64 == null || macB64.length() == 0) {
            return false;
        }
        byte[] given;
        try {
            given = Base64.decode(macB64, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String text = "h=" + CanonicalJson.toCanonicalString(h)
                + "&code=" + code
                + "&b=" + CanonicalJson.toCanonicalString(b);
        byte[] expected = hmac(signingKey, text.getBytes(UTF_8));
        return MessageDigest.isEqual(expected, given);
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            return mac.doFinal(data);
        } catch (Exception e) {
            // HmacSHA256 is always present; a null or empty key is refused by the caller.
            throw new IllegalStateException(e);
        }
    }
}
