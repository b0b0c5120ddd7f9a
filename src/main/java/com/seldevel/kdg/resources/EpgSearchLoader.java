/*
 * Forwards each search to ApiManager's programme search, cancelling the previously stored request
 * id first and then storing the new one. The Callback always gets the query that started the
 * request, so the caller can match results to the text.
 */
package com.seldevel.kdg.resources;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.catalog.EPGProgram;

import java.util.List;

/**
 * Searches EPG programmes by text (SearchEPGPrograms). A new search cancels the one in flight; a
 * failed search reports null programmes.
 */
public final class EpgSearchLoader {

    public interface Callback {
        void onResults(String query, List<EPGProgram> programs);
    }

    private final Callback callback;
    private int requestId = -1;

    public EpgSearchLoader(Callback callback) {
        this.callback = callback;
    }

    public void search(final String query) {
        ApiManager.getInstance().cancelRequest(requestId);
        requestId = ApiManager.getInstance().searchEpgPrograms(query, new ApiListener<List<EPGProgram>>() {
            @Override
            public void onSuccess(ApiManager.ResponseWrapper<List<EPGProgram>> response) {
                // The reply is passed on without a null check, unlike the autocomplete loader;
                // since the error path sends null anyway, callers must always handle null
                // programs.
                callback.onResults(query, response.getResponse());
            }

            @Override
            public void onError(ApiManager.ErrorType error) {
                callback.onResults(query, null);
            }
        });
    }
}
