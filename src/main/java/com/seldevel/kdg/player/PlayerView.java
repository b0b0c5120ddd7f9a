/*
 * Contract for a view that hosts the player: it attaches a View, takes a title and channel data
 * from player events, and can be released.
 */
package com.seldevel.kdg.player;

import android.content.Context;
import android.view.View;

import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;

public abstract interface PlayerView
{
    public abstract void attachView(View view);

    public abstract Context getContext();

    public abstract void release();

    public abstract void setChannelData(PlayerEvent event);

    public abstract void setTitle(String title);
}
