/*
 * Orders EPG programs by ascending start time, using the start time's own compareTo.
 */
package com.seldevel.kdg.comparators;

import com.seldevel.sdk.catalog.EPGProgram;

public final class ProgramStartTimeComparator extends ProgramComparatorBase
{
    @Override
    public final int compare(EPGProgram object1, EPGProgram object2)
    {
        // Neither program nor its start time may be null, since compareTo is called on them
        // directly.
        return object1.getProgramStartTime().compareTo(object2.getProgramStartTime());
    }
}
