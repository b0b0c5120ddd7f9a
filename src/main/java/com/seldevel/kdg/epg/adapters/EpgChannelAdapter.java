/*
 * Backs the EPG list with one row per channel. setItems stores the channels, precomputes an image
 * URL per channel at the row image size, and notifies the list. getView binds the image, number
 * and name, DVR styling, favorite tint, and a horizontal program strip whose adapter and scroll
 * and click handling come from the EpgGuide fragment held through a weak reference. Tapping the
 * favorite icon toggles it when online (dropping the row in favorites-only mode) or asks
 * MainActivity to log in first when offline. Tapping a non-DVR channel starts playback.
 */
package com.seldevel.kdg.epg.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;
import com.seldevel.kdg.fragments.epg.guide.FavoriteToggleCallback;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.widget.checkable.HorizontalLinkedEPGAdapterView;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.ImageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Main EPG listview which contains channel name, image and a horizontal scrollview with all
 * available programs
 * 
 */
public final class EpgChannelAdapter  extends BaseAdapter {

	/**
	 * Used for resource lookups: colors in getView and image dimensions in setItems.
	 */
	private Context context;

	/**
	 * Replaced through setItems, which keeps pictureUrls the same length; getView indexes both by
	 * position.
	 */
	public ArrayList<Media> items = null;

	private boolean[] selectionFlags = null;

	private boolean[] lockFlags = null;

	/**
	 * Image URL per position, chosen in setItems.
	 */
	private String[] pictureUrls = null;

	/**
	 * A weak reference does not keep the fragment alive, so getView and the click handlers check
	 * for null.
	 */
	private WeakReference<EpgGuide> fragmentRef = null;

	/**
	 * Starts with an empty list and zero-length arrays, so getCount is 0 until setItems runs.
	 */
	public EpgChannelAdapter(EpgGuide fragment, Context context) {
		this.items = new ArrayList<Media>();
		this.selectionFlags = new boolean[0];
		this.lockFlags = new boolean[0];
		this.pictureUrls = new String[0];
		this.fragmentRef = new WeakReference<EpgGuide>(fragment);
		this.context = context;
	}

	//Extra space added to the height and bottom padding of the last row
	public int bottomPadding = 0;

	@Override
	public final int getCount() { return this.items.size(); }

	@Override
	public final Object getItem(int position) { return this.items.get(position); }

	@Override
	public final long getItemId(int position) {
		// An out-of-range position gives id 0; otherwise the id is the Media's hashCode.
		return (position < 0 || position >= this.items.size())? 0 : this.items.get(position).hashCode();  
	}

	@Override
	public final boolean hasStableIds() { return true; }

	@Override
	public final View getView(int position, View listItemView, ViewGroup parent) {
		EpgGuide fragment = fragmentRef.get();
		ChannelViewHolder holder = null;
		// A new row is inflated with a holder only when there is no recycled view; recycled rows
		// reuse the holder stored in the tag.
		if(listItemView == null) {
			listItemView = ((LayoutInflater)parent.getContext().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.fragment_epg_list_item, parent, false);
			holder = new ChannelViewHolder(listItemView);
			listItemView.setTag(holder);
		} else {
			holder = (ChannelViewHolder)listItemView.getTag();
		}

		final Media channel = (Media)getItem(position);

		// DVR channels get the overlay color and show the eye icon.
		int overlayColor = context.getResources().getColor( channel.isDvrChannel() ? R.color.channel_overlay : R.color.epg_channel_image_layout_background);
		holder.channelInfoLayout.setBackgroundColor(overlayColor);
		
		holder.eyeIcon.setVisibility( channel.isDvrChannel() ? View.VISIBLE : View.GONE );

		// Clears the recycled row's previous image before the new one loads.
		holder.channelImage.setImageBitmap(null);
		ImageManager.getInstance().load(pictureUrls[position], holder.channelImage);
		if(holder.channelText != null) {
            holder.channelText.setText(channel.getMeta("Channel number") + " " + channel.getName());
		}

		EpgProgramAdapter wrappedAdapter = null;
		// Without the fragment or an external id, the strip gets a null adapter, which clears what
		// a recycled row showed.
		if(fragment != null && EpgManager.getInstance().getMediaExternalId(channel) != null) {
			wrappedAdapter = fragment.getChannelState(Integer.parseInt(EpgManager.getInstance().getMediaExternalId(channel)));
			holder.scrollView.setScrollManager(fragment);
			holder.scrollView.setOnItemClickListener(fragment);
		}
		holder.scrollView.setAdapter(wrappedAdapter);

		//-----------------------favorite icon
		final EpgGuide clickGuide = fragmentRef.get();
		final ChannelViewHolder clickHolder = holder;
		holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickGuide == null) return;
				final ImageView icon = clickHolder.favoriteIcon;
				if (InsideNetworkManager.isConnected()) {
					// The icon is flipped to the opposite of the current favorite state before
					// toggleFavorite runs.
					setFavoriteIcon(icon, !MediaListManager.getInstance().isFavorite(channel.getId()));
					clickGuide.toggleFavorite(channel.getId(), icon);
					// in favorites-only mode a removed favorite leaves the list
					if (!MediaListManager.getInstance().isFavorite(channel.getId()) && clickGuide.favoritesOnly) {
						EpgChannelAdapter adapter = clickGuide.channelAdapter;
						String channelId = channel.getId();
						for (Media item : adapter.items) {
							if (item.getId().equals(channelId)) {
								// A copy is passed because setItems clears items before adding the
								// new list; passing items itself would empty it.
								ArrayList<Media> remaining = new ArrayList<Media>(adapter.items);
								remaining.remove(item);
								adapter.setItems(remaining);
								return;
							}
						}
					}
				} else if (clickGuide.activityRef != null && clickGuide.activityRef.get() != null
						&& clickGuide.activityRef.get() instanceof MainActivity) {
					MainActivity activity = (MainActivity) clickGuide.activityRef.get();
					// While offline, the same toggle runs after a successful login. This happens
					// only if no dialog is already pending.
					if (!activity.dialogPending) {
						activity.blockDialogsBriefly();
						activity.showLoginThen(new FavoriteToggleCallback(clickGuide, icon, channel));
					}
				}
			}
		});

		holder.channelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// DVR channel rows ignore taps; playback passes the channel with no EPG program.
				if (clickGuide == null || channel.isDvrChannel())
					return;
				if (clickGuide.activityRef != null && clickGuide.activityRef.get() != null
						&& clickGuide.activityRef.get() instanceof MainActivity) {
					((MainActivity) clickGuide.activityRef.get())
							.playProgram(channel, null, new ActionEvent("EPG", "Action start play", channel.getName()));
				}
			}
		});

		// Set on every bind, because a recycled row keeps the previous channel's tint.
		if(MediaListManager.getInstance().isFavorite(channel.getId())) {
			setFavoriteIcon(holder.favoriteIcon, true);
		} else {
			setFavoriteIcon(holder.favoriteIcon, false);
		}

		//---------------------end favorite icon
		AbsListView.LayoutParams params = (AbsListView.LayoutParams)listItemView.getLayoutParams();
		// Example: a 100px item height with bottomPadding 40 gives the last row 140px with 40px
		// bottom padding. Other rows are reset to zero padding, since they may be a recycled last
		// row.
		if(position == getCount() - 1) {
			params.height = listItemView.getResources().getDimensionPixelSize(R.dimen.epg_program_item_height) + bottomPadding;
			listItemView.setPadding(0, 0, 0, bottomPadding);
		} else {
			//TODO constant
			params.height = listItemView.getResources().getDimensionPixelSize(R.dimen.epg_program_item_height);
			listItemView.setPadding(0, 0, 0, 0);
		}
		listItemView.setLayoutParams(params);

		return listItemView;
	}
	
	/**
	 * Selected icons get the brand color and others dark grey; also used by the favorite click
	 * handler.
	 */
	public static void setFavoriteIcon(ImageView icon, boolean selected) {
		if(selected) {
			icon.clearColorFilter();
			icon.setColorFilter(icon.getResources().getColor(R.color.brand_icons_color));
		} else {
			icon.setColorFilter(icon.getResources().getColor(R.color.dark_grey));
		}
	}

	@Override
	public final int getItemViewType(int position) { return super.getItemViewType(position); }

	public final void setItems(List<Media> channels) {
		// Clears items first, then rebuilds the arrays at the new size, so the argument must not
		// be items itself.
		items.clear();
		this.selectionFlags = new boolean[channels.size()];
		this.lockFlags = new boolean[channels.size()];
		this.pictureUrls = new String[channels.size()];

		for(int i = 0 ; i < channels.size() ; i++) {
			this.selectionFlags[i] = false;
			this.lockFlags[i] = false;
			Media media = channels.get(i);
			String url = null;
			MediaPictureContainer container = null;
			container = media.getPictureContainerWithBestRatio(
					context.getResources().getDimensionPixelSize(R.dimen.epg_channel_image_width),
					context.getResources().getDimensionPixelSize(R.dimen.epg_channel_image_height));
			
			// Falls back to the media's own picture URL when there is no best-ratio container or
			// its URL is empty.
			url = (container == null || TextUtils.isEmpty(container.getUrl())) ? media.getPictureUrl() : container.getUrl(); 
			this.pictureUrls[i] = url;
		}
		items.addAll(channels);
		
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's view lookups; channelText may be null and is checked before use.
	 */
	final class ChannelViewHolder {
		HorizontalLinkedEPGAdapterView scrollView;
		ImageView favoriteIcon;
		ImageView channelImage;
		TextView channelText;
		View channelLayout;
		View channelInfoLayout;
		View eyeIcon;

		public ChannelViewHolder(View row) {
			scrollView = (HorizontalLinkedEPGAdapterView)row.findViewById(R.id.horizontalScrollViewWithListener);
			favoriteIcon = (ImageView)row.findViewById(R.id.epg_chan_fav_icon);
			channelImage = (ImageView)row.findViewById(R.id.epg_channel_row_img);
			channelText = (TextView)row.findViewById(R.id.epg_channel_row_text);
			channelLayout = row.findViewById(R.id.channel_layout);
			channelInfoLayout = row.findViewById(R.id.channel_info_layout);
			eyeIcon = row.findViewById(R.id.epg_chan_eye_icon);
		}
	}
}
