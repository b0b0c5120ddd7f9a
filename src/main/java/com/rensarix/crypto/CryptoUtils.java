/*
 * Normalizes configured key and IV bytes and encrypts packets with them. encrypt passes its key
 * and IV through keyBytes and ivBytes on every call, so callers may hand over either raw
 * configured bytes or already normalized ones. A fresh cipher is built per call, so calls share no
 * state.
 */
package com.rensarix.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Packet cipher: AES in CBC mode with PKCS#7 padding, keyed with the key and IV that the AMP
 * configuration hands out. keyBytes and ivBytes turn the configured bytes into a valid AES key and
 * a 16-byte IV; both leave an already valid value as it is, so applying them twice changes nothing.
 */
public final class CryptoUtils {

    /**
     * The AES block size in bytes, which is also the IV length CBC mode needs.
     */
    private static final int BLOCK_SIZE = 16;

    private CryptoUtils() {
    }

    /**
     * A 16, 24 or 32 byte key is used as given; any other length is replaced by its SHA-256 digest
     * (a 32 byte key). null stays null, which means "send unencrypted".
     */
    public static byte[] keyBytes(byte[] key) {
        if (key == null) {
            return null;
        }
        if (key.length == 16 || key.length == 24 || key.length == 32) {
            return key;
        }
        // For example, a 20-byte key becomes its 32-byte SHA-256 digest, which selects AES-256.
        return sha256(key);
    }

    /**
     * A 16 byte IV is used as given; any other length is replaced by the first 16 bytes of its
     * SHA-256 digest. A missing IV is 16 zero bytes.
     */
    public static byte[] ivBytes(byte[] iv) {
        if (iv == null) {
            return new byte[BLOCK_SIZE];
        }
        if (iv.length == BLOCK_SIZE) {
            return iv;
        }
        // For example, an 8-byte IV is hashed to 32 bytes and cut to the first 16.
        return Arrays.copyOf(sha256(iv), BLOCK_SIZE);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
        cipher.init(true, new ParametersWithIV(new KeyParameter(keyBytes(key)), ivBytes(iv)));
        // getOutputSize reserves room for PKCS#7 padding, which always adds 1 to 16 bytes. So 20
        // bytes of data need 32, and exactly 16 bytes also need 32 because a whole padding block
        // is added.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        // The array is trimmed only when doFinal wrote fewer bytes than were reserved; otherwise
        // the reserved array is returned as is.
        return length == out.length ? out : Arrays.copyOf(out, length);
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps a case that is not expected
            // to occur.
            throw new IllegalStateException(e);
        }
    }
}
