/*
 * Events in a streaming session's life, each with a numeric code from 0 to 6 that getCode returns.
 * The static block indexes every constant by its code.
 */
package com.rensarix.communication.amp.events;

import java.util.HashMap;
import java.util.Map;

public enum StreamingEvent {
    
    STREAMING_SESSION_START(0, "A streaming session has started"),
    MANIFEST_FETCHED(1, "A video manifest was fetched"),
    CHUNK_FETCHED(2, "A video chunk was fetched"),
    STREAMING_SESSION_END(3, "A streaming session has ended"),
    KEEP_ALIVE(4, "A streming session is still ongoing"), 
    QUALITY_ALARM_RECOVERY(5, "A previous quality alarm has recovered"),
    STREAMING_SESSION_PAUSED(6, "The streaming session has paused temporarily (Application backgrounded?)");

    private static final Map<Integer, StreamingEvent> BY_CODE = new HashMap<Integer, StreamingEvent>();

    static {
        for (StreamingEvent e : values()) {
            BY_CODE.put(e.getCode(), e);
        }
    }

    private final int code;
    public final int getCode() {
        return code;
    }
    /**
     * Only the code is kept; the description argument is discarded.
     */
    StreamingEvent(int code, String description) {
        this.code = code;
    }
    
    
}
