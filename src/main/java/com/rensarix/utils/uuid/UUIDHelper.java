/*
 * Static helpers that turn a 64-bit id into a UUID with a zero high half and write any UUID as 16
 * big-endian bytes. Example: id 5 becomes 00000000-0000-0000-0000-000000000005, whose bytes are
 * fifteen zeros followed by 0x05.
 */
package com.rensarix.utils.uuid;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Conversions between UUIDs, 64-bit ids and the 16-byte form sent in packets.
 */
public final class UUIDHelper {

    private UUIDHelper() {
    }

    /**
     * The id fills the low 64 bits; the high 64 bits are zero.
     */
    public static UUID UInt64ToUUID(long value) {
        return new UUID(0L, value);
    }

    /**
     * The 16 bytes of the UUID, most significant first.
     */
    public static byte[] UUIDAsBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }
}
