/*
 * Login callback that captures the activity, media and program at construction and uses them
 * later. onOpenPage pushes a web view built from the entered credentials. onDismiss chains a
 * channel load after a successful login, then either plays the program with an analytics event or
 * falls back to the program info screen.
 */
package com.seldevel.kdg.activities;

import com.seldevel.kdg.WebViewFragment;
import com.seldevel.kdg.dialogs.LoginDialogFragment;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

/**
 * After a successful login and channel load, plays the given media and program with an EPG "play
 * from program description" event. If the channel load is cancelled, program info reopens. A
 * failed login does nothing.
 */
public final class PlayProgramLoginListener implements LoginDialogFragment.LoginListener
{
    final Media media;
    final EPGProgram program;
    final MainActivity activity;


    public PlayProgramLoginListener(MainActivity activity, Media media, EPGProgram program)
    {
        this.activity = activity;
        this.media = media;
        this.program = program;
    }

    @Override
    public final void onOpenPage(String user, String password)
    {
        // The login dialog is removed in the same back stack entry.
        activity.addFragmentToBackStack(WebViewFragment.newInstance(user, password));
    }

    @Override
    public final void onDismiss(boolean success)
    {
        // playProgram runs only from the onSuccess callback of loadChannelsThen, so within this
        // listener playback never starts before the channel load reports success; the anonymous
        // callback keeps the captured media and program until then.
        if (success)
            activity.loadChannelsThen(new MainActivity.ResultCallback()
            {
                @Override
                public void onSuccess()
                {
                    activity.playProgram(media, program, new ActionEvent("EPG", "play from program description", media.getName()));
                }

                @Override
                public void onCancel()
                {
                    activity.showProgramInfo(media, program);
                }
            });
    }
}
