/*
 * Click handler that asks the host MainActivity to show the recording tooltip, first leaving the
 * minimized player state when the fragment is in fullscreen.
 */
package com.seldevel.kdg.fragments.player;

import android.view.View;

import com.seldevel.kdg.activities.MainActivity;

final class RecordingTooltipClickListener implements View.OnClickListener {
    final PlayerFragment fragment;

    RecordingTooltipClickListener(PlayerFragment playerFragment) {
        this.fragment = playerFragment;
    }

    @Override
    public final void onClick(View view) {
        // Does nothing unless the host is a MainActivity; in fullscreen, setMinimized(false) runs
        // before the tooltip is shown.
        if (this.fragment.getActivity() != null && (this.fragment.getActivity() instanceof MainActivity)) {
            if (this.fragment.isFullscreen) {
                this.fragment.setMinimized(false);
            }
            ((MainActivity) this.fragment.getActivity()).showRecordingTooltip(true);
        }
    }
}
