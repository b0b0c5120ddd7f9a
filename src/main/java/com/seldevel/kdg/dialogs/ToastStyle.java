/*
 * Pairs each toast style with a colour resource and a duration: 4500 for success, 10000 for fail
 * and warning.
 */
package com.seldevel.kdg.dialogs;

import com.kabeldeutschland.tvapp.R;

public enum ToastStyle {
    Success(R.color.toast_callback_message_green, 4500L),
    Fail(R.color.toast_callback_message_red, 10000L),
    Warning(R.color.toast_callback_message_yellow, 10000L);

    public int color;
    public long duration;

    ToastStyle(int color, long duration) {
        this.color = color;
        this.duration = duration;
    }
}
