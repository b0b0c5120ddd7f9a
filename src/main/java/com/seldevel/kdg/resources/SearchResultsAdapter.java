/*
 * Adapter for the search result grid; its data sits in public fields that the caller edits
 * directly. Each position maps to one programme. Binding looks up that programme's channel Media
 * by its EPG channel id string and hands both to a HomeItemViewHolder built with the fixed
 * thumbnail size.
 */
package com.seldevel.kdg.resources;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.home.HomeItemViewHolder;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search result grid: one Home tile per found programme, with its channel and date.
 * SearchResultFragment fills programs (sorted) and channels (keyed by EPG channel id).
 */
public final class SearchResultsAdapter extends RecyclerView.Adapter {

    public String query = "";
    public final List<EPGProgram> programs = new ArrayList<>();
    /**
     * A programme whose channel id has no entry here gets null media when it is bound.
     */
    public final Map<String, Media> channels = new HashMap<>();
    private final Size thumbSize;

    public SearchResultsAdapter(Size thumbSize) {
        this.thumbSize = thumbSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every position uses the same Home item layout; the adapter declares no other view types.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_item, parent, false);
        return new HomeItemViewHolder(v, thumbSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The clock is read on every bind, so a tile that is rebound later is judged against the
        // time of that later bind.
        EPGProgram program = getProgramAt(position);
        ((HomeItemViewHolder) viewHolder).bind(program, getMediaForProgram(program), true, System.currentTimeMillis(), true);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    public EPGProgram getProgramAt(int position) {
        return programs.get(position);
    }

    public Media getMediaForProgram(EPGProgram program) {
        return channels.get(program.getEPGChannelIdStr());
    }

    /**
     * Empties both collections and refreshes the grid in one call; code that edits the fields
     * directly has to make its own notify call.
     */
    public void clear() {
        programs.clear();
        channels.clear();
        notifyDataSetChanged();
    }
}
