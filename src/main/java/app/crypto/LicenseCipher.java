package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts licence texts: Base64 of AES/ECB/PKCS5Padding, the AES-128 key being the first 16 bytes
 * of SHA-256(licenseKey).
 */
public class LicenseCipher {

    private static LicenseCipher instance;

    public static LicenseCipher getInstance() {
        if (instance == null) {
            synchronized (LicenseCipher.class) {
                if (instance == null) {
                    instance = new LicenseCipher();
                }
            }
        }
        return instance;
    }

    public String decrypt(String licenseKey, String data) throws Exception {
        byte[] key = Arrays.copyOf(DigestUtil.digest(licenseKey.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Base64.DEFAULT skips line breaks, such as the one readFileText appends
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
