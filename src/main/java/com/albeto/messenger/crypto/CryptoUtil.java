package com.albeto.messenger.crypto;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key string's UTF-8 bytes as key (16, 24 or 32 characters) and its
 * first 16 bytes as IV, Base64 without line breaks. The same text and key always give the same
 * cipher text: the chat and SIP passwords are encrypt(password, aes_key) on the phone and on the
 * server alike.
 */
public class CryptoUtil {

    private static Cipher getCipher(int mode, String key) throws Exception {
        byte[] keyBytes = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher;
    }

    public static String encrypt(String plain, String key) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, String key) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }

    public static String encryptString(String plain, String key) throws Exception {
        return encrypt(plain, key);
    }

    public static String decryptString(String cipherText, String key) throws Exception {
        return decrypt(cipherText, key);
    }
}
