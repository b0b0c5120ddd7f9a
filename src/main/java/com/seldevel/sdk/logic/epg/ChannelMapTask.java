/*
 * Builds the same channel-to-media map as ChannelMapListener, but at once and without sorting. It
 * uses whatever channels and media the manager already holds, and hands the map to the listener on
 * the thread that runs the task.
 */
package com.seldevel.sdk.logic.epg;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.Media;

import java.util.HashMap;
import java.util.Map;

public final class ChannelMapTask implements Runnable {

    final EpgManager manager;
    final ApiListener listener;

    public ChannelMapTask(EpgManager manager, ApiListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {

        if (listener == null) {
            return;
        }
        // A HashMap keeps no order, unlike the LinkedHashMap built after a load.
        Map<EPGChannel, Media> map = new HashMap<EPGChannel, Media>();
        for (EPGChannel c : manager.channels) {
            Media m = manager.getMediaForChannel(c);
            map.put(c, m);

        }
        ApiManager.ResponseWrapper<Map<EPGChannel, Media>> wrapper = new ApiManager.ResponseWrapper<Map<EPGChannel, Media>>();
        wrapper.setResponse(map);
        listener.onSuccess(wrapper);

    }
}
