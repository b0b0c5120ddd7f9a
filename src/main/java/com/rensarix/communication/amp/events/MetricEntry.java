/*
 * Pairs a MetricType with its argument bytes, which MetricEncoder encodes once at creation.
 * toBytes renders the entry as the type's four-character name followed by that data.
 */
package com.rensarix.communication.amp.events;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class MetricEntry {

    private final MetricType type;
    private final  byte[] data;

    public static MetricEntry create(MetricType type, Object... args) throws Exception {
        return new MetricEntry(type, args);
    }


    private MetricEntry(MetricType type, Object... args) throws Exception {
        super();
        this.type = type;
        // Because encoding happens here, bad arguments throw from create and no entry is built.
        this.data = MetricEncoder.encode(type, args);
    }

    public final byte[] toBytes() {
    	 byte[] ret = new byte[0];
    	 ByteArrayOutputStream out = new ByteArrayOutputStream(1);
    	 try {
    		 	// Uses the platform default charset on the four-character type names.
    		 	byte[] types = type.getName().getBytes();
				out.write(types);
				out.write(data);
			} catch (Exception e) {
				// Any write failure yields an empty array, which MetricPacket then appends as
				// nothing.
				return new byte[0];
			}
    	 ret = out.toByteArray();
        return ret; 
    }

    public final int getEncodedSize() {
    	// For HTTP_RESULT with 404, the data is 01 94, so the size is 6, the same length toBytes
    	// returns.
    	if (this.data != null) {
    		// id + data
    		return 4 + this.data.length;
    	}
    	return 0;
    }

    @Override
    public final String toString() {
        return "AMPMetricEntry{" + "_type=" + type + ", _data=" + Arrays.toString(data) + '}';
    }
    
    
}
