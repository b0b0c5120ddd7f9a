/*
 * Receives the channel list from the server and keeps only the channels that carry a usable media
 * id. It then asks the manager to load their media, and that step later answers the pending
 * callbacks. On error it fails every pending callback itself and clears loadingChannels, so a new
 * load can start.
 */
package com.seldevel.sdk.logic.epg;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.utils.trace.Tracer;

import java.util.List;

public final class ChannelsResponseListener implements ApiListener<List<EPGChannel>> {

    final EpgManager manager;
    final ApiListener listener;

    public ChannelsResponseListener(EpgManager manager, ApiListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ApiManager.ResponseWrapper<List<EPGChannel>> result) {

        Tracer.endTrace("EpgManager.populateEpgChannels");
        List<EPGChannel> channels = result.getResponse();

        //internal channel objects
        for (EPGChannel channel : channels) {
            // Null channels are skipped, and so are channels whose media id is missing or "0",
            // since these could never be matched to a media later.
            if (channel == null || channel.getMediaId() == null || channel.getMediaId().equals("0")) {
                continue;
            }
            manager.channels.add(channel);

        }

        //get the medias
        manager.loadChannelMedias();

    }

    @Override
    public void onError(ApiManager.ErrorType errorType) {
        for (ApiListener<Boolean> cb : manager.pendingCallbacks) {
            Tracer.endTrace("EpgManager.populateEpgChannels");
            if (cb != null) {
                cb.onError(errorType);
            }
        }
        manager.pendingCallbacks.clear();
        manager.loadingChannels = false;


    }

}
