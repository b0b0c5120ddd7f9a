/*
 * Orders EPG programs by ascending start time in milliseconds. Equal starts compare as 0, so
 * Collections.sort, which is stable, keeps their merged order.
 */
package com.seldevel.kdg.fragments.epg.guide;

import com.seldevel.sdk.catalog.EPGProgram;

import java.util.Comparator;

final class ProgramStartComparator implements Comparator<EPGProgram> {

	final EpgGuide.ChannelEpgCache cache;

    ProgramStartComparator(EpgGuide.ChannelEpgCache cache) {
        this.cache = cache;
    }

    @Override
    public int compare(EPGProgram lhs, EPGProgram rhs) {
        if (lhs.getProgramStartTime().getTime() > rhs.getProgramStartTime().getTime())
            return 1;
        else if (lhs.getProgramStartTime().getTime() < rhs.getProgramStartTime().getTime())
            return -1;
        else
            return 0;
    }
}
