package com.wellelio.nutapp.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for the server protocol and firmware files, all AES/ECB/PKCS5Padding with a 16-byte
 * key (unlike TinyAESUtils, which is the native routine of the Nutale pairing).
 * <ul>
 * <li>encryptPostParam: key = MD5 of the UTF-8 key text (the app version code, or the "gt" the
 * server hands out), value UTF-8, result lower-case hex.</li>
 * <li>encryptGroupCode: key = the 32 hex digits of the user uuid without dashes, plaintext =
 * timestamp (8 bytes, big-endian) + expiry (8 bytes, big-endian) + UTF-8 group code.</li>
 * <li>decryptFile: key as given, whole file.</li>
 * </ul>
 */
public class AESUtils {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtils() {

    }

    /**
     * 加密请求参数
     *
     * @param key   密钥文本
     * @param value 明文，null时返回null
     * @return 十六进制密文
     */
    public static String encryptPostParam(String key, String value) {
        if (key == null || value == null) {
            return null;
        }
        try {
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return toHexString(encrypt(keyBytes, value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加密群组邀请码
     *
     * @param uuidHex 去掉"-"的用户uuid(32位十六进制)
     */
    public static byte[] encryptGroupCode(String uuidHex, long timestamp, long expired, String groupCode) {
        byte[] code = groupCode.getBytes(StandardCharsets.UTF_8);
        byte[] plain = new byte[16 + code.length];
        System.arraycopy(TypeConvertUtils.convertLongToByteArray(timestamp), 0, plain, 0, 8);
        System.arraycopy(TypeConvertUtils.convertLongToByteArray(expired), 0, plain, 8, 8);
        System.arraycopy(code, 0, plain, 16, code.length);
        try {
            return encrypt(fromHexString(uuidHex), plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHexString(byte[] bytes) {
        return TypeConvertUtils.byteArray2hexString(bytes);
    }

    /** ASCII文本密钥转byte数组. */
    public static byte[] fromAsciiString(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getSecureRandom(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * 解密文件
     *
     * @param key     密钥
     * @param srcPath 密文文件
     * @param dstPath 明文输出文件
     */
    public static void decryptFile(byte[] key, String srcPath, String dstPath)
            throws NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        try (InputStream in = new CipherInputStream(new FileInputStream(srcPath), cipher);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(plain);
    }

    private static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
