/*
 * Enumerates operating-system kinds with fixed numeric ids, which getEnumValueById maps back to
 * constants.
 */
package com.rensarix.metrics.device;

import com.rensarix.identity.Identifiable;

public enum OSType implements Identifiable {
    UNKNOWN(0), ANDROID(1), IOS(2), WINDOWS(3);

    @Override
    public final int getId() {
        return _id;
    }
    
    /**
     * Linear scan over values(); any id outside 0 to 3 yields null.
     */
    public final OSType getEnumValueById(int id) {
        for(OSType osType : OSType.values()) {
            if(osType.getId() == id) {
                return osType;
            }
        }
        return null;
    }
    
    OSType(int id) { _id = id; }
    private int _id;
}
