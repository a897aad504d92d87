package webview.helper.plugin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key and IV derived from the given key (SHA-256), so the same text and key always
 * give the same output: stored rows are found by their encrypted key. Output is Base64.
 */
public final class AESHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AESHelper() {
    }

    public static String encrypt(String clearText, String key) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }
}
