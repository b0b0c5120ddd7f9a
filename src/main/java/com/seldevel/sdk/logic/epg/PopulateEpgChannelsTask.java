/*
 * Ends the populate-channels trace and reports success (true) to its listener at once, without
 * touching the manager's channel data. The listener must not be null, because it is called without
 * a check.
 */
package com.seldevel.sdk.logic.epg;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.utils.trace.Tracer;

public final class PopulateEpgChannelsTask implements Runnable {

    final EpgManager manager;
    final ApiListener listener;

    public PopulateEpgChannelsTask(EpgManager manager, ApiListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {

        Tracer.endTrace("EpgManager.populateEpgChannels");

        ApiManager.ResponseWrapper<Boolean> response = new ApiManager.ResponseWrapper<Boolean>();
        response.setResponse(true);
        this.listener.onSuccess(response);

    }
}
