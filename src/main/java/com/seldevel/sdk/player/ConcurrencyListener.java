/*
 * Callback run when a media mark response reports concurrent playback.
 */
package com.seldevel.sdk.player;

public interface ConcurrencyListener {
	public void onConcurrent();
}
