/*
 * Binds a list of channels to grid cells and pairs each with a program cached by media id. When a
 * cell is attached and has no cached program, or one not covering the current time, it asks
 * MediaListManager for the EPG at that instant and records the request id by external id.
 * Detaching cancels such a pending request. Results arrive through epgListener, which clears the
 * pending entry, stores the first program or null, and refreshes that row. The fragment fills
 * mediaList and clears the maps directly, so mediaList order defines row positions.
 */
package com.seldevel.kdg.fragments.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.epg.EpgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the channels and their current programs in the home page
 */

public final class HomeAdapter extends RecyclerView.Adapter {
    /*
        Size of the item thumbs
     */
    private Size thumbSize;

    List<Media> mediaList;

    /**
     * Keyed by media id; a key mapped to null means the lookup finished with no program, which
     * onBindViewHolder passes on through the containsKey flag.
     */
    final Map<String, EPGProgram> programs;
    /**
     * External id to request id of EPG loads still in flight, used to avoid duplicate requests and
     * to cancel them on detach.
     */
    final Map<String, Integer> pendingEpgRequests;

    private EpgManager.ProgramsListener epgListener = new EpgManager.ProgramsListener() {
        @Override
        public final void onPrograms(String externalId, List<EPGProgram> programs, long fromDate, long toDate) {
            pendingEpgRequests.remove(externalId);
            // Only the first returned program is kept; an empty result is stored as null so the
            // row counts as loaded.
            if (programs.size() > 0) {
                final Media media = MediaListManager.getInstance().findByExternalId(externalId);
                if (media != null) {
                    putProgram(media, programs.get(0));
                }
            } else {
                final Media media = MediaListManager.getInstance().findByExternalId(externalId);
                if (media != null) {
                    putProgram(media, null);
                }
            }
        }
    };

    public HomeAdapter(Size thumbSize) {
        this.mediaList = new ArrayList<>();
        this.programs = new HashMap<>();
        this.pendingEpgRequests = new HashMap<>();
        this.thumbSize = thumbSize;
    }

    public final void putProgram(Media media, EPGProgram program) {
        programs.put(media.getId(), program);
        // The row is found with indexOf, so this relies on mediaList holding an equal Media.
        notifyItemChanged(mediaList.indexOf(media));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.fragment_home_item, viewGroup, false);
        HomeItemViewHolder holder = new HomeItemViewHolder(v, thumbSize);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HomeItemViewHolder holder = (HomeItemViewHolder) viewHolder;
        final Media media = mediaList.get(i);
        holder.bind(programs.get(media.getId()), media, programs.containsKey(media.getId()), System.currentTimeMillis(), false);
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        HomeItemViewHolder holder = (HomeItemViewHolder) viewHolder;

        super.onViewAttachedToWindow(holder);

        final Media item = (Media) getMedia(holder.getPosition());
        if (item != null) {
            final String externalId = MediaListManager.getInstance().getExternalIdFor(item);
            EPGProgram program = programs.get(item.getId());
            // A request is made when nothing is cached or the cached program does not cover the
            // current time, and only if none is already pending for this external id.
            if (program == null || !program.isInTimeFrame(System.currentTimeMillis(), System.currentTimeMillis())) {
                if (!pendingEpgRequests.containsKey(externalId)) {
                    final long now = System.currentTimeMillis();
                    final int id = MediaListManager.getInstance().loadEpg(externalId, now, now, epgListener);
                    pendingEpgRequests.put(externalId, id);
                }
            }
        }
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        HomeItemViewHolder holder = (HomeItemViewHolder) viewHolder;
        super.onViewDetachedFromWindow(holder);
        final Media item = (Media) getMedia(holder.getPosition());
        if (item != null) {
            final String externalId = MediaListManager.getInstance().getExternalIdFor(item);

            // The entry is removed before cancelling, so a later attach of the same item can issue
            // a new request.
            if (pendingEpgRequests.containsKey(externalId)) {
                final Integer requestId = pendingEpgRequests.remove(externalId);
                EpgManager.getInstance().cancelProgramsRequest(requestId);
            }
        }
    }

    @Override
    public final int getItemCount() {
        return mediaList.size();
    }

    /**
     * Returns null for an out-of-range index, such as the negative position of a holder not bound
     * to a row.
     */
    public final Object getMedia(int index) {
        if (index >= 0 && index < mediaList.size()) {
            return mediaList.get(index);
        } else {
            return null;
        }
    }

    public final EPGProgram getProgram(Media media) {
        return programs.get(media.getId());
    }
}
