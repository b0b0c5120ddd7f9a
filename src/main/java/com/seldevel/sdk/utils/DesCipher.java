/*
 * Encrypts and decrypts strings with password-based DES (PBEWithMD5AndDES), deriving the key from
 * the class's fixed password and salt with 20 iterations and carrying ciphertext as Base64 text.
 * decrypt undoes encrypt's steps in reverse order, so only text made by encrypt with the same
 * password, salt and count will round-trip. Each call builds its own key factory, key and Cipher,
 * so calls share no mutable state.
 */
package com.seldevel.sdk.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class DesCipher {
    private static final char[] password = "YOUR_PASSWORD_HERE".toCharArray();
    private static final byte[] salt = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };
    public static String encrypt(String data) throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = factory.generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));
        return android.util.Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), android.util.Base64.DEFAULT);
    }

    public static String decrypt(String data) throws GeneralSecurityException, IOException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = factory.generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        // The iteration count here must stay equal to the one in encrypt, or the derived key
        // differs and decryption fails.
        cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));
        return new String(cipher.doFinal(android.util.Base64.decode(data,android.util.Base64.DEFAULT)), "UTF-8");
    }
}
