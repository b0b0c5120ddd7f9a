/*
 * Lists network kinds, each with a numeric code and a display label. A static map from code to
 * constant is filled once during enum initialisation.
 */
package com.rensarix.metrics.network;

import java.util.HashMap;
import java.util.Map;

public enum NetworkType {
    UNKNOWN(0, "Unknown"),
    WIFI(1, "Wifi"),
    CELLULAR(2, "Cellular"),
    CELLULAR_3G(3, "Cellular 3G"),
    CELLULAR_LTE(4, "Cellular LTE");

    /**
     * Codes 0 to 4 are distinct, so each maps to exactly one constant; adding a duplicate code
     * would overwrite the earlier entry.
     */
    private static final Map<Integer, NetworkType> BY_CODE = new HashMap<Integer, NetworkType>();

    static {
        // The static block runs after all constants are constructed, so values() already holds all
        // five.
        for (NetworkType adapterType : values()) {
            BY_CODE.put(adapterType.getCode(), adapterType);
        }
    }


    private final int code;
    private final String label;

    public final int getCode() {
        return code;
    }

    public final String getLabel() {
        return label;
    }

    NetworkType(int code, String label) {
        this.code = code;
        this.label = label;
    }

}
