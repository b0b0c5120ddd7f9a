/*
 * Shows a colored message banner on a host activity and hides it after a delay set by the toast
 * style, by playing a hide animation. The public fields (weak activity reference, banner, message
 * text, icon) must be set from outside; show returns without effect if the activity is gone or the
 * banner is null. A Handler posts hideRunnable after the style's duration, and the animation's end
 * listener sets the banner to GONE and clears the animating flag. A static helper maps recording
 * popup actions to the matching failure message resource.
 */
package com.seldevel.kdg.fragments.overlay;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.widget.common.KDGTextView;

import java.lang.ref.WeakReference;

public final class StatusOverlay {

    public WeakReference<Activity> activityRef;
    public LinearLayout banner;
    public KDGTextView messageText;
    public ImageView icon;
    /**
     * True from the start to the end of the hide animation; while it is set, show ignores new
     * messages, so a message that arrives during the animation is dropped.
     */
    boolean animating;
    private Handler handler = new Handler();
    private Runnable hideRunnable;

    /**
     * Show a banner
     *
     * @param toastStyle the banner style, which determines the color and the display time
     * @param message    the title of the message
     */
    public final void show(ToastStyle toastStyle, String message) {
        if (activityRef != null && activityRef.get() != null) {
            final Activity hostActivity = activityRef.get();

            if (banner != null) {
                // skip while the banner is animating
                if (animating) {

                    // do nothing!
                } else {
                    // An empty or null message shows nothing for the Success style; every other
                    // style falls back to the internal server error string.
                    if (TextUtils.isEmpty(message)) {
                        if (toastStyle == ToastStyle.Success) {
                            return;
                        }
                        message = hostActivity.getString(R.string.internal_server_error);
                    }

                    banner.setBackgroundColor(hostActivity.getResources().getColor(toastStyle.color));
                    messageText.setText(message);

                    // Prepare animations
                    banner.clearAnimation();
                    // Removing the earlier pending hide means a new message restarts the timer, so
                    // a second banner is not hidden early by the first call's delay.
                    handler.removeCallbacks(hideRunnable);

                    // show the banner
                    banner.setVisibility(View.VISIBLE);
                    // The animation is loaded now but started only later by hideRunnable; the
                    // banner appears at once without animation.
                    final Animation animation = AnimationUtils.loadAnimation(hostActivity.getApplicationContext(), R.anim.popup_hide_to_up_animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public final void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                            // do nothing
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            banner.clearAnimation();
                            banner.setVisibility(View.GONE);
                            animating = false;
                        }
                    });

                    hideRunnable = new Runnable() {

                        @Override
                        public final void run() {
                            banner.startAnimation(animation);
                        }
                    };

                    // postDelayed takes milliseconds, so toastStyle.duration is how long the
                    // banner stays before the hide animation starts.
                    handler.postDelayed(hideRunnable, toastStyle.duration);

                }
            }
        }
    }

    /**
     * Returns -1 for any item outside the six recording, delete and cancel cases, so callers must
     * check for it before using the value as a string resource.
     */
    public final static int getErrorMessageResId(RecordingPopupWindow.PopupItem item) {
        int resId = -1;

        switch (item) {
            case RecordEpisode:
            case RecordSeries:
                resId = R.string.recording_overlay_failed_recording;
                break;
            case DeleteEpisode:
            case DeleteSeries:
                resId = R.string.recording_overlay_failed_delete;
                break;
            case CancelEpisode:
            case CancelSeries:
                resId = R.string.recording_overlay_failed_cancel;
                break;
        }

        return resId;
    }
}
