/*
 * Selection callback for the recording popup that hides the fullscreen system UI for any choice
 * and adds a warning dialog for the series option. The text is looked up through the fragment's
 * getString, which needs the fragment to be attached to its activity.
 */
package com.seldevel.kdg.fragments.player;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;

final class RecordingPopupSelectionListener implements RecordingPopupWindow.OnItemSelectedListener {
    final PlayerFragment fragment;

    RecordingPopupSelectionListener(PlayerFragment playerFragment) {
        this.fragment = playerFragment;
    }

    @Override
    public final void onItemSelected(RecordingPopupWindow recordingPopupWindow, RecordingPopupWindow.PopupItem popupItem) {
        // Runs for every selected item; only RecordSeries also shows a warning dialog with the
        // recording_series text.
        this.fragment.hideSystemUiInFullscreen();
        if (popupItem == RecordingPopupWindow.PopupItem.RecordSeries) {
            this.fragment.activityCallbacks.showDialog(ToastStyle.Warning, this.fragment.getString(R.string.recording_series));
        }
    }
}
