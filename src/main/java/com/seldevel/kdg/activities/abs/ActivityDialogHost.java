/*
 * Contract an activity implements so dialogs and the recording popup can show a message in a
 * ToastStyle, optionally with a DialogFragment, look up a popup item's position, and hand over an
 * API error for the host to handle, returning whether it did.
 */
package com.seldevel.kdg.activities.abs;

import android.app.DialogFragment;

import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.sdk.api.ApiManager;

/**
 * Interface for customizing the responses of dialog buttons.
 */

public interface ActivityDialogHost {
    void showDialog(ToastStyle acceptChangesIn, String message);

    void showDialogWithFragment(ToastStyle position, String message, DialogFragment dialogFragment);


    int getRecordingPosition(RecordingPopupWindow.PopupItem item);

    boolean handleDialogResult(ApiManager.ErrorType code, RecordingPopupWindow.PopupItem item, String message, DialogFragment fragment);

}
