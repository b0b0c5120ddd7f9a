/*
 * Callbacks a player broadcasts to its observers: errors, timer positions, progress values,
 * created views and lifecycle events.
 */
package com.seldevel.sdk.player;

import android.view.View;

import com.seldevel.sdk.player.PlayerTypes.PlayerError;
import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;

public interface PlayerObserver {
	public void onError(PlayerError error, String description);
	public void onPosition(int position);
	public void onProgress(int progress);
	public void onView(View view);
	public void onEvent(PlayerEvent event);
}
