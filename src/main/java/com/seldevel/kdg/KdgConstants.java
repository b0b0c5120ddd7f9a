package com.seldevel.kdg;

/**
 * A util class to gather all kdg related constants.<br/>
 * Dev-note: make sure to split constants by grouping them with a meaningful name.
 *
 */
public final class KdgConstants {

}
