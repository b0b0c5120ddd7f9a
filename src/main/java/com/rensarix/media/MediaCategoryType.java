/*
 * Enumerates the audio and video presence combinations with integer ids 0 to 3, and maps an id
 * back to its constant through a table filled once when the enum class loads.
 */
package com.rensarix.media;

import java.util.HashMap;
import java.util.Map;

public enum MediaCategoryType {

    /* : no audio, no video */
    UNKNOWN(0),
    /* : audio, no video */
    AUDIO(1),
    /* : no audio, video */
    VIDEO(2),
    /* : audio, video */
    AUDIO_VIDEO(3);

    private final int _id;

    private static final Map<Integer, MediaCategoryType> _lookup
        = new HashMap<Integer, MediaCategoryType>();

    static {
        for (MediaCategoryType m : MediaCategoryType.values()) {
            _lookup.put(m.getId(), m);
        }
    }

    private MediaCategoryType(int id) {
        _id = id;
    }

    public final int getId() {
        return _id;
    }

    /**
     * Returns null for any id outside 0 to 3.
     */
    public static MediaCategoryType get(int id){
        return _lookup.get(id);
    }
}
