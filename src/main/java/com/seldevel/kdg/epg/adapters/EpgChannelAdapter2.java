/*
 * Binds the channel list of the program guide: each row shows a channel logo and number, the
 * program currently stored for that channel, its progress, its recording state and a favorite
 * bookmark. setMediaList filters the channels and builds a picture URL array that runs parallel to
 * mediaList, and getView reads both by position. The programs map is filled from outside, keyed by
 * the external ID that EpgManager returns, and is read again when rows are clicked. Logos are
 * loaded asynchronously and kept in bitmapCache, and imageLoadedListener is told the row position
 * so the caller can refresh it.
 */
package com.seldevel.kdg.epg.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.ProgramMetaUtils;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.RecordingOverlayUtils;
import com.seldevel.kdg.types.KdgEpgProgram;
import com.seldevel.kdg.widget.ChannelBookmarkView;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpgChannelAdapter2 extends BaseAdapter {

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for an empty list or a null entry; otherwise the Media hash code is the ID,
        // which hasStableIds relies on.
        if ((mediaList == null) || mediaList.isEmpty() || (mediaList.get(position) == null)) {
            return 0;
        } else {
            return mediaList.get(position).hashCode();
        }
    }

    private String logTag = EpgChannelAdapter2.class.getSimpleName();

    /**
     * Only channels that pass the external-ID filter in setMediaList end up here, and index i
     * matches pictureUrls[i].
     */
    public List<Media> mediaList = null;
    /**
     * Keyed by channel external ID. A key whose value is null counts as having no program in
     * hasProgram, isProgramLive and the click handler.
     */
    public Map<String, EPGProgram> programs;

    /**
     * Set once at construction and used as the "now" time for the progress of live programs.
     */
    public long startTime;

    private String[] pictureUrls = null;
    private Context context;
    /**
     * Extra pixels added to the height of the last row and used as its bottom padding.
     */
    public int lastItemPadding = 0;
    public OnChannelClickListener channelClickListener;
    public OnScrollStateListener scrollStateListener;
    public OnItemImageLoadedListener imageLoadedListener;
    /**
     * Filled by image-load callbacks in getView and checked before each new request, so a
     * channel's logo is fetched only until one bitmap has arrived.
     */
    private Map<Media, android.graphics.Bitmap> bitmapCache;

    public EpgChannelAdapter2(Context context) {
        this.mediaList = new ArrayList<Media>();
        this.pictureUrls = new String[0];
        this.programs = new HashMap<String, EPGProgram>();
        this.context = context;
        startTime = System.currentTimeMillis();
        bitmapCache = new HashMap<Media, android.graphics.Bitmap>();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    static final class ChannelViewHolder {
        ImageView favoriteIcon;

        ImageView channelImage;
        TextView channelNameText;

        TextView titleText;
        TextView detailText;
        TextView timeText;
        ProgressBar progressBar;
        ChannelBookmarkView bookmarkView;
        ImageView favoriteImage;
        View placeholderLayout;
        View infoLayout;
        View bookmarkLayout;
        View eyeIcon;

        public ChannelViewHolder(View rootView) {
            favoriteIcon = (ImageView) rootView.findViewById(R.id.epg_chan_fav_icon);

            channelImage = (ImageView) rootView.findViewById(R.id.epg_channel_row_img);
            channelNameText = (TextView) rootView.findViewById(R.id.epg_channel_row_text);

            titleText = (TextView) rootView.findViewById(R.id.textView_title);
            detailText = (TextView) rootView.findViewById(R.id.textView_detail);
            timeText = (TextView) rootView.findViewById(R.id.textView_time);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_time);
            bookmarkView = (ChannelBookmarkView) rootView.findViewById(R.id.channel_layout);
            favoriteImage = (ImageView) rootView.findViewById(R.id.imageView_favorite);
            placeholderLayout = rootView.findViewById(R.id.relativeLayout_program_placeholder);
            infoLayout = rootView.findViewById(R.id.relativeLayout_epg_info);
            bookmarkLayout = rootView.findViewById(R.id.bookmark_layout);
            eyeIcon = rootView.findViewById(R.id.epg_chan_eye_icon);
        }
    }

    /**
     * Holder of the row most recently bound. applyTextColors works through it, so it must be
     * called only after getView has assigned it.
     */
    private ChannelViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // The bookmark wiring runs only for freshly inflated rows; recycled rows keep the
        // references they were given here.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.fragment_epg_list_item, parent, false);
            com.seldevel.kdg.widget.ChannelBookmarkView channelbar = (ChannelBookmarkView) rowView.findViewById(R.id.channel_layout);
            channelbar.container = channelbar.findViewById(R.id.imageView_favorite);
            channelbar.bookmarkContent = channelbar.findViewById(R.id.bookmark_layout);
            channelbar.originX = channelbar.bookmarkContent.getLeft();
            channelbar.iconView = (ImageView) channelbar.findViewById(R.id.imageView_favorite);
            channelbar.favoriteBadge = (ImageView) channelbar.findViewById(R.id.epg_chan_fav_icon);
            // configure view holder
            holder = new ChannelViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ChannelViewHolder) convertView.getTag();
        }

        final Media media = (Media) getItem(position);
        final int bookmarkColor = context.getResources().getColor(media.isDvrChannel() ?
                R.color.channel_overlay : R.color.epg_channel_image_layout_background);
        holder.bookmarkLayout.setBackgroundColor(bookmarkColor);
        holder.eyeIcon.setVisibility(media.isDvrChannel() ? View.VISIBLE : View.GONE);

        // Cleared first so a recycled row does not show the previous channel's logo while the new
        // one loads.
        holder.channelImage.setImageBitmap(null);
        if (bitmapCache.get(media) != null) {
            holder.channelImage.setImageBitmap(bitmapCache.get(media));
        } else {

            // The URL is looked up by position, which depends on setMediaList keeping pictureUrls
            // aligned with mediaList. On error nothing is cached, so the next bind of this row
            // requests the image again.
            com.seldevel.sdk.utils.ImageManager.getInstance().loadImage(
                    pictureUrls[position],
                    holder.channelImage,
                    holder.channelImage.getWidth(),
                    holder.channelImage.getHeight(), -1, -1,
                    null,
                    new com.android.volley.toolbox.TvinciImageLoader.ImageListener() {
                        @Override
                        public void onResponse(com.android.volley.toolbox.TvinciImageLoader.ImageContainer response, final boolean isImmediate) {
                            // The callback captures this row's media and position, so the bitmap
                            // is stored under the channel it was requested for, even if the view
                            // has since been recycled.
                            bitmapCache.put(media, response.getBitmap());

                            if ((imageLoadedListener != null)) {
                                imageLoadedListener.onItemImageLoaded(position);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }

        if (holder.channelNameText != null) {
            holder.channelNameText.setText(media.getMeta("Channel number"));
        }

        final String externalId = com.seldevel.sdk.logic.epg.EpgManager.getInstance().getMediaExternalId(media);
        // No key means no program data yet, so the placeholder is shown instead of the info block.
        if (!programs.containsKey(externalId)) {
            holder.infoLayout.setVisibility(View.INVISIBLE);
            holder.placeholderLayout.setVisibility(View.VISIBLE);
        } else {
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.placeholderLayout.setVisibility(View.INVISIBLE);

            EPGProgram program = programs.get(externalId);

            if (program != null) {
                holder.titleText.setText(program.getProgramName());
                KdgEpgProgram kdgProgram = (KdgEpgProgram) program;
                kdgProgram.getProgramDescription();
                String detail = ProgramMetaUtils.getFirstMeta(program, "subtitle");
                holder.detailText.setText(detail);
                holder.timeText.setText(kdgProgram.getFormattedTime());
                // Only a running program gets a progress value, computed against the adapter's
                // startTime; all others show an empty bar.
                if (program.isNow()) {
                    holder.progressBar.setProgress(EpgProgramAdapter.getProgressValue(program, holder.progressBar.getMax(), startTime));
                } else {
                    holder.progressBar.setProgress(0);
                }
            } else {
                // A key with a null program hides the info block while the placeholder also stays
                // hidden, so the row shows neither.
                holder.infoLayout.setVisibility(View.INVISIBLE);
            }
        }

        // The row root must be a RelativeLayout, and the grey background and standard progress
        // drawable stay in place unless the recording checks below change them.
        RelativeLayout rowLayout = (RelativeLayout) rowView;
        ViewGroup.LayoutParams rowLayoutParams = rowLayout.getLayoutParams();
        RelativeLayout epgInfoLayout = (RelativeLayout) rowView.findViewById(R.id.relativeLayout_epg_info);
        int color = ContextCompat.getColor(rowView.getContext(), R.color.background_grey);
        int progressDrawable = R.drawable.epg_time_progress_drawable;

        if (programs.containsKey(externalId) && programs.get(externalId) != null) {

            KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();
            EPGProgram program = programs.get(externalId);
            ImageView recordingStateImage = (ImageView) rowView.findViewById(R.id.recording_state_image);

            boolean isOnHomeNetwork = InsideNetworkManager.isConnected();
            boolean isSameChannel = RecordingEntityUtils.isSameChannel(media, program);

            // Recording state is shown only on the home network and only when the program belongs
            // to this channel. Otherwise the icon is hidden and sub-text colors are used.
            if (isOnHomeNetwork && isSameChannel) {
                boolean isProgramRecordedOrScheduled = recordingManager.isProgramRecordedAsSeries(program) || recordingManager.hasRecordingsStatus(program);
                boolean isProgramRecordedAndScheduledAsSeries = !RecordingEntityUtils.isSeries(recordingManager.getEntityForProgram(program))
                        && recordingManager.hasRecordingsStatus(program);

                // The live-recording check comes first, so a program that is both recording and
                // scheduled gets the red recording look and the white progress drawable.
                if (recordingManager.isRecordingNow(program)) {

                    // program is now recorded
                    color = ContextCompat.getColor(rowView.getContext(), R.color.red_recording_epg_overlay);

                    recordingStateImage.setVisibility(View.VISIBLE);
                    recordingStateImage.setImageDrawable(ContextCompat.getDrawable(rowView.getContext(),
                            RecordingOverlayUtils.getRecordingIcon(program, true)));
                    applyTextColors(R.color.text_color);
                    progressDrawable = R.drawable.epg_time_white_progress_drawable;

                }

                else if (isProgramRecordedOrScheduled || isProgramRecordedAndScheduledAsSeries) {

                    // program is scheduled
                    color = ContextCompat.getColor(rowView.getContext(), R.color.red_scheduled_epg_overlay);

                    recordingStateImage.setVisibility(View.VISIBLE);
                    recordingStateImage.setImageDrawable(ContextCompat.getDrawable(rowView.getContext(),
                            RecordingOverlayUtils.getRecordingIcon(program, false)));
                    applyTextColors(R.color.text_color);

                }

                else {
                    // program is neither recorded nor scheduled
                    recordingStateImage.setVisibility(View.GONE);
                    applyTextColors(R.color.sub_text_color);
                }

            }

            else {
                recordingStateImage.setVisibility(View.GONE);
                applyTextColors(R.color.sub_text_color);
            }

        }

        epgInfoLayout.setBackgroundColor(color);

        holder.progressBar.setProgressDrawable(holder.progressBar.getResources().getDrawable(progressDrawable));
        epgInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Program presence is checked again at click time, because the map can change
                // after the row was bound, for example through removeProgram.
                if (channelClickListener != null && programs.containsKey(externalId) && programs.get(externalId) != null) {
                    channelClickListener.onProgramClicked(media, programs.get(externalId));
                }
            }
        });

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) epgInfoLayout.getLayoutParams();
        // The first row is taller and its info block gets the expanded top margin; all other rows
        // use the standard height and margins.
        if (position == 0) {
            rowLayoutParams.height = rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_height_expand);
            params.setMargins(rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_left),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_top_expanded),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_right),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_bottom));
        } else {
            rowLayoutParams.height = rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_height);
            params.setMargins(rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_left),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_top),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_right),
                    rowLayout.getContext().getResources().getDimensionPixelSize(R.dimen.epg_item_info_margin_bottom));
        }
        rowLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rowLayout.setLayoutParams(rowLayoutParams);
        epgInfoLayout.setLayoutParams(params);
        holder.bookmarkView.setChannelID(media.getId());
        holder.bookmarkView.setFavoriteState(MediaListManager.getInstance().isFavorite(media.getId()));
        // The click reports the position captured when this row was bound, not the channel ID.
        holder.bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelClickListener != null) {
                    channelClickListener.onChannelClicked(position);
                }
            }
        });

        holder.bookmarkView.setScrollStateChangeListener(scrollStateListener);

        // rowLayout and rowView are the same view, so these are the same params object whose
        // height was set above, and the height written here is the one that is applied.
        AbsListView.LayoutParams alayoutParams = (AbsListView.LayoutParams) rowView.getLayoutParams();
        // The last-row branch takes precedence over the first-row case. With a single channel,
        // position 0 gets epg_item_height plus lastItemPadding, not the expanded height.
        if (position == getCount() - 1) {
            alayoutParams.height = rowView.getResources().getDimensionPixelSize(R.dimen.epg_item_height) + lastItemPadding;
            rowView.setPadding(0, 0, 0, lastItemPadding);
        } else {
            alayoutParams.height = rowView.getResources().getDimensionPixelSize(position == 0 ? R.dimen.epg_item_height_expand : R.dimen.epg_item_height);
            rowView.setPadding(0, 0, 0, 0);
        }

        rowView.setLayoutParams(alayoutParams);

        return rowView;
    }

    /**
     * The title always uses text_color; only the detail and time text take the given color.
     */
    private void applyTextColors(int textColor) {
        holder.titleText.setTextColor(holder.titleText.getResources().getColor(R.color.text_color));
        holder.detailText.setTextColor(holder.titleText.getResources().getColor(textColor));
        holder.timeText.setTextColor(holder.titleText.getResources().getColor(textColor));
    }

    /**
     * Static: the listener is set on ChannelBookmarkView itself, not per adapter instance.
     */
    public static void setBookmarkStateListener(ChannelBookmarkView.BookmarkListener stateListener) {
        ChannelBookmarkView.setStateChangeListener(stateListener);
    }

    public final void removeProgram(String externalId) {
        // Does not notify the list, so the rows change only when they are next bound.
        programs.remove(externalId);
    }

    /**
     * Clears and refills the existing list in place rather than replacing it. Example: three
     * channels with external IDs "12", "0" and "" leave one entry in mediaList and one URL in
     * pictureUrls.
     */
    public final void setMediaList(List<Media> values) {
        this.mediaList.clear();

        ArrayList<String> newUrlList = new ArrayList<String>();
        for (int i = 0; i < values.size(); i++) {
            Media media = values.get(i);
            String externalId = com.seldevel.sdk.logic.epg.EpgManager.getInstance().getMediaExternalId(media);
            if (!TextUtils.isEmpty(externalId) && !TextUtils.equals(externalId, "0")) {
                // Prefers the picture whose aspect ratio best fits the channel image dimensions,
                // and falls back to the media's default picture URL when no container or URL is
                // found.
                MediaPictureContainer pictureContainer = media.getPictureContainerWithBestRatio(
                        context.getResources().getDimensionPixelSize(R.dimen.epg_channel_image_width),
                        context.getResources().getDimensionPixelSize(R.dimen.epg_channel_image_height));
                String url = "";
                if (pictureContainer != null && !TextUtils.isEmpty(pictureContainer.getUrl())) {
                    url = pictureContainer.getUrl();
                } else {
                    url = media.getPictureUrl();
                }

                newUrlList.add(url);
                mediaList.add(media);
            }
        }

        pictureUrls = newUrlList.toArray(new String[mediaList.size()]);

        // Notifies only after both parallel lists are rebuilt, so getView never sees them with
        // different lengths.
        notifyDataSetChanged();
    }

    public interface FavoriteStateListener {
        void setFavoriteState(boolean state);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public interface OnChannelClickListener {
        /**
         * Sent when a row's bookmark view is tapped.
         */
        void onChannelClicked(int postion);

        /**
         * Sent when a row's program info is tapped, and only if a non-null program is stored for
         * that channel.
         */
        void onProgramClicked(Media media, EPGProgram program);

    }

    public interface OnScrollStateListener {
        void onScrollStateChanged(boolean idleState);
    }

    public interface OnItemImageLoadedListener {
        /**
         * Fires from the image callback with the position captured when the request was made.
         */
        void onItemImageLoaded(int position);
    }

    public boolean hasProgram(String externalId) {
        return programs.containsKey(externalId) && programs.get(externalId) != null;

    }

    /**
     * Passing time as both bounds asks isInTimeFrame whether the program covers that single
     * moment.
     */
    public boolean isProgramLive(String externalId, long time) {
        return programs.containsKey(externalId)
                && programs.get(externalId) != null
                && programs.get(externalId).isInTimeFrame(time, time);

    }

}
