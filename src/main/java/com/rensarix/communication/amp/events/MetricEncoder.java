/*
 * Serializes a metric's arguments into bytes, in the order the MetricType lists its data types,
 * with each value written big-endian through ByteBuffer. The argument count is checked first. Each
 * argument is then cast or parsed to fit its slot, and any failure is logged with the type's wire
 * name and rethrown.
 */
package com.rensarix.communication.amp.events;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

public class MetricEncoder {

	/**
	 * Bit i becomes 1 << i for bits 0 to 31; for example, bits {0, 3} give 9.
	 */
	private static int toBitmask(BitSet bits) {
		int value = 0;
		for( int i = 0; i < Integer.SIZE; i++ ) {
			if( bits.get(i) ) {
				value |= (1 << i);
			}
		}
		return value;
	}

	public static byte[] encode(final MetricType type, final Object... args) throws Exception {
        // With assertions enabled, the assert raises AssertionError before the
        // IllegalArgumentException can be thrown.
        if (type.getDataTypes().length != args.length) {
            assert false;
            throw new IllegalArgumentException("Argument mismatch");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(1);
        try {
            // Advanced once per data type, so argument j fills slot j.
            int j = 0;
            for (MetricDataType mdt : type.getDataTypes()) {
                switch (mdt) {
                    case Double:
                    	out.write(ByteBuffer.allocate(8).putDouble((Double)args[j]).array());
                        break;
                    case Float:
                    	out.write(ByteBuffer.allocate(4).putFloat((Float)args[j]).array());
                        break;
                    case String:
                    	// The two-byte prefix holds the UTF-8 byte count, not the character count,
                    	// and the short cast keeps only its low 16 bits.
                    	byte[] utf8Bytes = ((String) args[j]).getBytes("UTF-8");
                    	
                    	out.write(ByteBuffer.allocate(2).putShort((short)utf8Bytes.length).array());
                    	out.write(utf8Bytes);
                        break;
                    case UByte:
                        // Parsed from toString, so any numeric type or numeric string works. Only
                        // the low byte is written, so 200 becomes 0xC8 and 256 becomes 0x00.
                        final short ubyte = Short.parseShort(args[j].toString());
                        out.write(ByteBuffer.allocate(1).put((byte)ubyte).array());
                        break;
                    case UInt16:
                        final int uint16 = Integer.parseInt(args[j].toString());
                        out.write(ByteBuffer.allocate(2).putShort((short)uint16).array());
                        break;
                    case UInt32:
                        // Keeps the low 32 bits, so 4294967295 is written as FF FF FF FF.
                        final long uint32 = Long.parseLong(args[j].toString());
                        out.write(ByteBuffer.allocate(4).putInt((int)uint32).array());
                        break;
                    case UInt64:
                        // Needs a real Long; an Integer argument fails this cast.
                        final long uint64 = (Long) args[j];
                        // Signum 1 reads the 8 bytes as unsigned, and toByteArray may add a
                        // leading zero sign byte or drop leading zeros.
                        byte[] bigIntBytes = new BigInteger(1, ByteBuffer.allocate(8).putLong(uint64).array()).toByteArray();
                        // Ensure 8 bytes are used here.
                        if (bigIntBytes[0] == 0) {
                            // For -1, toByteArray gives 00 followed by eight FF bytes, and
                            // dropping the sign byte leaves the eight FF bytes.
                            bigIntBytes = Arrays.copyOfRange(bigIntBytes, 1, bigIntBytes.length);
                        }
                        if (bigIntBytes.length < 8) {
                            // Left-pads with zeros. For 1, [01] becomes seven 00 bytes then 01.
                            // For 0, the single 00 byte was stripped above, so all eight zero
                            // bytes come from here.
                            byte[] remappedBytes = new byte[8];
                            System.arraycopy(bigIntBytes, 0, remappedBytes, 8 - bigIntBytes.length, bigIntBytes.length);
                            bigIntBytes = remappedBytes;

                        }
                        out.write(bigIntBytes);
                        break;
                    case ByteArray:
                        final byte[] bytes = (byte[]) args[j];
                        out.write(ByteBuffer.allocate(2).putShort((short)bytes.length).array());
                        out.write(bytes);
                        break;
                    case BitmaskUInt16:
                    	BitSet flagBits = (BitSet)args[j];
                    	int bits = toBitmask(flagBits);
                    	// Only bits 0 to 15 survive, so flag 3 alone is written as 00 08.
                    	short shortBits = (short)bits;
                    	out.write(ByteBuffer.allocate(2).putShort(shortBits).array());
                    	break;
                    default:
                        throw new IllegalArgumentException("Unknown data type: " + mdt);
                }
                j++;
            }
        } catch (Exception e) {
            Logger logger = LoggerFactory.getLogger(MetricEncoder.class
                    .getName());
            logger.error("Error enccoding metric entry type: "
                    + type.toString(), e);
            // Rethrown after logging, so the caller sees the original exception type.
            throw e;
        }
        return out.toByteArray();
    }

}
