/*
 * Turns programme times and calendar days into strings using the formatters from UiUtils, and
 * reports air state through EPGProgram.isNow.
 */
package com.seldevel.kdg.util;

import android.content.Context;

import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.ui.UiUtils;

import java.util.Calendar;

/**
 * Display strings for programme times and guide days, in the SDK's shared time and weekday
 * formats.
 */
public final class EpgDateFormatter {

    private EpgDateFormatter() {
    }

    /**
     * "start - end", e.g. "20:15 - 21:45".
     */
    public static String formatTimeRange(Context context, EPGProgram program) {
        // The patterns live in UiUtils, so changing them there changes these strings as well.
        return String.format("%s - %s", UiUtils.getTimeFormat().format(program.getProgramStartTime()),
                UiUtils.getTimeFormat().format(program.getProgramEndTime()));
    }

    /**
     * True while the programme is on air.
     */
    public static boolean isAiring(EPGProgram program) {
        // RecordingOverlayUtils uses the same test to choose its success message, so the two
        // always agree.
        return program.isNow();
    }

    /**
     * Weekday and date of the given day, e.g. "Mi., 05. Juni".
     */
    public static String formatDayAndDate(Context context, Calendar day) {
        return UiUtils.getWeekdayDateFormat().format(day.getTime());
    }
}
