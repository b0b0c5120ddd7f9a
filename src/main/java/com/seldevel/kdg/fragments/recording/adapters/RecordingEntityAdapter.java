/*
 * Lists recording entities in a RecyclerView and keeps, per channel media, the EPG program airing
 * now. setData replaces the media and entity lists, drops cached programs and pending request ids,
 * then redraws everything. When a row is attached to the window, the current program for its media
 * is requested through MediaListManager unless a cached program still covers this moment or a load
 * for that channel is pending. Detaching the row cancels that load. The shared listener stores the
 * first program returned, or null, and refreshes through updateProgram, so at most one load per
 * external channel id is in flight.
 */
package com.seldevel.kdg.fragments.recording.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.recording.RecordingItemImageListener;
import com.seldevel.kdg.fragments.recording.RecordingItemViewHolder;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.Size;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows recording entities: series rows are drawn here, and all other rows go to holder.bind. EPG
 * lookups use the channel media attached to the entity at the same position.
 */
public class RecordingEntityAdapter extends RecyclerView.Adapter<RecordingItemViewHolder> {

    private static final String TAG = "a";

    /**
     * Searched for the channel of series rows, and its index decides which position updateProgram
     * redraws.
     */
    private List<Media> mediaList = new ArrayList<>();
    public List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities = new ArrayList<>();
    /**
     * Keyed by media id. A null value stored after an empty EPG answer reads back as null, so the
     * next attach requests the program again.
     */
    public Map<String, EPGProgram> programsByMediaId = new HashMap<>();
    /**
     * Keyed by external channel id, holding the id returned by loadEpg. A key being present blocks
     * a second load for that channel until the answer arrives or the row detaches.
     */
    private Map<String, Integer> epgRequestIds = new HashMap<>();

    /**
     * When true, series rows show the folder's scheduled count. When false, they count the
     * recordings in the folder whose status is not Booked.
     */
    public boolean showScheduledCounts;

    private Size actionListener;

    public RecordingEntityAdapter(Size actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Caches the program under the media id and asks the list to redraw the position given by the
     * media's index in mediaList.
     */
    public void updateProgram(Media media, EPGProgram program) {
        programsByMediaId.put(media.getId(), program);
        notifyItemChanged(mediaList.indexOf(media));
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * Past the end of entities, or for an entity without media, this returns null, so those rows
     * start and cancel no EPG loads.
     */
    public Object getItem(int position) {
        if (position >= 0 && position < entities.size()) {
            return entities.get(position).getMedia();
        }
        return null;
    }

    /**
     * Both arguments are copied into the adapter's own lists, so later changes to the caller's
     * lists do not show here, and null or empty input leaves the adapter empty. Clearing the
     * request ids lets rows of the new data start their own EPG loads.
     */
    public void setData(List<Media> mediaList, List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        this.mediaList.clear();
        this.programsByMediaId.clear();
        this.epgRequestIds.clear();

        this.entities.clear();

        if (!ListUtils.isEmpty(mediaList)){
            this.mediaList.addAll(mediaList);
        }

        if (!ListUtils.isEmpty(entities)) {
            this.entities.addAll(entities);
        }

        notifyDataSetChanged();
    }

    @Override
    public RecordingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recording_item, parent, false);
        return new RecordingItemViewHolder(view, actionListener);
    }

    @Override
    public void onBindViewHolder(RecordingItemViewHolder holder, final int position) {
        final RecordingResponse.RecordingEntityContainer.RecordingEntity entity = this.entities.get(position);

        // Series rows are drawn here; every other entity is handed to holder.bind with its
        // recording and media.
        if (RecordingEntityUtils.isSeries(entity)){
            // attach the channel media matching the recording definition
            for (Media media : mediaList){
                // The media's KDSP_ID meta is compared with the definition's channel id. The loop
                // does not stop at a match, so the last matching media wins. setMedia changes the
                // entity itself, which is where getItem later finds the media when the row
                // attaches.
                if (TextUtils.equals(media.getMeta("KDSP_ID"), entity.getRecordingDefinition().getChannelId())){
                    entity.setMedia(media);
                }
            }

            boolean showScheduled = showScheduledCounts;

            holder.reset();
            holder.bigImageContainer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps bigImage's space in the layout; the series picture is drawn into
            // bigImage1 instead.
            holder.bigImage.setVisibility(View.INVISIBLE);


            // {{ header
            if (entity.getRecordingFolder() != null) {
                String name = entity.getRecordingFolder().getName();
                holder.header.setText(name);
            }
            // }}

            int scheduledCount = 0;
            // {{ subtitle details
            {
                // Example with showScheduledCounts false and three recordings, one of them Booked:
                // scheduledCount becomes 2, giving the episodes text with 2. A count of 0 falls
                // back to the whole_series text.
                RecordingResponse.RecordingEntityContainer.RecordingsInFolder recordingsInFolder = entity.getRecordingsInFolder();

                if (recordingsInFolder != null) {
                    if (showScheduled) {
                        scheduledCount = recordingsInFolder.getScheduledCount();
                    }
                    else {
                        // count the recordings that are not booked
                        if (entity.getRecordingsInFolder() != null) {
                            for (RecordingResponse.RecordingEntityContainer.Recording recording : entity.getRecordingsInFolder().optRecordings()) {
                                if (recording.getRecordingStatus() != RecordingResponse.RecordingEntityContainer.Recording.Status.Booked) {
                                    scheduledCount++;
                                }
                            }
                        }
                    }

                    String details;
                    if (scheduledCount > 0) {
                        details = String.format(holder.header.getContext().getString(R.string.episodes), scheduledCount);
                    } else {
                        details = holder.header.getContext().getString(R.string.whole_series);
                    }

                    if (holder.details != null) {
                        holder.details.setVisibility(View.VISIBLE);
                        holder.details.setText(details);
                    }

                    if (holder.duration != null) {
                        holder.duration.setVisibility(View.GONE);
                    }
                } else {
                    // hide them
                    if (holder.details != null) {
                        holder.details.setVisibility(View.GONE);
                    }

                    if (holder.duration != null) {
                        holder.duration.setVisibility(View.GONE);
                    }
                }
            }
            // }}


            RecordingResponse.RecordingEntityContainer.Recording successRecording = null;

            // The first recording in the folder supplies the row's picture, and the list is also
            // scanned for an active recording.
            List<RecordingResponse.RecordingEntityContainer.Recording> recordings = entity.optRecordingsInFolder().optRecordings();
            if (!recordings.isEmpty()) {
                successRecording = recordings.get(0);
            }

            String imageUrl;
            if (successRecording != null) {
                String pictureUrl = (successRecording.getProgramInfo() != null) ? successRecording.getProgramInfo().getPicture() : null;
                // The prefix and the picture path are joined with no separator between them, and a
                // missing or empty picture leaves imageUrl null.
                imageUrl = TextUtils.isEmpty(pictureUrl) ? null : String.format("%s%s", SeldevelSDK.getApiClient().imagePrefix, pictureUrl);

                // series always get the series indicator
                holder.showRecordingIndicator(R.drawable.record_series_icon, false);
                for (RecordingResponse.RecordingEntityContainer.Recording r : recordings){
                    // The active indicator is shown only when a recording has status Recording and
                    // the definition's isStatus is false. The loop stops at the first such
                    // recording.
                    if (r.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording && !entity.getRecordingDefinition().isStatus()) {
                        // an airing of the series is being recorded
                        holder.showRecordingIndicator(R.drawable.record_series_icon, true);
                        break;
                    }
                }
            } else {
                imageUrl = null;
            }

            // handle image loading
            if (TextUtils.isEmpty(imageUrl)) {
                // The holder's pending image load is cancelled so that a late result cannot draw
                // onto the reused row. bigImage1 then gets back the holder's imageSize and a plain
                // default background.
                if (holder.imageRequest != null) {
                    holder.imageRequest.cancelRequest();
                    holder.imageRequest = null;
                }
                // reset layout params
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.bigImage1.getLayoutParams();
                lp.width = holder.imageSize.width;
                lp.height = holder.imageSize.height;
                holder.bigImage1.setLayoutParams(lp);

                holder.bigImage1.setImageResource(R.color.home_item_default_background);
            } else {
                final ImageView target = holder.bigImage1;
                final ImageView otherTarget1 = holder.bigImage2;
                final ImageView otherTarget2 = holder.bigImage3;

                // The earlier load is cancelled and the target cleared before the new load starts.
                // bigImage2 and bigImage3 are handed to the listener along with the target.
                if (holder.imageRequest != null) {
                    holder.imageRequest.cancelRequest();
                    holder.imageRequest = null;
                    target.setImageResource(0);
                }
                holder.imageRequest = ImageManager.getInstance().loadImage(imageUrl, target,
                        holder.imageSize.width, holder.imageSize.height, 0, 1, ImageView.ScaleType.CENTER_CROP,
                        new RecordingItemImageListener(holder, target, otherTarget1, otherTarget2));
            }


            // {{{ logo

            holder.bindLogo(entity.getMedia());

            // }}}

            holder.failedIndicator.setVisibility(View.GONE);
            // Series rows never show the failure marks.
            holder.failOverlay.setVisibility(View.GONE);

        } else {
            holder.bind(entity, entity.getRecording(), entity.getMedia());
        }

    }


    @Override
    public void onViewAttachedToWindow(RecordingItemViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // fetch EPG
        Object item = getItem(holder.getPosition());
        if (item instanceof Media){
            final Media media = (Media) item;
            final String externalId = MediaListManager.getInstance().getExternalIdFor(media);
            EPGProgram program = this.programsByMediaId.get(media.getId());

            // Start and end are both now, so the request asks for the program airing at this
            // moment. A cached program is reused only while it covers now.
            if (program == null || (!program.isInTimeFrame(System.currentTimeMillis(), System.currentTimeMillis()))) {
                // Prevents a second load while one is pending for the same channel.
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
        // cancel EPG request
        Object item = getItem(holder.getPosition());
        // Only a pending load is cancelled, and its id is removed so a later attach can request
        // again.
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
     * Shared by every row. The request id is dropped first so the channel can be loaded again. The
     * first program returned is used, an empty answer stores null, and a channel that maps to no
     * media is ignored.
     */
    private final EpgManager.ProgramsListener epgListener = new EpgManager.ProgramsListener() {
        @Override
        public void onPrograms(String externalChannelId, List<EPGProgram> programList, long startTime, long endTime) {
            epgRequestIds.remove(externalChannelId);
            if (programList.size() > 0){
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
