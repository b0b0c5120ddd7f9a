/*
 * Callback for when a channel and one of its EPG programs are chosen together.
 */
package com.seldevel.kdg.player;

import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

public abstract interface MediaProgramListener
{
    public abstract void onMediaProgramSelected(Media media, EPGProgram program);
}
