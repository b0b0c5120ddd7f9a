/*
 * List adapter with one page per channel, each holding a horizontal program list built fresh on
 * every bind. getView looks up the channel's programs in programsByChannel and, when they are
 * absent, calls requestPrograms, which starts one EPG load per external id and records it in
 * requestIds. epgListener later stores the result, clears the pending entry and refreshes the
 * list, or marks it dirty while paused. setChannels replaces the channels, cancels every pending
 * load and empties the caches, and airingChannels lets a bind notice that a channel's first
 * program has ended and reload it.
 */
package com.seldevel.kdg.fragments.player.info;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.widget.infopanel.AbsSwipeHorizontalListView;
import com.seldevel.kdg.widget.infopanel.InfopanelProgramsListView;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One full-height page per channel, each with a horizontal program list. Program lists come from
 * the EPG for the next 24 hours and are cached in programsByChannel by external id, while
 * requestIds tracks requests still pending.
 */
public final class ProgramInfoAdapter extends BaseAdapter {

    /**
     * Handed to every inner program list on bind, so it must be set before pages are bound to
     * reach them; a later change reaches only pages bound afterwards.
     */
    public AbsSwipeHorizontalListView.OnScrollListener scrollListener;

    /**
     * While paused, arriving programs only set dirty, and the refresh waits for setPaused(false).
     */
    private boolean paused = false;
    /**
     * Set only when a result arrives while paused, and cleared by every refresh made from the
     * listener or from setPaused.
     */
    private boolean dirty = false;

    /**
     * setChannels copies the given elements into this list, so later changes to the caller's list
     * do not show until setChannels is called again.
     */
    private List<Media> channels = new ArrayList<Media>();
    /**
     * Maps a channel's external id to the id loadEpg returned; an entry means a load is in flight,
     * and it goes away when the result arrives or when setChannels cancels it.
     */
    public Map<String, Integer> requestIds = new HashMap<String, Integer>();
    /**
     * A key may hold an empty list, which getView treats as loaded and does not request again.
     */
    public Map<String, List<EPGProgram>> programsByChannel = new HashMap<String, List<EPGProgram>>();
    // Channels whose first cached program has been seen airing.
    private Set<String> airingChannels = new HashSet<String>();
    /**
     * The id passed back is used directly as the requestIds key, and fromEpoch and toEpoch are not
     * used.
     */
    private EpgManager.ProgramsListener epgListener = new EpgManager.ProgramsListener() {
        @Override
        public void onPrograms(String id,
                               List<EPGProgram> programs,
                               long fromEpoch, long toEpoch) {
            // Dropping the pending entry allows the channel to be requested again later. The cache
            // key is derived through getExternalIdFor so that it matches the lookup in getView.
            requestIds.remove(id);
            Media channel = MediaListManager.getInstance().findByExternalId(id);
            programsByChannel.put(MediaListManager.getInstance()
                    .getExternalIdFor(channel), programs);
            // While paused, any number of arrivals collapse into one later refresh; otherwise each
            // arrival refreshes the whole adapter at once.
            if (paused) {
                dirty = true;
            } else {
                notifyDataSetChanged();
                dirty = false;
            }

        }
    };

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once, then kept in the tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.player_infopanel_channel_item, parent, false);
            holder = new ViewHolder();
            holder.logoView = (ImageView) convertView.findViewById(R.id.imageView_logo);
            holder.titleView = (TextView) convertView.findViewById(R.id.textView_program_title);
            holder.programsView = (InfopanelProgramsListView) convertView
                    .findViewById(R.id.player_infopanel_programs_view);
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(com.google.android.gms.R.id.progressBar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every channel page fills the full height of the list.
        convertView.getLayoutParams().height = parent.getHeight();

        Media channel = getMedia(position);

        // Clear the old logo first so a recycled view does not show another channel's logo while
        // the new one loads.
        holder.logoView.setImageDrawable(null);
        if (channel != null) {

            holder.titleView
                    .setText(channel.getMeta("Channel number") + " " + channel.getName());
            MediaPictureContainer pictureContainer = channel.getPictureContainerWithBestRatio(
                    160, 80);
            // Falls back to the channel's picture URL when there is no 160x80 container or its URL
            // is empty.
            String logoUrl = pictureContainer != null && !TextUtils.isEmpty(pictureContainer.getUrl())
                    ? pictureContainer.getUrl()
                    : channel.getPictureUrl();
            ImageManager.getInstance().load(logoUrl, holder.logoView);

        }

        String channelExternalId = MediaListManager.getInstance().getExternalIdFor(channel);
        List<EPGProgram> epgPrograms = programsByChannel.get(channelExternalId);
        // No entry means the programs were never loaded. An empty list is a stored result and is
        // not requested again.
        if (epgPrograms == null) {
            requestPrograms(channel);
        } else {
            // Example: a channel whose cached first program reports isNow on one bind is recorded
            // here; on a later bind where that program no longer reports isNow, the id is removed,
            // the cache entry dropped and a fresh 24 hour window requested. A channel whose first
            // program was never seen airing is not reloaded this way.
            if (!epgPrograms.isEmpty() && epgPrograms.get(0).isNow()) {
                airingChannels.add(channelExternalId);
            } else if (!epgPrograms.isEmpty() && airingChannels.remove(channelExternalId)) {
                // the first program is no longer airing - request updated EPG
                programsByChannel.remove(channelExternalId);
                requestPrograms(channel);
                // Dropped so the page shows no outdated programs. The progress bar stays visible
                // until the new list arrives.
                epgPrograms = null;
            }
        }

        // A new program adapter is built on every bind, so the inner list's position does not
        // survive rebinding.
        final ProgramListAdapter adapter = new ProgramListAdapter(parent.getContext());
        adapter.programs.clear();
        if (epgPrograms != null) {
            adapter.programs.addAll(epgPrograms);
        }
        adapter.notifyDataSetChanged();
        holder.programsView.setAdapter(adapter);
        holder.programsView.setOnScrollListener(this.scrollListener);

        // progress is shown until programs for the channel have arrived
        holder.progressBar.setVisibility(programsByChannel.containsKey(channelExternalId) ? View.GONE
                : View.VISIBLE);

        return convertView;
    }

    @Override
    public final int getCount() {
        return this.channels.size();
    }

    @Override
    public final Object getItem(int position) {
        return getMedia(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not stay stable across setChannels.
        return position;
    }

    /**
     * Cancels every in-flight EPG load through its stored request id and empties both caches
     * before copying the new channels in; a null list leaves the adapter empty, and one refresh
     * follows in every case.
     */
    public final void setChannels(List<Media> channels) {

        this.channels.clear();

        // iterate over a copy, the map is modified inside the loop
        for (String channelExternalId : new ArrayList<String>(this.requestIds.keySet())) {
            if (this.requestIds.containsKey(channelExternalId)) {
                // Pending requests are cancelled and the cache is cleared, so the new channel list
                // starts with nothing loaded.
                int requestId = this.requestIds.remove(channelExternalId);
                EpgManager.getInstance().cancelProgramsRequest(requestId);
            }
        }

        // Because the cache is cleared, channels present in both the old and the new list are
        // fetched again on their next bind.
        this.programsByChannel.clear();
        this.airingChannels.clear();

        if (channels != null) {
            this.channels.addAll(channels);
        }

        notifyDataSetChanged();

    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1, as
     * ArrayList.get does.
     */
    public final Media getMedia(int position) {
        return this.channels.get(position);
    }

    /**
     * Does nothing for a null channel, for cached programs, or for a request already pending. This
     * keeps repeated binds from issuing duplicate requests.
     */
    public final void requestPrograms(Media channel) {
        if (channel != null) {

            String channelExternalId = MediaListManager.getInstance().getExternalIdFor(channel);
            if (!hasPrograms(channelExternalId)) {
                if (!this.requestIds.containsKey(channelExternalId)) {

                    final long now = System.currentTimeMillis();
                    // The window is now plus 86,400,000 ms, which is 24 hours.
                    final long day = now + 86400000L;

                    final int requestId = MediaListManager.getInstance().loadEpg(channelExternalId,
                            now, day, this.epgListener);
                    // Recording the id makes later binds of the same channel skip the request
                    // until the result arrives and removes the entry.
                    this.requestIds.put(channelExternalId, requestId);
                }
            }
        }
    }

    /**
     * A null id never matches, so a null channelExternalId is never treated as loaded.
     */
    private boolean hasPrograms(String channelExternalId) {
        boolean result = false;
        // Every cached key is scanned, so the cost grows with the number of cached channels.
        for (String id : this.programsByChannel.keySet()) {
            if (id != null) {
                if (TextUtils.equals(channelExternalId, id)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 for null or unknown media. Matching uses Media.equals.
     */
    public final int indexOfMedia(Media media) {
        int index = -1;
        if (media != null) {
            index = this.channels.indexOf(media);
        }
        return index;
    }

    /**
     * Resuming performs the single refresh deferred while paused, if results arrived in the
     * meantime.
     */
    public final void setPaused(boolean paused) {
        // Pausing only sets the flag; what is already shown stays as it is until resume.
        this.paused = paused;
        if (!paused && dirty) {
            notifyDataSetChanged();
            dirty = false;
        }
    }

    /**
     * Kept in each row's tag so getView can rebind a recycled row without looking up its children
     * again.
     */
    private static final class ViewHolder {
        ImageView logoView;
        TextView titleView;
        InfopanelProgramsListView programsView;
        ProgressBar progressBar;
    }

}
