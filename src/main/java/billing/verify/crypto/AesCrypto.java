/*
 * Turns UTF-8 text into AES cipher text and back with one fixed 16-byte key, which means AES-128.
 * Each call builds its own Cipher.
 */
package billing.verify.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key shared with the verify server; cipher text travels as Base64 text.
 */
public class AesCrypto {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = "bv-verify-key-16".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) throws Exception {
        // doFinal pads the input to a 16-byte block, so a 5-byte string becomes 16 bytes of cipher
        // text before Base64.
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        // trim drops surrounding whitespace, such as a trailing newline in a server body, before
        // Base64 decoding. A wrong key or damaged text makes doFinal throw, and the exception
        // reaches the caller.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted.trim(), Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Each call gets a new Cipher, so concurrent encrypt and decrypt calls never share one
     * instance's state.
     */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
