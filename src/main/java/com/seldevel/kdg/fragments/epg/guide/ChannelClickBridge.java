/*
 * Routes taps from the EPG channel adapter to the hosting activity. A tap on a channel row opens a
 * detail fragment for that channel on the back stack. A tap on a program shows its info and
 * records an analytics event. Both paths go through the presenter's weak activity reference and do
 * nothing unless it still holds a MainActivity.
 */
package com.seldevel.kdg.fragments.epg.guide;

import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.epg.adapters.EpgChannelAdapter2;
import com.seldevel.kdg.fragments.epg.detail.EpgDetailFragment;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

final class ChannelClickBridge implements EpgChannelAdapter2.OnChannelClickListener {
	final EpgListPresenter presenter;

	ChannelClickBridge(EpgListPresenter pPresenter) {
		presenter = pPresenter;
	}

	@Override
	public void onChannelClicked(int position) {
		// The channel is read from the presenter's adapter before the activity check, so position
		// must lie within the adapter's current list.
		Media media = (Media) presenter.adapter.getItem(position);
		if (presenter.activityRef != null && presenter.activityRef.get() != null
				&& presenter.activityRef.get() instanceof MainActivity) {
			((MainActivity)presenter.activityRef.get()).addFragmentToBackStack(
					EpgDetailFragment.newInstance(media));
		}
	}

	@Override
	public void onProgramClicked(Media media, EPGProgram program) {
		if (presenter.activityRef != null && presenter.activityRef.get() != null
				&& presenter.activityRef.get() instanceof MainActivity) {

			((MainActivity)presenter.activityRef.get()).showProgramInfo(media, program);

			// Logged only after the info is shown, for example "channel = News , program =
			// Evening" for that channel and program name.
			AnalyticsManager.getInstance().trackEvent(
					new ActionEvent("EPG", "Clicking on program",
							String.format("channel = %s , program = %s",
									media.getName(), program.getProgramName())));
		}

	}
}
