/*
 * Feeds a ListView of channel logos and numbers that scrolls without end. getCount reports
 * Integer.MAX_VALUE, and every position maps onto mediaList by modulo. scrollToChannel uses
 * indexOfChannel to find a position near the middle, marks that channel current for highlighting,
 * and centres it in the held ListView. Rows are recycled through ChannelViewHolder tags.
 */
package com.seldevel.kdg.player;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.utils.ImageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ChannelListAdapter extends BaseAdapter
{
    // Positions start near the middle of the virtual endless list so it can scroll both ways.
    public int basePosition = 1073741823;
    /**
     * Empty means no row is highlighted; each row's media id is compared against it with equals.
     */
    public String currentChannelId = "";
    public List<Media> mediaList;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Weak so the adapter does not keep a destroyed list alive; scrollToChannel skips scrolling
     * once the list is gone.
     */
    private WeakReference<ListView> listViewRef;

    public ChannelListAdapter(Context context, ListView listView) {
        this.context = context;
        this.listViewRef = new WeakReference<>(listView);
        this.mediaList = new ArrayList<>();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }

    /**
     * Copies the items into the adapter's own list; null or empty input leaves the list empty. The
     * list is redrawn in every case.
     */
    public final void setMediaList(List<Media> mediaList) {
        this.mediaList.clear();
        if ((mediaList != null) && !mediaList.isEmpty()) {
            this.mediaList.addAll(mediaList);
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws only when the channel actually changes.
     */
    private void setCurrentChannel(String channel) {
        if (!this.currentChannelId.equals(channel)) {
            this.currentChannelId = channel;
            notifyDataSetChanged();
        }
    }

    /**
     * An unknown channel clears the highlight and does not scroll.
     */
    public final void scrollToChannel(String channelId) {
        int position = indexOfChannel(channelId);

        if (position >= 0) {
            setCurrentChannel(channelId);
            if (this.listViewRef != null) {
                ListView listView = listViewRef.get();
                if (listView != null) {
                    int offset = context.getResources().getDimensionPixelSize(R.dimen.player_allchanel_list_item_height) / 2;
                    // Places the row's top at half the list height minus half a row, centring it.
                    // For example, a 800 px list with 100 px rows gives a top offset of 350.
                    listView.setSelectionFromTop(position, listView.getHeight() / 2 - offset);
                }
            }
        }
        else {
            setCurrentChannel("");
        }
    }

    @Override
    public final Object getItem(int position) {
        // With no channels, getView receives null and binds nothing, so there is no modulo by
        // zero.
        if (this.mediaList.size() == 0)
            return null;
        return this.mediaList.get(position % this.mediaList.size());
    }

    /**
     * Also rewrites basePosition to the largest multiple of the channel count not above
     * 1073741823, so position % size equals the index. With 10 channels, basePosition becomes
     * 1073741820 and index 2 maps to 1073741822, whose %10 is 2. Returns -1 when the id is not
     * found.
     */
    public final int indexOfChannel(String channelId) {
        for (int i = 0; i < this.mediaList.size(); i++) {
            if (this.mediaList.get(i).getId().equals(channelId)) {
                this.basePosition = (1073741823 - 1073741823 % this.mediaList.size());
                return this.basePosition + i;
            }
        }

        return -1;
    }

    @Override
    public final long getItemId(int position) {
        // Ids repeat every mediaList.size() positions; 0 when the list is empty.
        if (this.mediaList.size() == 0)
            return 0L;
        return position % this.mediaList.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ChannelViewHolder channelViewHolder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.player_channel_list_item, parent, false);
            channelViewHolder = new ChannelViewHolder();
            channelViewHolder.icon = (ImageView)convertView.findViewById(R.id.player_allchannel_list_ch_icon);
            channelViewHolder.number = (TextView)convertView.findViewById(R.id.player_allchannel_list_ch_number);
            convertView.setTag(channelViewHolder);
        }
        else {
            channelViewHolder = (ChannelViewHolder)convertView.getTag();
        }

        Media media = (Media) getItem(position);
        // Clearing the bitmap stops a recycled row from showing the previous logo while the new
        // one loads.
        channelViewHolder.icon.setImageBitmap(null);

        if (media != null) {
            channelViewHolder.number.setText(media.getMeta("Channel number"));

            // Prefers the picture whose ratio best fits 160 by 80, and falls back to the media's
            // plain picture URL when that container or its URL is empty.
            MediaPictureContainer pictureContainer = media.getPictureContainerWithBestRatio(160, 80);
            String url;
            if ((pictureContainer != null) && !TextUtils.isEmpty(pictureContainer.getUrl())) {
                url = pictureContainer.getUrl();
            }
            else {
                url = media.getPictureUrl();
            }

            ImageManager.getInstance().load(url, channelViewHolder.icon);

            // Both branches set a background, so a recycled row loses any earlier highlight.
            if (this.currentChannelId.equals(media.getId()))
                convertView.setBackgroundResource(R.drawable.player_channel_list_current_item_background);
            else
                convertView.setBackgroundColor(context.getResources().getColor(R.color.player_channel_list_item_background));
        }

        return convertView;
    }

    // The list wraps around endlessly; items are taken modulo the channel count.
    @Override
    public final int getCount() {
        return Integer.MAX_VALUE;
    }

    static final class ChannelViewHolder
    {
        ImageView icon;
        TextView number;
    }
}
