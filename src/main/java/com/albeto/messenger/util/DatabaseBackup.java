package com.albeto.messenger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File cipher for the chat/call-log backups. An encrypted file is a 16-byte random salt, a 16-byte
 * IV, then AES/CBC/PKCS5Padding ciphertext; the AES-256 key is PBKDF2WithHmacSHA1 of the key string
 * with that salt. A wrong key fails on the padding, which becomes the error text.
 */
public class DatabaseBackup {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 10000;

    /**
     * mode is handed to Cipher.init: 1 (ENCRYPT_MODE) encrypts inDir/inName into outDir/outName,
     * 2 (DECRYPT_MODE) decrypts it. Returns null on success, otherwise the error text; a failed
     * output file is removed.
     */
    public static String cryptFile(int mode, String inName, String inDir, String outName, String outDir, String key) {
        File outFile = new File(outDir, outName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(inDir, inName));
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            if (mode == Cipher.DECRYPT_MODE) {
                readFully(in, salt);
                readFully(in, iv);
            } else {
                SecureRandom random = new SecureRandom();
                random.nextBytes(salt);
                random.nextBytes(iv);
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = factory.generateSecret(new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            out = new FileOutputStream(outFile);
            if (mode == Cipher.ENCRYPT_MODE) {
                out.write(salt);
                out.write(iv);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                byte[] part = cipher.update(buffer, 0, n);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
            out.close();
            out = null;
            return null;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
                outFile.delete();
            }
            return e.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void readFully(InputStream in, byte[] bytes) throws IOException {
        int read = 0;
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n == -1) {
                throw new IOException("Backup file too short");
            }
            read += n;
        }
    }
}
