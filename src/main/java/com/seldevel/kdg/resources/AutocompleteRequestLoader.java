/*
 * Wraps ApiManager's autocomplete call: each search first cancels the request id kept from the
 * previous search, then stores the new id. Replies reach the Listener together with the query that
 * started them. Success and error both end in a single callback whose list is never null.
 */
package com.seldevel.kdg.resources;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the backend for EPG autocomplete suggestions (GetEPGAutoComplete). Only the latest request
 * is kept: a new search cancels the one still in flight.
 */
public final class AutocompleteRequestLoader {

    public interface Listener {
        void onSuggestionsLoaded(String query, List<String> suggestions);
    }

    private final Listener listener;
    /**
     * -1 until the first search, and that is the value the first cancelRequest call receives.
     */
    private int requestId = -1;

    public AutocompleteRequestLoader(Listener listener) {
        this.listener = listener;
    }

    public void search(final String query) {
        ApiManager.getInstance().cancelRequest(requestId);
        requestId = ApiManager.getInstance().getEpgAutoComplete(query, new ApiListener<List<String>>() {
            @Override
            public void onSuccess(ApiManager.ResponseWrapper<List<String>> response) {
                List<String> suggestions = response.getResponse();
                // A null response becomes an empty list, just as on error, so the listener only
                // ever has to handle lists.
                listener.onSuggestionsLoaded(query, suggestions != null ? suggestions : new ArrayList<String>());
            }

            @Override
            public void onError(ApiManager.ErrorType error) {
                listener.onSuggestionsLoaded(query, new ArrayList<String>());
            }
        });
    }
}
