/*
 * Lets views ask their host to play a channel or EPG program, check playback availability, and
 * refresh program lists.
 */
package com.seldevel.kdg.activities.abs;

import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

public interface ProgramActionListener {
	public void playProgram(Media program, EPGProgram epgProgram, ActionEvent event);

	public boolean isPlaybackAvailable();

	public void refreshPrograms();
}
