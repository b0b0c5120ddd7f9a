/*
 * Builds one datagram payload from metric entries. encode joins the entries' bytes, computes a
 * CRC32 over that plaintext and encrypts the payload when a key is given. It then prefixes a
 * 20-byte header carrying the payload length, the timestamp and the checksum. The sender sets the
 * timestamp just before it encodes.
 */
package com.rensarix.communication.amp.events;

import com.rensarix.communication.amp.AmpPacket;
import com.rensarix.crypto.CryptoUtils;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public final class MetricPacket implements AmpPacket {
    public static class Builder {
        /**
         * build returns this same instance, so entries added after build still change the packet
         * already handed out.
         */
        private final MetricPacket metricPacket = new MetricPacket();
        
        /**
         * Throws IllegalStateException, with " is null" appended to the message.
         */
        public static void checkNotNull(Object reference, String errorMessage) {
            if (reference == null) {
                throw new IllegalStateException(errorMessage + " is null");
            }
        }

        public static void checkState(boolean expression, String errorMessage) {
            if (!expression) {
                throw new IllegalStateException(errorMessage);
            }
        }

        public static void checkState(boolean expression,
                String errorMessageTemplate, Object... errorMessageArgs) {
            if (!expression) {
                throw new IllegalStateException(String.format(
                        errorMessageTemplate, errorMessageArgs));
            }

        }
        
        public final Builder addEntries(MetricEntry... entries) {
            for (MetricEntry entry : entries) {
                metricPacket.addEntry(entry);
            }
            return this;
        }
        

        public final MetricPacket build() {
            return metricPacket;
        }
        
    }

    private final List<MetricEntry> entries = new ArrayList<MetricEntry>();

    /**
     * Sum of getEncodedSize over the added entries, each counted as 4 name bytes plus its data.
     */
    private int length = 0;
    private long timestamp;

    public final void addEntry(MetricEntry metricEntry) {
        entries.add(metricEntry);
        
        length += metricEntry.getEncodedSize();
    }

    @Override
    public final byte[] encode(boolean debug, byte[] encryptionKey,
            byte[] encryptionIV) throws IOException, InvalidCipherTextException {
        CRC32 crc = new CRC32();
        ByteArrayOutputStream out = new ByteArrayOutputStream(1);

        for (MetricEntry metricEntry : entries) {
            final byte[] data = metricEntry.toBytes();
            // The checksum covers the unencrypted entry bytes; with no entries the CRC stays 0.
            crc.update(data);
            out.write(data);
        }
        byte[] data = out.toByteArray();
        // With a null key, the payload is sent unencrypted and encryptionIV is ignored.
        if (encryptionKey != null) {
            data = CryptoUtils.encrypt(data, CryptoUtils.keyBytes(encryptionKey),
                    encryptionIV);
        }
        byte[] type = "MOBI".getBytes();
        
        out = new ByteArrayOutputStream(1);
        out.write(type);
        // Payload length after encryption, cut to 16 bits by the short cast.
        out.write(ByteBuffer.allocate(2).putShort((short) data.length).array());
        out.write(ByteBuffer.allocate(2).putShort((short) 1).array());
        out.write(ByteBuffer.allocate(4).putInt(18).array());
        // Only the low 32 bits of the timestamp are sent.
        out.write(ByteBuffer.allocate(4).putInt((int)timestamp).array());
        // A CRC32 value fits in 32 bits, so this cast keeps all of it, though the int may read as
        // negative.
        out.write(ByteBuffer.allocate(4).putInt((int)crc.getValue()).array());
        out.write(data);
        
        return out.toByteArray();
    }

    @Override
    public final void setTimestamp(long cookie) {
        timestamp = cookie;
    }
    
    @Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AMPMetricPacket: [");
		try {
			com.google.common.base.Joiner.on(",").appendTo(sb, entries.iterator());
		} catch (IOException e) {
			sb.append("error");
		}
		return sb.toString();
    }
}
