/*
 * Shows one home-screen tile for a channel and, optionally, one of its EPG programs: a large
 * program picture, a small channel logo, the program title and times, a favourite icon, a
 * recording indicator and a progress bar. Each bind call first resets the holder, fills the texts
 * and then starts up to two image loads. Each load's callbacks record whether a bitmap arrived and
 * that the load ended. updateLayout places the logo, overlay and channel name only once both loads
 * are marked finished. The four image flags and the two pending request handles are the state
 * shared between bind, the loaders and updateLayout.
 */
package com.seldevel.kdg.fragments.home;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.epg.adapters.EpgProgramAdapter;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.utils.ImageManager;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A RecyclerView holder, so one instance is rebound to many items; every bind must undo what the
 * previous bind showed.
 */
public final class HomeItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Looks up every child view once and builds the date formatters. The big image is given a 16:9
     * box from the passed thumbnail width.
     */
    public HomeItemViewHolder(View rowView, Size thumbnailSize) {
        super(rowView);
        overlayView = rowView.findViewById(R.id.imageView_overlay);
        bigImage = (ImageView) rowView.findViewById(R.id.imageView_big);
        noImageTextLayout = (RelativeLayout) rowView.findViewById(R.id.no_image_text_layout);
        noImageText = (KDGTextView) rowView.findViewById(R.id.no_image_text);
        smallImage = (ImageView) rowView.findViewById(R.id.imageView_small);
        headerText = (KDGTextView) rowView.findViewById(R.id.textView_header);
        headerCenteredText = (KDGTextView) rowView.findViewById(R.id.textView_header_centered);
        timeDetailsText = (TextView) rowView.findViewById(R.id.textView_time_details);
        dateTimeDetailsText = (TextView) rowView.findViewById(R.id.textView_date_time_details);
        dateDetailsText = (TextView) rowView.findViewById(R.id.textView_date_details);
        channelText = (TextView) rowView.findViewById(R.id.textView_channel);
        timeProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar_time);
        favoriteIcon = (ImageView) rowView.findViewById(R.id.home_favorite_icon);
        recordingIndicator = (TextView) rowView.findViewById(R.id.recorgind_indicator);

        // The short weekday names come from a resource array, so the "E" in the date pattern
        // prints those names instead of the locale's. DateFormatSymbols indexes weekdays by
        // Calendar constants, so the array is expected in that layout.
        DateFormatSymbols newDateSymbols = new DateFormatSymbols();
        String[] newWeekDays = rowView.getResources().getStringArray(R.array.home_short_weekday);
        newDateSymbols.setShortWeekdays(newWeekDays);

        // Both formats use Locale.GERMANY for month names; times print on a 24-hour clock, for
        // example "20:15".
        timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        dateFormat = new SimpleDateFormat("E, dd. MMM", Locale.GERMANY);
        dateFormat.setDateFormatSymbols(newDateSymbols);

        this.thumbnailSize = thumbnailSize;
        resources = rowView.getResources();

        // Initialize the layout size
        RelativeLayout.LayoutParams bigThumbnailLayoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
        // Height is width * 9 / 16 with integer division, e.g. width 320 gives 180 and width 100
        // gives 56.
        bigThumbnailLayoutParams.width = this.thumbnailSize.width;
        bigThumbnailLayoutParams.height = (bigThumbnailLayoutParams.width * 9) / 16;
    }

    /**
     * Load large image
     * @param url The URL of the image to load
     */
    private void loadBigImage(String url) {
        // A request still held from an earlier bind has cancelRequest() called on it, and the image is cleared
        // before the new load starts. This stops the recycled view from showing the previous
        // picture meanwhile.
        if (bigImageRequest != null) {
            bigImageRequest.cancelRequest();
            bigImageRequest = null;
            bigImage.setImageResource(0);
        }

        // Passes the view's current measured width and height. The returned container is kept so a
        // later bind or clearContent can call cancelRequest on it while the load is still pending.
        this.bigImageRequest = ImageManager.getInstance().loadImage(url, bigImage, bigImage.getWidth(), bigImage.getHeight(), 0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
            @Override
            public void onResponse(TvinciImageLoader.ImageContainer container, boolean asImmediateResponse) {
                // The reference is cleared as soon as the load ends, so the next loadBigImage call
                // does not call cancelRequest() on a request that has already completed.
                bigImageRequest = null;

                // A response with a null bitmap still counts as a finished load, just without an
                // image. updateLayout then centres the logo instead of putting it in the corner.
                hasBigImage = container.getBitmap() != null;
                bigLoadFinished = true;

                overlayView.setVisibility(View.INVISIBLE);
                if (container.getBitmap() != null) {
                    bigImage.setImageBitmap(container.getBitmap());
                } else {
                    // When no bitmap arrived, the default background colour resource is used as
                    // the image itself.
                    bigImage.setImageResource(R.color.home_item_default_background);
                }

                updateLayout();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On error the request is dropped and the load is marked finished without an
                // image, so updateLayout can still arrange the tile.
                bigImageRequest = null;

                hasBigImage = false;
                bigLoadFinished = true;

                overlayView.setVisibility(View.INVISIBLE);
                // Only the background colour is set here; the drawable is left as it is.
                bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));

                updateLayout();
            }
        });
    }

    /**
     * Load small image
     * @param url The URL of the image to load
     */
    private void loadSmallImage(String url) {
        // Same rule as the big image: a pending logo request is cancelled and the logo cleared
        // before a new load starts.
        if (smallImageRequest != null) {
            smallImageRequest.cancelRequest();
            smallImageRequest = null;
            clearSmallImage();
        }

        // The logo is requested at half the thumbnail size, e.g. 160x90 for a 320x180 thumbnail.
        this.smallImageRequest = ImageManager.getInstance().loadImage(url, smallImage, thumbnailSize.width / 2, thumbnailSize.height / 2, 0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
            @Override
            public void onResponse(TvinciImageLoader.ImageContainer container, boolean asImmediateResponse) {
                smallImageRequest = null;

                // hasSmallImage decides in updateLayout whether the logo or the channel name is
                // shown.
                hasSmallImage = container.getBitmap() != null;
                smallLoadFinished = true;

                if (hasSmallImage) {
                    smallImage.setImageBitmap(container.getBitmap());
                } else {
                    clearSmallImage();
                }

                updateLayout();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                smallImageRequest = null;

                // The drawable is not cleared on error, but updateLayout hides smallImage because
                // hasSmallImage is false.
                hasSmallImage = false;
                smallLoadFinished = true;

                updateLayout();
            }
        });
    }

    /**
     * Clear all content
     */
    private void clearContent() {
        // Puts the holder back into a neutral state: pending loads are cancelled and all flags are
        // reset. Resetting both finish flags to false makes updateLayout wait for the new bind's
        // loads rather than act on the previous item's results.
        media = null;

        if (bigImageRequest != null) {
            bigImageRequest.cancelRequest();
            bigImageRequest = null;
        }
        if (smallImageRequest != null) {
            smallImageRequest.cancelRequest();
            smallImageRequest = null;
        }

        smallLoadFinished = false;
        bigLoadFinished = false;

        hasSmallImage = false;
        hasBigImage = false;

        channelText.setText(null);
        headerText.setText(null);
        headerCenteredText.setText(null);
        timeDetailsText.setText(null);

        dateTimeDetailsText.setText(null);
        dateDetailsText.setText(null);

        bigImage.setImageBitmap(null);
        bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));
        // The logo and channel text stay hidden until updateLayout decides which of them to show.
        smallImage.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.INVISIBLE);

        channelText.setVisibility(View.INVISIBLE);

        clearSmallImage();
    }

    /**
     * Bind UI components with an object
     * @param program Program object
     * @param media Media object
     * @param hasProgram FALSE to show only the media name placeholder
     * @param timeSeeking Seek time
     * @param showDate TRUE iff need to show date
     */
    public void bind(EPGProgram program, Media media, boolean hasProgram, long timeSeeking, boolean showDate) {
        // Must run first, because the loads started below set the flags that clearContent resets.
        clearContent();

        String smallImageUrl = null;
        String bigImageUrl = null;

        this.media = media;

        if (media != null) {
            // Picks the channel picture whose ratio best matches the EPG channel image dimensions.
            // Falls back to media.getPictureUrl when there is no container or its URL is empty.
            // With a null media the logo URL stays null.
            MediaPictureContainer c = media.getPictureContainerWithBestRatio(resources.getDimensionPixelSize(R.dimen.epg_channel_image_width), resources.getDimensionPixelSize(R.dimen.epg_channel_image_height));
            if (c != null && !TextUtils.isEmpty(c.getUrl()))
                smallImageUrl = c.getUrl();
            else
                smallImageUrl = media.getPictureUrl();
        }

        noImageTextLayout.setVisibility(View.GONE);

        // The favourite icon is shown only for a non-null media that MediaListManager reports as a
        // favourite.
        boolean isFavoriteObject = media != null && MediaListManager.getInstance().isFavorite(media.getId());
        favoriteIcon.setVisibility(isFavoriteObject ? View.VISIBLE : View.GONE);

        // Placeholder path. No image load starts here and both finish flags stay false from
        // clearContent, so the updateLayout call after this block changes nothing. The no-image
        // text box is sized to the big thumbnail and shows the media name. Because
        // this.media.getName() is read, this branch expects a non-null media.
        if (!hasProgram) {
            showPlaceholder();

            bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));
            headerText.setText(R.string.home_no_program_details);
            headerCenteredText.setText(R.string.home_no_program_details);

            RelativeLayout.LayoutParams bigThumbnailLayoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
            RelativeLayout.LayoutParams noImageTextLayoutParams = (RelativeLayout.LayoutParams) noImageTextLayout.getLayoutParams();

            noImageTextLayoutParams.height = bigThumbnailLayoutParams.height;
            noImageTextLayoutParams.width = bigThumbnailLayoutParams.width;

            noImageTextLayout.setLayoutParams(noImageTextLayoutParams);
            noImageTextLayout.setVisibility(View.VISIBLE);

            noImageText.setText(this.media.getName());

        } else {
            String timeDetails;
            String dateDetails = null;

            // A program is expected but none was given. The big image is marked finished with no
            // image, so the layout waits only for the logo. media.getName() is read, so media must
            // be non-null here.
            if (program == null) {
                bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));
                headerText.setText(R.string.home_no_program_details);
                headerCenteredText.setText(R.string.home_no_program_details);

                channelText.setText(media.getName());

                bigLoadFinished = true;
                hasBigImage = false;

                loadSmallImage(smallImageUrl);

            } else {
                // A null media gives an empty channel name rather than null.
                String channelName = media != null ? media.getName() : "";
                bigImageUrl = program.getProgramLargeImageUrl();

                // A missing URL marks that load finished at once. The early updateLayout call is
                // harmless: it returns without changes until the other load is also finished.
                if (TextUtils.isEmpty(smallImageUrl)) {
                    smallLoadFinished = true;
                    hasSmallImage = false;

                    updateLayout();

                } else {
                    loadSmallImage(smallImageUrl);
                }

                if (TextUtils.isEmpty(bigImageUrl)) {
                    bigLoadFinished = true;
                    hasBigImage = false;

                    updateLayout();

                } else {
                    loadBigImage(bigImageUrl);
                }

                String startTime = timeFormat.format(program.getProgramStartTime());
                String endTime = timeFormat.format(program.getProgramEndTime());
                // Yields text such as "20:15 - 21:45" from the program's start and end times.
                timeDetails = String.format("%s - %s", startTime, endTime);

                if (showDate) {
                    dateDetails = dateFormat.format(program.getProgramStartTime());
                }

                channelText.setText(channelName);
                headerText.setText(program.getProgramName());
                headerCenteredText.setText(program.getProgramName());

                // With a date, the centred header and the date/time pair replace the plain header
                // and time line. Without a date, the reverse views are shown.
                if (showDate) {
                    timeDetailsText.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    headerCenteredText.setVisibility(View.VISIBLE);
                    dateTimeDetailsText.setVisibility(View.VISIBLE);
                    dateDetailsText.setVisibility(View.VISIBLE);

                    dateTimeDetailsText.setText(timeDetails);
                    dateDetailsText.setText(dateDetails);

                } else {
                    timeDetailsText.setVisibility(View.VISIBLE);
                    headerText.setVisibility(View.VISIBLE);
                    headerCenteredText.setVisibility(View.GONE);
                    dateTimeDetailsText.setVisibility(View.GONE);
                    dateDetailsText.setVisibility(View.GONE);

                    timeDetailsText.setText(timeDetails);
                }

                // The indicator is shown in two cases. For a series, the series status must be
                // valid and the program's status must be Recording. For a non-series program, only
                // the Recording status is checked.
                boolean isSeries = RecordingEntityUtils.isSeries(KdspRecordingManager.getInstance().getEntityForProgram(program));

                boolean isRecordingSeries = KdspRecordingManager.getInstance().isSeriesStatusValid(program) &&
                        (isSeries && KdspRecordingManager.getInstance().assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recording));

                boolean isRecordingSingle = !isSeries && KdspRecordingManager.getInstance().assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);

                if (isRecordingSeries || isRecordingSingle) {
                    recordingIndicator.setVisibility(View.VISIBLE);
                } else {
                    recordingIndicator.setVisibility(View.GONE);
                }
            }
        }

        // Runs for every branch; it acts only when both finish flags are set, e.g. when neither
        // URL existed or both loads already answered.
        updateLayout();

        // The same instant is passed as both bounds of the time frame. The bar shows a value
        // scaled to its own max only while timeSeeking falls inside the program; otherwise it is
        // reset to 0.
        if (program != null && program.isInTimeFrame(timeSeeking, timeSeeking)) {
            // program is in time frame, initialize the progress
            timeProgressBar.setProgress(EpgProgramAdapter.getProgressValue(program, timeProgressBar.getMax(), timeSeeking));

        } else {
            // program is not in time frame, reset the progress
            timeProgressBar.setProgress(0);
        }
    }

    /**
     * Show blank item
     */
    private void showPlaceholder() {
        // Called only from the no-program branch of bind; it blanks the picture, texts and logo
        // before the placeholder text is shown.
        bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));
        bigImage.setImageBitmap(null);

        headerText.setText(null);
        headerCenteredText.setText(null);
        timeDetailsText.setText(null);

        dateTimeDetailsText.setText(null);
        dateDetailsText.setText(null);

        channelText.setText(null);

        clearSmallImage();
    }

    /**
     * Update the content layout sizes and positions when both small and large images finished to load
     */
    private void updateLayout() {
        // Acts only once both loads have ended, so the tile is arranged once with the final
        // results rather than flickering between states.
        if (smallLoadFinished && bigLoadFinished) {
            overlayView.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams bigImageLayoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
            RelativeLayout.LayoutParams smallImageLayoutParams = (RelativeLayout.LayoutParams) smallImage.getLayoutParams();

            // With a big picture, the logo takes its fixed size at the configured top-left margins
            // and the overlay is made visible over the picture.
            if (hasBigImage) {
                // We have big image, show it with small image icon in the corner
                int logoLeftMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_left);
                int logoTopMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_top);

                smallImageLayoutParams.width = (int) resources.getDimension(R.dimen.home_item_logo_width);
                smallImageLayoutParams.height = (int) resources.getDimension(R.dimen.home_item_logo_height);

                smallImageLayoutParams.leftMargin = logoLeftMargin;
                smallImageLayoutParams.topMargin = logoTopMargin;

                overlayView.setVisibility(View.VISIBLE);

            } else {
                // No big image, show small image in the center
                smallImageLayoutParams.width = (int) resources.getDimension(R.dimen.home_item_logo_no_image_width);
                smallImageLayoutParams.height = (int) resources.getDimension(R.dimen.home_item_logo_no_image_height);

                int itemWidth = bigImageLayoutParams.width;
                int itemHeight = bigImageLayoutParams.height;

                // Centres the logo inside the big image box, e.g. a 320x180 box with a 100x60 logo
                // gives left 110 and top 60; integer division drops odd halves.
                smallImageLayoutParams.leftMargin = (itemWidth - smallImageLayoutParams.width) / 2;
                smallImageLayoutParams.topMargin = (itemHeight - smallImageLayoutParams.height) / 2;
            }

            // Adjust channel text content and layout size and position according to the composition
            RelativeLayout.LayoutParams channelTextLayoutParams = (RelativeLayout.LayoutParams) channelText.getLayoutParams();

            // A loaded logo replaces the channel name; otherwise the name is shown in its place.
            if (hasSmallImage) {
                // We have small image, show it and hide channel text
                smallImage.setVisibility(View.VISIBLE);
                channelText.setVisibility(View.INVISIBLE);

            } else {
                smallImage.setVisibility(View.INVISIBLE);
                channelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.home_item_channel_text_size_no_image_no_logo));

                // Without a logo but with a picture, the channel name wraps its content at the
                // configured margins, leaving the picture visible.
                if (hasBigImage) {
                    // We do not have small image but we have big image, show the channel name at the configured margins
                    int channelTextLeftMargin = (int) resources.getDimension(R.dimen.home_item_channel_text_left_margin);
                    int channelTextTopMargin = (int) resources.getDimension(R.dimen.home_item_channel_text_top_margin);

                    channelTextLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    channelTextLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    channelTextLayoutParams.leftMargin = channelTextLeftMargin;
                    channelTextLayoutParams.topMargin = channelTextTopMargin;

                } else {
                    // We do not have small and large images, show the channel name at the center
                    if (!hasSmallImage) {
                        overlayView.setVisibility(View.INVISIBLE);
                        channelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.home_item_channel_text_size_no_image_no_logo));
                    }

                    // Without either image, the channel text box is stretched to the full
                    // big-image size so the name takes the whole tile.
                    channelTextLayoutParams.width = bigImageLayoutParams.width;
                    channelTextLayoutParams.height = bigImageLayoutParams.height;
                }

                channelText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clear the small image
     */
    private void clearSmallImage() {
        // Removing the drawable keeps a recycled holder from showing the previous channel's logo.
        smallImage.setImageDrawable(null);
    }

    /**
     * Member fields
     */
    private View overlayView;
    private ImageView bigImage;
    private RelativeLayout noImageTextLayout;
    private KDGTextView noImageText;
    private ImageView smallImage;
    private KDGTextView headerText;
    private KDGTextView headerCenteredText;
    private TextView timeDetailsText;
    private TextView dateTimeDetailsText;
    private TextView dateDetailsText;
    private TextView channelText;
    private ProgressBar timeProgressBar;
    private ImageView favoriteIcon;
    private TextView recordingIndicator;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    private Resources resources = null;
    private Size thumbnailSize;

    /**
     * Non-null only while a load is pending; the callbacks and the cancel paths set them back to
     * null.
     */
    private TvinciImageLoader.ImageContainer bigImageRequest;
    private TvinciImageLoader.ImageContainer smallImageRequest;

    // Use those flags to show programs with no image support
    private boolean hasSmallImage = true;
    /**
     * The has-image flags start true but clearContent sets them false on every bind. The finish
     * flags gate updateLayout and are set by the load callbacks or directly in bind when a URL is
     * missing.
     */
    private boolean hasBigImage = true;
    private boolean smallLoadFinished = false;
    private boolean bigLoadFinished = false;

    /**
     * The media of the current bind; clearContent sets it to null and bind stores the new value
     * right after.
     */
    private Media media = null;
    private int placeholderValue = 0;
}
