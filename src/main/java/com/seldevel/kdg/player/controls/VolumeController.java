package com.seldevel.kdg.player.controls;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.popup.VolumePopup;
import com.seldevel.kdg.util.DeviceUtils;

/**
 * Manages media audio volume.
 */
public final class VolumeController implements AudioManager.OnAudioFocusChangeListener, HeadsetConnectionStateReceiver.HeadsetStateListener {

    private Context context;

    private AudioManager audioManager;

    private boolean focused = false;

    private int savedVolume = 0;

    private boolean ducked = false;

    private VolumePopup volumeDialog;

    private ImageView volumeIcon;

    public ControlsListener controlListener;

    private boolean headsetConnected = false;

    private boolean pendingShow = false;

    /**
     * Popup slider changes go straight to the music stream, then the icon is refreshed because a
     * slider at 0 means muted.
     */
    private VolumePopup.VolumeListener volumeDialogListener = new VolumePopup.VolumeListener() {
        @Override
        public void onVolumeChanged(int newVolume) {
            setVolume(newVolume);
            updateIcon();
        }

        @Override
        public void onKeyEvent(KeyEvent event) {
            handleKeyEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (controlListener != null) {
                controlListener.onControlChanged(PanelType.VOLUME_PANEL, visible);
            }
        }
    };

    public VolumeController(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sets the volume icon.
     * 
     * @param volumeIcon The new volume icon.
     */
    public final void setVolumeIcon(ImageView volumeIcon) {
        // Detaches the click handler from the previous icon. A null argument only does this and
        // leaves the field pointing at the old view.
        if (this.volumeIcon != null) {
            this.volumeIcon.setOnClickListener(null);
        }

        if (volumeIcon != null) {
            this.volumeIcon = volumeIcon;
            this.volumeIcon.requestLayout();
            bindIconClick();
            updateIcon();
        }
    }

    private void bindIconClick() {
        if (volumeIcon != null) {
            volumeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showVolumeDialog();
                }
            });
        }
    }

    @Override
    public void onHeadsetStateChanged(boolean connected) {
        if (volumeIcon != null) {
            // Posted to the icon's UI thread so icon and popup updates run there whatever thread
            // reports the headset change.
            volumeIcon.post(new Runnable() {
                @Override
                public void run() {
                    updateIcon();
                    updateDialogVolume();
                }
            });
        }
    }

    /**
     * Handles key press.
     * 
     * @param event - contains key data.
     * @return - <code>true</code> when the key changed the stream here, else <code>false</code>, so the event is passed on.
     */
    public final boolean handleKeyEvent(KeyEvent event) {
        // The stream is changed only while this controller holds focus and
        // DeviceUtils.shouldHandleVolumeKeys() returns true. The icon is still refreshed below in
        // every case.
        if (DeviceUtils.shouldHandleVolumeKeys() && focused) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volumeDown();
                    if (isDialogShowing()) {
                        updateDialogVolume();
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_UP:
                    volumeUp();
                    if (isDialogShowing()) {
                        updateDialogVolume();
                    }
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    // Muted means a level of exactly 0, so the key toggles between 0 and the saved
                    // level.
                    toggleMute(!isMuted());
                    updateDialogVolume();
                    break;

                default:
                    break;
            }
        }

        // A volume key handled above is consumed, so the system does not change the stream a second
        // time. The icon is refreshed after any volume key because the level may have changed.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                updateIcon();
                return DeviceUtils.shouldHandleVolumeKeys() && focused;

            default:
                return false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking saves the level and drops to 1; regaining focus after a duck restores it, e.g.
        // 12 -> 1 -> 12. Other focus changes leave the volume as it is. savedVolume is shared with mute.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            savedVolume = getCurrentVolume();
            ducked = true;
            setVolume(1);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && ducked) {
            ducked = false;
            setVolume(savedVolume);
        }
        
        updateDialogVolume();
    }

    /**
     * In case of focus change listener to audio manager is set.
     * 
     * @param newValue Value of focus.
     */
    public final void setFocused(boolean newValue) {
        // Focus is requested or abandoned only on a real change, so repeated calls with the same
        // value do nothing.
        if (focused != newValue) {
            focused = newValue;
            updateAudioFocus();
        }
    }

    /**
     * Requests audio focus if necessary.
     */
    public final void updateAudioFocus() {
        requestOrAbandonFocus(focused);
    }

    /**
     * Requests audio focus for playback .
     * 
     * @param request - true for request focus, false - for abandon.
     */
    private void requestOrAbandonFocus(boolean request) {
        if (request) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Save headset status.
     * 
     * @param connected <code>true</code> for connected headset, <code>false</code> otherwise
     */
    public final void setHeadsetConnected(boolean connected) {
        headsetConnected = connected;
        // A show requested while no headset is connected is deferred until connection. A
        // disconnect hides the popup and drops the deferred show.
        if (headsetConnected) {
            if (pendingShow) {
                showVolumeDialog();
            }
        }
        else {
            hideVolumeDialog();
        }
    }

    /**
     * Updates volume icon.
     */
    public final void updateIcon() {
        if (volumeIcon != null) {
            if (isMuted()) {
                volumeIcon.setImageResource(R.drawable.volume_icon_mute);
            }
            else {
                volumeIcon.setImageResource(R.drawable.volume_icon);
            }
        }
    }

    /**
     * Updates volume progress view.
     */
    private void updateDialogVolume() {
        if (volumeDialog != null && volumeDialog.isShowing()) {
            volumeDialog.setProgressAndMax(getCurrentVolume(), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Shows VolumeDialog.
     */
    private void showVolumeDialog() {
        // A new popup is created only when none is showing and an icon exists to anchor it.
        // Otherwise only its progress is refreshed.
        if (headsetConnected) {
            if (!isDialogShowing() && volumeIcon != null) {
                volumeDialog = new VolumePopup(context);
                volumeDialog.listener = volumeDialogListener;
                volumeDialog.show(volumeIcon);
            }
            updateDialogVolume();
            pendingShow = false;
        }
        else {
            pendingShow = true;
        }
    }

    /**
     * Checks if dialog image is visible.
     * 
     * @return <code>True</code> if it is, <code>False</code> otherwise.
     */
    public final boolean isDialogShowing() {
        return volumeDialog != null && volumeDialog.isShowing();
    }

    /**
     * Hides VolumeDialog.
     */
    public final void hideVolumeDialog() {
        if (volumeDialog != null && volumeDialog.isShowing()) {
            volumeDialog.dismiss();
        }

        // The reference is always dropped, so the next show builds a fresh popup.
        pendingShow = false;
        volumeDialog = null;
    }

    /**
     * Turns sound off of on.
     * 
     * @param mute <code>true</code> if no sound required, <code>false</code> otherwise.
     */
    private void toggleMute(boolean mute) {
        // Unmuting restores savedVolume and resets it to 0. If nothing was saved, the level stays
        // 0 and the stream stays muted.
        if (isMuted() && !mute) {
            setVolume(savedVolume);
            savedVolume = 0;
        }
        else if (!isMuted() && mute) {
            savedVolume = getCurrentVolume();
            setVolume(0);
        }
    }

    /**
     * Checks if audio stream is muted.
     * 
     * @return <code>true</code> if audio stream is muted.
     */
    private boolean isMuted() {
        return getCurrentVolume() == 0;
    }

    /**
     * Sets volume type STREAM_MUSIC.
     * 
     * @param value Volume value to set.
     */
    public final void setVolume(int value) {
        // Out-of-range values are ignored rather than clamped. With a maximum of 15, volumeUp at
        // 15 and volumeDown at 0 do nothing.
        boolean valid = value >= 0 && value <= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (valid) {
            // Flags 0 shows no system volume UI and plays no sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }

    /**
     * Increase current volume.
     */
    private void volumeUp() {
        setVolume(getCurrentVolume() + 1);
    }

    /**
     * Decrease current volume.
     */
    private void volumeDown() {
        setVolume(getCurrentVolume() - 1);
    }

    /**
     * Returns current audio stream type STREAM_MUSIC level.
     * 
     * @return Current volume as Integer.
     */
    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
