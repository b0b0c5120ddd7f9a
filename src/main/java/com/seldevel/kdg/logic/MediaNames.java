/*
 * Builds a display title from the media's "Channel number" meta and its name, separated by a
 * space; null media gives "".
 */
package com.seldevel.kdg.logic;

import com.seldevel.sdk.catalog.Media;

public final class MediaNames
{
    public static String formatMediaTitle(Media media)
    {
        if (media == null) return "";
        String channelNumber = media.getMeta("Channel number");
        return String.format("%s %s", channelNumber, media.getName());
    }
}
