package com.wellelio.nutapp.util;

/**
 * JNI bridge to the AES routines in the native library.
 */
public class TinyAESUtils {

    static {
        // Runs once, when the class is first used. If the library is missing, that first use
        // throws UnsatisfiedLinkError.
        System.loadLibrary("tiny-aes-utils");
    }

    /**
     * AES测试函数
     */
    public static native int testAES(String inStr, int length, int[] outbytes, byte[] outStr);

    /**
     * AES加密函数
     * @param key 加密key
     * @param iv 加密向量
     * @param plaintext 明文
     * @return 加密后的数据
     */
    public static native byte[] encrypt(byte[] key, byte[] iv, byte[] plaintext);

    /**
     * AES解密函数
     * @param key 解密用的key
     * @param iv 解密向量
     * @param ciphertext 加密后的字节数组
     * @return 解密后的字节数组
     */
    public static native byte[] decrypt(byte[] key, byte[] iv, byte[] ciphertext);

}
