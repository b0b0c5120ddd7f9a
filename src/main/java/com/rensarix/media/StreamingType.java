/*
 * Lists streaming formats, each carrying a fixed integer type id from 0 to 14 that getTypeId
 * returns.
 */
package com.rensarix.media;

public enum StreamingType {
	UNKNOWN(0),
	HLS(1),
	SMOOTHSTREAMING(2),
	WMV_WMA(3),
	ISMV_ISMA(4),
	SWF_FLV_F4V(5),
	TS_PRDY (6),
	MP4(7),
	RTMP(8),
	MEDIA_ROOM(9),
	RTSP(10),
	HDS(11),
	RTP(12),
	NDS(13),
	
	MPEGDASH(14);

    private final int typeId;

    StreamingType(int typeId) {
        this.typeId = typeId;
    }

    public final int getTypeId() {
        return typeId;
    }
}
