/*
 * Catalogue of metric kinds, each with a numeric id, a four-character wire name and the ordered
 * list of value types its arguments must match. MetricEncoder walks getDataTypes to encode the
 * arguments. MetricEntry writes getName in front of the data and counts it as 4 bytes, so every
 * name here is exactly four characters, padded with spaces where needed. The static block indexes
 * all constants by id and by name.
 */
package com.rensarix.communication.amp.events;

import java.util.HashMap;
import java.util.Map;

public enum MetricType {
    /**
     * Ids run from 0x0000 to 0x0025 in declaration order, with no gaps.
     */
    STREAM_UUID(0x0000, "StID", new MetricDataType[] {MetricDataType.ByteArray}),
    STREAM_URL(0x0001, "SURL", new MetricDataType[] {MetricDataType.String}),
    /**
     * A UInt64 slot needs a Long argument and is always written as 8 bytes.
     */
    TIMESTAMP(0x0002, "TS  ", new MetricDataType[] {MetricDataType.UInt64}),
    TS_TIMESTAMP(0x0003, "TSOS", new MetricDataType[] {MetricDataType.UInt64}),
    EVENT_TYPE(0x0004, "EVNT", new MetricDataType[] {MetricDataType.UByte}),
    HTTP_RESULT(0x0005, "HRES", new MetricDataType[] {MetricDataType.UInt16}),
    /**
     * Two Doubles written as 16 bytes, in the order the arguments are passed to
     * MetricEntry.create.
     */
    GEO_LOCATION(0x0006, "GEO ", new MetricDataType[] {MetricDataType.Double, MetricDataType.Double}),
    QUALITY_ALARM(0x0007, "UHOH", new MetricDataType[] {MetricDataType.String}),
    QUALITY_RATING(0x0008, "RATE", new MetricDataType[] {MetricDataType.UByte}),
    SERVER_IP(0x0009, "SRIP", new MetricDataType[] {MetricDataType.UInt32}),
    VERISTREAM(0x000A, "VS  ", new MetricDataType[] {MetricDataType.UByte}),
    REASON_CODE(0x000B, "DEND", new MetricDataType[] {MetricDataType.UInt16}),
    USER_AGENT(0x000C, "AGNT", new MetricDataType[] {MetricDataType.String}),
    DURATION(0x000D, "DURA", new MetricDataType[] {MetricDataType.UInt16}),
    BYTE_COUNT(0x000E, "RXTX", new MetricDataType[] {MetricDataType.UInt64}),
    STREAM_TYPE(0x000F, "STTP", new MetricDataType[] {MetricDataType.UByte}),
    BITRATE_IND(0x0010, "BRIN", new MetricDataType[] {MetricDataType.UInt32}),
    BITRATE_DL(0x0011, "BRDL", new MetricDataType[] {MetricDataType.UInt32}),
    CONNECTION_TYPE(0x0012, "CONT", new MetricDataType[] {MetricDataType.UByte}),
    ERROR_CODE(0x0013, "ERR ", new MetricDataType[] {MetricDataType.UByte}),
    MEDIA_PLAYER_EVENT(0x0014, "MEVT", new MetricDataType[] {MetricDataType.UByte}),
    MANUFACTURER(0x0015, "MANU", new MetricDataType[] {MetricDataType.String}),
    DEVICE_MODEL(0x0016, "DEVM", new MetricDataType[] {MetricDataType.String}),
    TIME_ZONE(0x0017, "TZ  ", new MetricDataType[] {MetricDataType.String}),
    /**
     * Takes a BitSet; only bits 0 to 15 reach the wire.
     */
    BITMASK(0x0018, "FLAG", new MetricDataType[] {MetricDataType.BitmaskUInt16}),
    USER_ID(0x0019, "UUID", new MetricDataType[] {MetricDataType.ByteArray}),
    /**
     * A UInt16 then a UInt32, so the entry carries 6 data bytes and 10 bytes with its name.
     */
    STREAM_EVENT_UINT32(0x001A, "SEVT", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.UInt32}),
    BITRATE_PLAYBACK(0x001B, "PLBR", new MetricDataType[] { MetricDataType.UInt32 }),
	IPV4_ADDRESS(0x001C, "IPV4", new MetricDataType[] { MetricDataType.UInt32 }),
	VERISTREAM_EXT(0x001D, "VSX ", new MetricDataType[] { MetricDataType.UByte, MetricDataType.Float, MetricDataType.Float } ),
	STREAM_EVENT_UINT32_X2(0x001E, "SEV2", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.UInt32, MetricDataType.UInt32 }), 
	STREAM_EVENT_UINT64(0x001F, "SE64", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.UInt64 }),
	STREAM_EVENT_STRING(0x0020, "SEST", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.String }),
	STREAM_EVENT_UINT32_STRING(0x0021, "SEUS", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.UInt32, MetricDataType.String }),
	/**
	 * Five arguments in exactly this order; each String adds a 2-byte length before its bytes.
	 */
	STREAM_EVENT_SEGMENT_PACKET(0x0022, "SESP", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.String, MetricDataType.UInt32, MetricDataType.UInt32, MetricDataType.UInt16 }),
	STREAM_EVENT_HLS_MANIFEST(0x0023, "SEHM", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.String, MetricDataType.UInt32, MetricDataType.UInt32, MetricDataType.UInt16, MetricDataType.UInt16 }),
	STREAM_EVENT_HLS_KEY(0x0024, "SEHK", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.String, MetricDataType.String, MetricDataType.UInt16 }),
    STREAM_EVENT_UINT16_X2(0x0025, "SE16", new MetricDataType[] {MetricDataType.UInt16, MetricDataType.UInt16, MetricDataType.UInt16 });
	
    private static final Map<Integer, MetricType> BY_ID = new HashMap<Integer, MetricType>();
    private static final Map<String, MetricType> BY_NAME = new HashMap<String, MetricType>();
    
    static {
        // Enum constants are built before this block runs, so values() is complete here.
        for (MetricType t : values()) {
            BY_ID.put(t.id, t);
            BY_NAME.put(t.name, t);
        }
    }

    private int id;
    private String name;
    /**
     * getDataTypes returns this array itself, not a copy, so callers must not change it.
     */
    private final MetricDataType[] dataTypes;


    public final String getName() {
        return name;
    }

    public final MetricDataType[] getDataTypes() {
        return dataTypes;
    }

    MetricType(int id, String name, MetricDataType[] dataTypes) {
        this.id = id;
        this.name = name;
        this.dataTypes = dataTypes;
    }

    @Override
    public final String toString() {
        // Logs and MetricEncoder errors therefore show the wire name, such as "HRES", not the
        // constant name.
        return name;
    }
}
