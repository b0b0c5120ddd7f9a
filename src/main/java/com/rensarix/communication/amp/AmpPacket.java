/*
 * Contract for a packet that the sender can stamp with a timestamp and turn into bytes, optionally
 * encrypted with the given key and IV.
 */
package com.rensarix.communication.amp;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.IOException;

public interface AmpPacket {
    void setTimestamp(long timestamp);
    byte[] encode(boolean debug, byte[] encryptionKey, byte[] encryptionIV) throws IOException, InvalidCipherTextException;
}
