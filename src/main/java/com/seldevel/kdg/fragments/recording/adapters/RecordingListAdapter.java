/*
 * Lists the single recordings of one folder or series entity, binding each with its parent entity
 * and its channel media. setData keeps recordings whose channel id is not 0: with groupByDate only
 * Booked ones, in reversed order, and otherwise every recording that is not Booked. A recording's
 * media is the entry of mediaList whose KDSP_ID meta equals its channel id. EPG programs follow
 * the same attach, detach and listener steps as the entity adapter, cached by media id with at
 * most one load per external channel id.
 */
package com.seldevel.kdg.fragments.recording.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.recording.RecordingItemViewHolder;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.epg.EpgManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecordingListAdapter extends RecyclerView.Adapter<RecordingItemViewHolder> {

    private List<Media> mediaList = new ArrayList<>();
    /**
     * Replaced in setData by the list that sortRecordings returns, which is the same list object.
     */
    public List<RecordingResponse.RecordingEntityContainer.Recording> recordings = new ArrayList<>();
    /**
     * Passed as the parent to every bind.
     */
    public RecordingResponse.RecordingEntityContainer.RecordingEntity parentEntity;
    public Map<String, EPGProgram> programsByMediaId = new HashMap<>();
    private Map<String, Integer> epgRequestIds = new HashMap<>();
    private Size actionListener;

    public RecordingListAdapter(Size actionListener) {
        this.actionListener = actionListener;
    }

    public void updateProgram(Media media, EPGProgram program) {
        programsByMediaId.put(media.getId(), program);
        notifyItemChanged(mediaList.indexOf(media));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * The channel media of the recording at this position (matched by KDSP_ID), or null.
     */
    public Media getItem(int position) {
        if (0 <= position && position < recordings.size()) {
            // The numeric channel id is turned into a string to compare with the KDSP_ID meta, and
            // the first match is returned.
            final String channelId = String.valueOf(recordings.get(position).optProgramInfo().getChannelId());
            for (Media m : mediaList) {
                if (TextUtils.equals(m.getMeta("KDSP_ID"), channelId)) {
                    return m;
                }
            }
        }
        return null;
    }

    public void setData(List<Media> mediaList,
                        RecordingResponse.RecordingEntityContainer.RecordingEntity entity,
                        boolean groupByDate) {
        this.mediaList.clear();
        this.recordings.clear();
        this.programsByMediaId.clear();
        this.epgRequestIds.clear();

        if (null != mediaList) {
            this.mediaList.addAll(mediaList);
        }

        this.parentEntity = entity;
        // collectRecordings appends to this.recordings, so the list must be cleared before it
        // runs.
        collectRecordings(parentEntity, groupByDate);
        this.recordings = sortRecordings(this.recordings, groupByDate);

        notifyDataSetChanged();
    }

    /**
     * Reverses in place and returns the same list; for example [A, B, C] becomes [C, B, A].
     * Without groupByDate the order from the entity is kept.
     */
    private static List<RecordingResponse.RecordingEntityContainer.Recording> sortRecordings(List<RecordingResponse.RecordingEntityContainer.Recording> recordings, boolean groupByDate) {
        if (groupByDate) {
            Collections.reverse(recordings);
        }

        return recordings;
    }

    /**
     * Entities that are neither folder nor series add no rows.
     */
    private void collectRecordings(RecordingResponse.RecordingEntityContainer.RecordingEntity entity, boolean groupByDate) {
        if (RecordingEntityUtils.isFolder(entity) || RecordingEntityUtils.isSeries(entity)) {
            for (RecordingResponse.RecordingEntityContainer.Recording r : entity.optRecordingsInFolder().optRecordings()) {
                // Recordings with channel id 0 are skipped, since no media could match them.
                if (r.optProgramInfo().getChannelId() != 0) {
                    if (groupByDate) {
                        if (r.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Booked) {
                            recordings.add(r);
                        }
                    } else {
                        if (r.getRecordingStatus() != RecordingResponse.RecordingEntityContainer.Recording.Status.Booked) {
                            recordings.add(r);
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions outside the list give null.
     */
    public RecordingResponse.RecordingEntityContainer.Recording getRecording(int position) {
        if (0 <= position && position < recordings.size()) {
            return recordings.get(position);
        }
        return null;
    }

    @Override
    public RecordingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recording_item, parent, false);
        return new RecordingItemViewHolder(view, actionListener);
    }

    @Override
    public void onBindViewHolder(RecordingItemViewHolder holder, final int position) {
        final RecordingResponse.RecordingEntityContainer.Recording recording = this.recordings.get(position);

        Media media = null;
        for (Media m : mediaList) {
            if (TextUtils.equals(m.getMeta("KDSP_ID"), String.valueOf(recording.optProgramInfo().getChannelId()))) {
                media = m;
                break;
            }
        }

        // Without a matching media the holder is not bound.
        if (media != null) {
            holder.bind(this.parentEntity, recording, media);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecordingItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // As in the entity adapter, the row's channel media is looked up, and one EPG load per
        // channel is allowed.
        Object item = getItem(holder.getPosition());
        if (item instanceof Media) {
            final Media media = (Media) item;
            final String externalId = MediaListManager.getInstance().getExternalIdFor(media);
            EPGProgram program = this.programsByMediaId.get(media.getId());
            // Start and end are both now, so only the program airing at this moment is requested.
            if (program == null || (!program.isInTimeFrame(System.currentTimeMillis(), System.currentTimeMillis()))) {
                if (!epgRequestIds.containsKey(externalId)) {
                    long time = System.currentTimeMillis();
                    final int requestId = MediaListManager.getInstance().loadEpg(externalId, time, time, epgListener);
                    epgRequestIds.put(externalId, requestId);
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecordingItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only a pending load is cancelled, and its id is removed so the next attach can request
        // again.
        Object item = getItem(holder.getPosition());
        if (item instanceof Media) {
            Media media = (Media) item;
            String externalId = MediaListManager.getInstance().getExternalIdFor(media);
            if (epgRequestIds.containsKey(externalId)) {
                Integer requestId = epgRequestIds.remove(externalId);
                EpgManager.getInstance().cancelProgramsRequest(requestId);
            }
        }
    }

    /**
     * Dropping the request id first lets the channel be loaded again. An empty answer stores null
     * for the media, and a channel that maps to no media is ignored.
     */
    private final EpgManager.ProgramsListener epgListener = new EpgManager.ProgramsListener() {

        @Override
        public void onPrograms(String externalChannelId, List<EPGProgram> programList, long startTime, long endTime) {
            epgRequestIds.remove(externalChannelId);
            if (programList.size() > 0) {
                EPGProgram chosenProgram = programList.get(0);
                Media media = MediaListManager.getInstance().findByExternalId(externalChannelId);
                if (media != null) {
                    updateProgram(media, chosenProgram);
                }
            } else {
                Media media = MediaListManager.getInstance().findByExternalId(externalChannelId);
                if (media != null) {
                    updateProgram(media, null);
                }
            }
        }
    };

}
