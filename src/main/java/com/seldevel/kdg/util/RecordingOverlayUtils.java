/*
 * Maps a programme to drawable and string resource ids. The icon depends on the series status and
 * on the active flag; the message depends only on whether the programme airs now.
 */
package com.seldevel.kdg.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.catalog.EPGProgram;

/**
 * Icons and messages for a programme's recording state.
 */
public final class RecordingOverlayUtils {

    private RecordingOverlayUtils() {
    }

    /**
     * The series icon when the programme is recorded as part of a series, the episode icon
     * otherwise; active gives the full-colour icon, otherwise the grey one.
     */
    @DrawableRes
    public static int getRecordingIcon(EPGProgram program, boolean active) {
        // The manager is asked again on every call, so the icon follows its current recordings
        // without any caching here.
        boolean series = KdspRecordingManager.getInstance().isProgramRecordedAsSeries(program);
        if (series) {
            return active ? R.drawable.record_series_icon : R.drawable.record_series_icon_grey;
        }
        return active ? R.drawable.record_episode_icon : R.drawable.record_episode_icon_grey;
    }

    /**
     * A format taking the programme name: recording started for a programme on air, scheduled for
     * a later one.
     */
    @StringRes
    public static int getRecordingSuccessMessage(EPGProgram program) {
        // Calls the same isNow test as EpgDateFormatter.isAiring, so the message matches what
        // isAiring reports.
        return program.isNow() ? R.string.recording_overlay_recording : R.string.recording_overlay_scheduled;
    }
}
