package com.seldevel.kdg;

/**
 * A util class to gather all kdg related constants.<br/>
 * Dev-note: make sure to split constants by grouping them with a meaningful name.
 *
 */
public final class KdgConstants {

    // Playback
    /**
     * Read by name by InsideNetworkManager.isOutOfNetworkCheckDisabled; false keeps the
     * out-of-home playback check in force.
     */
    public static final boolean DISABLE_OUT_OF_NETWORK_CHECK = false;
}
