package com.seldevel.kdg.player.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Broadcast receiver for headset connection state.
 *
 */
public class HeadsetConnectionStateReceiver extends BroadcastReceiver {

    /**
     * Listener for headset state chaged.
     *
     */
    public interface HeadsetStateListener {
        void onHeadsetStateChanged(boolean headsetConnected);
    }

    public Context context;
    public HeadsetStateListener listener;

    /**
     * C'tor.
     *
     * @param context
     *            Relevant context.
     */
    public HeadsetConnectionStateReceiver(Context context) {
        this.context = context;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Broadcasts that arrive before a listener is set are dropped, not queued.
		if (listener != null) {
            // Any ACTION_AUDIO_BECOMING_NOISY broadcast is reported as a disconnect. An
            // ACTION_HEADSET_PLUG broadcast reports the plug state from its "state" extra (1 is
            // plugged in).
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Disconnected
                listener.onHeadsetStateChanged(false);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                listener.onHeadsetStateChanged(intent.getIntExtra("state", 0) == 1);
            }
        } 
	}

}
