/*
 * Two callbacks, each given the search bar's current text as one string.
 */
package com.seldevel.kdg.resources;

/**
 * Receives the search bar's text: typing arrives as onSuggestionSelected (autocomplete), the IME
 * submit as onQueryChanged (programme search).
 */
public interface SearchListener {

    void onQueryChanged(String query);

    void onSuggestionSelected(String query);
}
