/*
 * Both methods are static and keep no state. Cipher errors and bad Base64 input come out as
 * CryptoException with the original cause.
 */
package com.seldevel.sdk.utils.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) under the caller's key. encrypt returns the random IV followed by the
 * cipher text, Base64-encoded, so the result is plain ASCII; decrypt takes that form back.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * 16 bytes is the AES block size, which CBC requires for its IV.
     */
    private static final int IV_LENGTH = 16;

    public static class CryptoException extends Exception {
        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private CryptoUtils() {}

    public static byte[] encrypt(byte[] data, byte[] key) throws CryptoException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means the same data and key give a different result
            // every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key must be 16, 24 or 32 bytes; any other length fails in init and becomes a
            // CryptoException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // Layout, for example: 5 data bytes pad to 16 bytes of cipher text, plus the 16-byte
            // IV, make 32 bytes, which Base64 turns into 44 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encode(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("encryption failed", e);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws CryptoException {
        try {
            // Bad Base64 input throws IllegalArgumentException, which the catch below converts.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            // There must be at least one byte after the IV. This CryptoException is not caught by
            // the catch below, so it reaches the caller with a null cause.
            if (in.length <= IV_LENGTH) {
                throw new CryptoException("cipher text too short", null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
            // Decryption starts after the IV. A wrong key or damaged data usually fails the
            // padding check and becomes a CryptoException.
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("decryption failed", e);
        }
    }
}
