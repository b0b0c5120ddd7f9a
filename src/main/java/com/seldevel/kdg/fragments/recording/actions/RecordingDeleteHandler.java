/*
 * Deletes or cancels a recording or series through KdspRecordingManager, either at once through
 * execute() or after the user confirms in a RecordingDeletingDialogFragment opened by show().
 * Callers fill the public fields first. dialogType picks the manager call, and response is passed
 * on to that call.
 */
package com.seldevel.kdg.fragments.recording.actions;

import android.app.FragmentManager;
import android.view.View;

import com.seldevel.kdg.dialogs.RecordingDeletingDialogFragment;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;

public final class RecordingDeleteHandler {

    public RecordingDeletingDialogFragment.Mode dialogType;
    public AbsKdspAPIResponse response;
    public RecordingResponse.RecordingEntityContainer.Recording recording;
    public RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity;

    public void show(final FragmentManager fragmentManager) {
        // Only dialogType is checked, so recording, recordingEntity and response may still be null
        // at this point.
        requireFields("Not all fields were filled!");

        // A null fragment manager skips the dialog without any error, and nothing is deleted.
        if (fragmentManager != null) {
            final RecordingDeletingDialogFragment dialog = new RecordingDeletingDialogFragment();
            dialog.setRecordingTarget(dialogType, recording, recordingEntity);
            dialog.actionClickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The action runs before the dialog closes and uses the field values as they
                    // are at click time.
                    execute();
                    dialog.dismiss();
                }
            };
            dialog.show(fragmentManager, "fragment_tag_recording_error");
        }
    }

    public void execute() {
        final KdspRecordingManager manager = KdspRecordingManager.getInstance();
        // dialogType must be set before this call, because a switch on null throws
        // NullPointerException. Single-recording modes use recording, and series modes use
        // recordingEntity.
        switch (dialogType) {
            case DeleteRecording:
            case CancelRecording:
                manager.deleteRecording(recording, response);
                break;
            case DeleteSeries:
                manager.deleteSeries(recordingEntity, response);
                break;
            case CancelSeries:
                manager.cancelSeries(recordingEntity, response);
                break;
        }
    }

    private void requireFields(final String message) {
        if (dialogType == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
