/*
 * Turns the Boolean result of a channel load into a map from each EPG channel to its media, then
 * passes that map to the wrapped listener. On a true response it sorts the manager's shared
 * channel list by channel number and walks it into a LinkedHashMap, so the listener gets the
 * channels in that order. Errors are forwarded, except a no-connection error, which is dropped.
 */
package com.seldevel.sdk.logic.epg;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.Media;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ChannelMapListener implements ApiListener<Boolean> {

        final EpgManager manager;
        final ApiListener listener;

    public ChannelMapListener(EpgManager manager, ApiListener listener) {
        this.manager = manager;
        this.listener = listener;
    }


    @Override
    public void onSuccess(ApiManager.ResponseWrapper<Boolean> result) {

        // A false response or a null listener returns here, and no callback is made at all.
        if (listener == null || !result.getResponse()) {
            return;
        }
        LinkedHashMap<EPGChannel, Media> map = new LinkedHashMap<EPGChannel, Media>();
        // Sorts manager.channels in place, so every later reader of the shared list also sees this
        // order.
        Collections.sort(manager.channels, manager.channelComparator);
        for (EPGChannel c : manager.channels) {
            Media m = manager.getMediaForChannel(c);
            map.put(c, m);

        }
        ApiManager.ResponseWrapper<Map<EPGChannel, Media>> wrapper = new ApiManager.ResponseWrapper<Map<EPGChannel, Media>>();
        wrapper.setResponse(map);
        listener.onSuccess(wrapper);

    }

    @Override
    public void onError(ApiManager.ErrorType errorType) {
        if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
            new StringBuilder(getClass().getSimpleName()).append("onError: ").append(errorType);
            return;
        }
        if (listener != null) {
            listener.onError(errorType);
        }

    }
}
