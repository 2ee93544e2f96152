/*
 * Decrypts AESUtils output with the JDK's AES/ECB/PKCS5Padding to pin down each format's key and
 * layout. Post parameters are keyed by the MD5 of the key string and come back as hex text. Group
 * codes are keyed by the dash-free UUID's hex bytes and hold two longs followed by the code's
 * UTF-8 bytes.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The encrypted request parameters and the group QR code decrypt back with the agreed keys. */
public class AESUtilsTest {

    /**
     * ECB needs no IV; the key must be 16, 24 or 32 bytes, and both MD5 and a 32-character hex
     * UUID give 16.
     */
    private static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Two hex characters per byte; for example "0f1e" gives {0x0f, 0x1e}, and "ff" parses to 255,
     * which the cast turns into -1.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void captchaParamsDecryptWithVersionCodeOrGt() throws Exception {
        // RegisterActivity keys with the app version code, CaptchaSafetyRequestBody with "gt".
        for (String key : new String[]{"1", "0f1e2d3c4b5a69788796a5b4c3d2e1f0"}) {
            String cipherHex = AESUtils.encryptPostParam(key, "13800138000");
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // MD5 of the key's UTF-8 bytes is the AES key; the result is hex text.
            assertEquals("13800138000", new String(decrypt(md5, hex(cipherHex)), StandardCharsets.UTF_8));
        }
        // Different keys must give different ciphertext for the same input.
        assertNotEquals(AESUtils.encryptPostParam("1", "x"), AESUtils.encryptPostParam("2", "x"));
        // A null value yields null rather than an exception.
        assertEquals(null, AESUtils.encryptPostParam("1", null));
    }

    @Test
    public void groupCodeDecryptsWithUuidKey() throws Exception {
        String uuid = "5f0c2a9e-1b7d-4c3a-9e2f-8a6b4d1c0e7f";
        byte[] data = AESUtils.encryptGroupCode(uuid.replace("-", ""), 1700000000L, 1700000001L, "G123");
        String code = AESUtils.toHexString(data);
        // The hex text uses lowercase digits.
        assertEquals(code.toLowerCase(), code);

        ByteBuffer plain = ByteBuffer.wrap(decrypt(hex(uuid.replace("-", "")), hex(code)));
        // ByteBuffer reads big-endian by default, so both times are stored big-endian, start
        // before end.
        assertEquals(1700000000L, plain.getLong());
        assertEquals(1700000001L, plain.getLong());
        byte[] rest = new byte[plain.remaining()];
        plain.get(rest);
        assertArrayEquals("G123".getBytes(StandardCharsets.UTF_8), rest);
    }
}
