/*
 * Translates a popup menu choice into the delete dialog mode that RecordingDeleteHandler acts on,
 * with episode entries becoming recording modes. RecordSeries, RecordEpisode and Tooltip map to
 * null, and a null argument throws NullPointerException from the switch.
 */
package com.seldevel.kdg.fragments.recording.mapping;

import android.support.annotation.Nullable;

import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;

public final class RecordingTypeMapper {

    @Nullable
    public static RecordingDeletingDialogFragment.Mode map(final RecordingPopupWindow.PopupItem type) {
        switch (type) {
            case DeleteEpisode:
                return RecordingDeletingDialogFragment.Mode.DeleteRecording;
            case CancelEpisode:
                return RecordingDeletingDialogFragment.Mode.CancelRecording;
            case DeleteSeries:
                return RecordingDeletingDialogFragment.Mode.DeleteSeries;
            case CancelSeries:
                return RecordingDeletingDialogFragment.Mode.CancelSeries;
            default:
                return null;
        }
    }
}
