/*
 * Binds one recording to a RecyclerView row. bind resets the row, writes the title and time
 * details and shows the recording and failed indicators. It then starts two independent image
 * loads: the program picture into bigImage and the channel logo into logo. The loads share the
 * flags bigImageDone, logoDone, hasBigImage and logoVisible, and whichever callback finishes
 * second lays out and shows the logo, centred when there is no picture and inset at the top left
 * otherwise. A missing URL marks that load done at once without a request, and pending requests
 * are kept so a later bind can cancel them.
 */
package com.seldevel.kdg.fragments.recording;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.utils.ImageManager;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecordingItemViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "c";

    /**
     * Set in the constructor and used for dimension and colour lookups from then on.
     */
    Resources resources = null;

    public ImageView bigImage;
    public ImageView bigImage1;
    public ImageView bigImage2;
    public ImageView bigImage3;
    public RelativeLayout bigImageContainer;
    ImageView logo;
    private ImageView menuButton;
    public KDGTextView header;
    public TextView details;
    public TextView duration;
    public View failOverlay;
    private TextView recordingIndicator;
    public TextView failedIndicator;
    private ProgressBar progressBar;
    public Size imageSize;
    public TvinciImageLoader.ImageContainer imageRequest;
    /**
     * Pending program-picture request; its callbacks set it to null when the load ends, and bind
     * cancels it before starting another.
     */
    TvinciImageLoader.ImageContainer bigImageRequest;
    private TvinciImageLoader.ImageContainer logoRequest;
    /**
     * Whether the logo view should be shown once placed; reset sets it false, and the logo
     * callbacks set it from whether a bitmap arrived.
     */
    boolean logoVisible = true;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;
    /**
     * True while the bound recording has Failed status, in which case the logo callback clears the
     * logo instead of showing its bitmap; set by updateFailedState, which bind calls before the
     * logo load starts.
     */
    private boolean recordingFailed = false;

    /**
     * hasBigImage picks the inset or the centred logo layout; each done flag turns true when its
     * load ends or is skipped for lack of a URL.
     */
    boolean hasBigImage = true;
    boolean logoDone = false;
    boolean bigImageDone = false;

    public RecordingItemViewHolder(View itemView, Size imageSize) {
        super(itemView);

        // Icons
        bigImage = (ImageView) itemView.findViewById(R.id.imageView_big);
        bigImage1 = (ImageView) itemView.findViewById(R.id.imageView_big_1);
        bigImage2 = (ImageView) itemView.findViewById(R.id.imageView_big_2);
        bigImage3 = (ImageView) itemView.findViewById(R.id.imageView_big_3);
        bigImageContainer = (RelativeLayout) itemView.findViewById(R.id.imageView_big_container);
        menuButton = (ImageView) itemView.findViewById(R.id.addition_menu_btn);
        logo = (ImageView) itemView.findViewById(R.id.imageView_small);


        // TextViews
        header = (KDGTextView) itemView.findViewById(R.id.textView_header);
        details = (TextView) itemView.findViewById(R.id.textView_prog_details);
        duration = (TextView) itemView.findViewById(R.id.textView_prog_duration);
        recordingIndicator = (TextView) itemView.findViewById(R.id.recorgind_indicator);
        failedIndicator = (TextView) itemView.findViewById(R.id.recorgind_failed_indicator);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_time);
        failOverlay = itemView.findViewById(R.id.fail_overlay);

        // Short weekday names come from a string resource, while both formats use Locale.GERMANY
        // for the other symbols, such as month names, whatever the device locale.
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] dayOfWeek = itemView.getResources().getStringArray(com.kabeldeutschland.tvapp.R.array.home_short_weekday);
        symbols.setShortWeekdays(dayOfWeek);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        // The pattern E, dd. MMM gives the short weekday, a two-digit day and the short month
        // name.
        dateFormat = new SimpleDateFormat("E, dd. MMM", Locale.GERMANY);
        dateFormat.setDateFormatSymbols(symbols);

        this.imageSize = imageSize;
        resources = itemView.getResources();
        applySize(bigImage);
        applySize(bigImage1);
        applySize(bigImage2);
        applySize(bigImage3);
    }

    private void applySize(ImageView imageView) {
        // The cast requires each image view to sit in a RelativeLayout; width and height are
        // written into the view's existing params object.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = imageSize.width;
        layoutParams.height = imageSize.height;
    }

    /**
     * Clears the row before a new bind: both done flags and the picture and logo flags go false,
     * the texts are emptied, the picture shows the loading colour, and the logo is hidden and
     * cleared. Requests already in flight are not touched here; bind cancels any pending request
     * on both image paths.
     */
    public final void reset() {

        logoDone = false;
        bigImageDone = false;
        logoVisible = false;
        hasBigImage = false;

        header.setText(null);
        details.setText(null);

        // duration is checked for null because the row layout may not contain that view.
        if (duration != null)
            duration.setText(null);

        bigImage.setImageBitmap(null);
        bigImage.setBackgroundColor(resources.getColor(R.color.home_item_loading_color));
        logo.setVisibility(View.INVISIBLE);
        clearLogo();
    }

    /**
     * Fills the row from one recording and starts its image loads; media supplies the channel logo
     * and also gates the title. Tablets get the time span and date in details and the length in
     * minutes in duration, while phones get all of it in details.
     */
    public final void bind(final RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity, final RecordingResponse.RecordingEntityContainer.Recording recordingData, Media media) {
        reset();

        bigImageContainer.setVisibility(View.GONE);
        bigImage.setVisibility(View.VISIBLE);
        if (DeviceUtils.isTablet()) {
            // Main header
            bindTitle(recordingData, media);

            String duration = "";


            // Set description text
            duration = String.format("%s - %s  |  %s.", timeFormat.format(recordingData.getPlannedDate())
                    , timeFormat.format(recordingData.getPlannedDate() + recordingData.getPlannedDuration()), dateFormat.format(recordingData.getPlannedDate()));


            // Planned date and duration are in milliseconds, and the end time is start plus
            // duration; for example, a start of 20:15 with duration 5400000 gives 20:15 - 21:45,
            // followed by the date from dateFormat.
            details.setText(duration);

            // Integer division by 60000 turns milliseconds into whole minutes, so 5400000 becomes
            // 90 Min and 5459999 also becomes 90.
            duration = String.valueOf(recordingData.getPlannedDuration() / 60000);
            duration = String.format("%s Min", duration);


            this.duration.setText(duration);

            // Recording indicator for tablets
            final boolean isSeries = RecordingEntityUtils.isSeries(recordingEntity);
            // Because && binds tighter than ||, the indicator shows when the status is Recording
            // and either the entity is not a series or its recording definition's isStatus() is
            // false.
            boolean showRecordingIndicator = (isSeries && !recordingEntity.getRecordingDefinition().isStatus())
                    && recordingData.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording || (
                    !isSeries && recordingData.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);

            showRecordingIndicator(R.drawable.record_episode_icon, showRecordingIndicator);

            updateFailedState(recordingData);
        } else {
            // Phones put the length, the time span and the date into one line, starting like 90Min
            // | 20:15 - 21:45 and ending with the date.
            String infoText = String.format("%sMin | %s - %s  |  %s.", String.valueOf(recordingData.getPlannedDuration() / 60000)
                    , timeFormat.format(recordingData.getPlannedDate())
                    , timeFormat.format(recordingData.getPlannedDate() + recordingData.getPlannedDuration()), dateFormat.format(recordingData.getPlannedDate()));

            bindTitle(recordingData, media);
            details.setText(infoText);

            final boolean isSeries = RecordingEntityUtils.isSeries(recordingEntity);
            boolean showRecordingIndicator = (isSeries && !recordingEntity.getRecordingDefinition().isStatus())
                    && recordingData.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording || (
                    !isSeries && recordingData.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);

            showRecordingIndicator(R.drawable.record_episode_icon, showRecordingIndicator);

            updateFailedState(recordingData);
        }
        {
            // The picture path is relative and gets imagePrefix prefixed. Missing program info
            // or an empty path counts as no image.
            String imageUrl = recordingData.getProgramInfo() != null ? recordingData.getProgramInfo().getPicture() : null;

            if (!TextUtils.isEmpty(imageUrl)) {
                imageUrl = String.format("%s%s", SeldevelSDK.getApiClient().imagePrefix, imageUrl);
                // A request left from an earlier bind is passed to cancelRequest() and dropped, and
                // the view is emptied, before the new request starts.
                if (bigImageRequest != null) {
                    bigImageRequest.cancelRequest();
                    bigImageRequest = null;

                    bigImage.setImageResource(0);
                }

                // The request is sized to imageSize, and the listener sets the image itself,
                // showing the bitmap or the default colour, then records the outcome in the shared
                // flags.
                bigImageRequest = ImageManager.getInstance().loadImage(imageUrl, bigImage, imageSize.width, imageSize.height, 0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
                    @Override
                    public void onResponse(TvinciImageLoader.ImageContainer imageContainer, boolean b) {
                        // Clearing the field first means a later bind finds no finished request to
                        // cancel.
                        bigImageRequest = null;
                        hasBigImage = imageContainer.getBitmap() != null;
                        bigImageDone = true;
                        if (imageContainer.getBitmap() != null) {
                            bigImage.setImageBitmap(imageContainer.getBitmap());
                        } else {
                            bigImage.setImageResource(R.color.home_item_default_background);
                        }


                        // Same placement as RecordingItemImageListener.placeLogo; it runs here
                        // only if the logo load has already finished, and otherwise the logo
                        // callback does it.
                        if (logoDone && bigImageDone) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
                            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                            if (hasBigImage) {
                                int leftMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_left);
                                int topMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_top);
                                logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_width);
                                logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_height);
                                logoParams.leftMargin = leftMargin;
                                logoParams.topMargin = topMargin;
                            } else {
                                logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_no_image_width);
                                logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_no_image_height);
                                logoParams.leftMargin = (layoutParams.width - logoParams.width) / 2;
                                logoParams.topMargin = (layoutParams.height - logoParams.height) / 2;
                            }

                            if (logoVisible) {
                                logo.setVisibility(View.VISIBLE);
                            } else {
                                logo.setVisibility(View.INVISIBLE);
                            }
                        }
                        // The failed indicator is re-centred against the picture after the load,
                        // whatever the outcome.
                        layoutFailedIndicator(bigImage);
                    }

                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        bigImageRequest = null;
                        hasBigImage = false;
                        bigImageDone = true;

                        // On error the background, not the image, takes the default colour,
                        // replacing the loading colour that reset set.
                        bigImage.setBackgroundColor(resources.getColor(R.color.home_item_default_background));
                        if (logoDone && bigImageDone) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
                            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                            if (hasBigImage) {
                                int leftMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_left);
                                int topMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_top);
                                logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_width);
                                logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_height);
                                logoParams.leftMargin = leftMargin;
                                logoParams.topMargin = topMargin;
                            } else {
                                logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_no_image_width);
                                logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_no_image_height);
                                logoParams.leftMargin = (layoutParams.width - logoParams.width) / 2;
                                logoParams.topMargin = (layoutParams.height - logoParams.height) / 2;
                            }

                            if (logoVisible) {
                                logo.setVisibility(View.VISIBLE);
                            } else {
                                logo.setVisibility(View.INVISIBLE);
                            }
                        }

                        layoutFailedIndicator(bigImage);
                    }
                });

            } else {
                // With no picture URL, any earlier request is cancelled and the picture counts as
                // done and absent, so a logo that loads later is centred over the loading colour.
                if (bigImageRequest != null) {
                    bigImageRequest.cancelRequest();
                    bigImageRequest = null;
                }
                bigImageDone = true;
                hasBigImage = false;
            }
        }

        // Started after updateFailedState and the picture setup, so recordingFailed and the
        // picture flags are already set if the logo callback fires.
        bindLogo(media);
    }

    /**
     * The title comes from the recording, but only when media is non-null; otherwise the header is
     * set to an empty string.
     */
    private void bindTitle(RecordingResponse.RecordingEntityContainer.Recording recording, Media media) {
        String title;
        if (media != null) {
            title = recording.getTitle();
        } else {
            title = "";
        }

        header.setText(title);
    }

    private void updateFailedState(RecordingResponse.RecordingEntityContainer.Recording recordingData) {
        // A null recording counts as not failed. On Failed the indicator and the overlay are
        // shown, and the indicator is centred at once, before any picture load ends.
        if (recordingData != null && recordingData.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Failed) {
            failedIndicator.setVisibility(View.VISIBLE);
            failOverlay.setVisibility(View.VISIBLE);
            layoutFailedIndicator(bigImage);
            recordingFailed = true;
        } else {
            failedIndicator.setVisibility(View.GONE);
            failOverlay.setVisibility(View.GONE);
            recordingFailed = false;
        }
    }

    /**
     * Does nothing when the row has no recording indicator view. On tablets the indicator is
     * repositioned, its text is cleared and recIconID is drawn as its left compound drawable.
     */
    public final void showRecordingIndicator(int recIconID, boolean show) {
        if (recordingIndicator != null) {
            recordingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);

            if (DeviceUtils.isTablet()) {
                layoutRecordingIndicator();
                recordingIndicator.setText("");
                recordingIndicator.setCompoundDrawablesWithIntrinsicBounds(recIconID, 0, 0, 0);
            }
        }
    }

    public final void bindLogo(final Media processedMedia) {
        String logoUrl = null;
        if (processedMedia != null) {
            // Takes the picture container that getPictureContainerWithBestRatio returns for the
            // EPG channel image width and height, and falls back to the media's own picture URL
            // when none is returned or its URL is empty.
            final MediaPictureContainer mediaPictureContainer = processedMedia.getPictureContainerWithBestRatio(resources.getDimensionPixelSize(R.dimen.epg_channel_image_width), resources.getDimensionPixelSize(R.dimen.epg_channel_image_height));
            if (mediaPictureContainer == null || TextUtils.isEmpty(mediaPictureContainer.getUrl())) {
                logoUrl = (processedMedia.getPictureUrl());
            } else {
                logoUrl = mediaPictureContainer.getUrl();
            }
        }
        // With no media or no URL, any pending logo request is cancelled and the logo is marked
        // done and hidden without a request.
        if (TextUtils.isEmpty(logoUrl)) {
            if (logoRequest != null) {
                logoRequest.cancelRequest();
                logoRequest = null;
            }
            logoDone = true;
            logoVisible = false;
            return;
        }

        loadLogo(logoUrl);

    }

    /**
     * A pending logo request is cancelled and the logo view cleared before the new request starts.
     * The logo is requested at half of imageSize in each direction, so 300 by 200 gives 150 by
     * 100.
     */
    private final void loadLogo(String logoUrl) {
        if (logoRequest != null) {
            logoRequest.cancelRequest();
            logoRequest = null;
            clearLogo();
        }
        logoRequest = ImageManager.getInstance().loadImage(logoUrl, logo, imageSize.width / 2, imageSize.height / 2, 0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
            @Override
            public void onResponse(TvinciImageLoader.ImageContainer imageContainer, boolean b) {
                logoRequest = null;
                // On a failed recording the bitmap is not shown: the logo drawable is cleared,
                // while logoVisible still follows whether a bitmap arrived.
                logoVisible = imageContainer.getBitmap() != null;
                logoDone = true;
                if (logoVisible && !recordingFailed) {
                    logo.setImageBitmap(imageContainer.getBitmap());

                } else {
                    clearLogo();

                }
                // Same placement as in the picture callbacks; it runs here only when the picture
                // load has already ended.
                if (logoDone && bigImageDone) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
                    RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                    if (hasBigImage) {
                        int leftMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_left);
                        int topMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_top);
                        logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_width);
                        logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_height);
                        logoParams.leftMargin = leftMargin;
                        logoParams.topMargin = topMargin;
                    } else {
                        logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_no_image_width);
                        logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_no_image_height);
                        logoParams.leftMargin = (layoutParams.width - logoParams.width) / 2;
                        logoParams.topMargin = (layoutParams.height - logoParams.height) / 2;
                    }
                    if (logoVisible) {
                        logo.setVisibility(View.VISIBLE);
                    } else {
                        logo.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // A failed logo load counts as done and not visible, so the placement below leaves
                // the view invisible.
                logoRequest = null;
                logoVisible = false;
                logoDone = true;
                if (logoDone && bigImageDone) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
                    RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                    if (hasBigImage) {
                        int leftMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_left);
                        int topMargin = (int) resources.getDimension(R.dimen.home_item_logo_padding_top);
                        logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_width);
                        logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_height);
                        logoParams.leftMargin = leftMargin;
                        logoParams.topMargin = topMargin;
                    } else {
                        logoParams.width = (int) resources.getDimension(R.dimen.home_item_logo_no_image_width);
                        logoParams.height = (int) resources.getDimension(R.dimen.home_item_logo_no_image_height);
                        logoParams.leftMargin = (layoutParams.width - logoParams.width) / 2;
                        logoParams.topMargin = (layoutParams.height - logoParams.height) / 2;
                    }
                    if (logoVisible) {
                        logo.setVisibility(View.VISIBLE);
                    } else {
                        logo.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void layoutRecordingIndicator() {
        final RelativeLayout.LayoutParams bigImageLayoutParams = (RelativeLayout.LayoutParams) bigImage.getLayoutParams();
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordingIndicator.getLayoutParams();
        // Right-aligns the indicator inside the picture: the left margin is the picture width
        // minus the indicator's params width minus the right-margin dimension, e.g. 300 - 40 - 10
        // = 250.
        int left = bigImageLayoutParams.width - layoutParams.width - (int) resources.getDimension(R.dimen.recording_item_recording_indicator_margin_right);
        int top = (int) resources.getDimension(R.dimen.recording_item_recording_indicator_margin_top);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        recordingIndicator.setLayoutParams(layoutParams);
    }

    final void layoutFailedIndicator(ImageView target) {
        final RelativeLayout.LayoutParams bigImageLayoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
        final RelativeLayout.LayoutParams withdLayoutParams = (RelativeLayout.LayoutParams) failedIndicator.getLayoutParams();
        // Centres the indicator horizontally over target, e.g. (300 - 100) * 0.5 = 100. The
        // alternate layout places it 30 percent down the free height, e.g. (200 - 50) * 0.3 = 45;
        // otherwise a CENTER_VERTICAL rule centres it in its parent.
        withdLayoutParams.leftMargin = (int) ((bigImageLayoutParams.width - withdLayoutParams.width) * 0.5f);
        if (DeviceUtils.useAlternateLayout()) {

            withdLayoutParams.topMargin = (int) ((bigImageLayoutParams.height - withdLayoutParams.height) * 0.3f);
        } else {
            withdLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

    }


    private void clearLogo() {
        // Removes only the drawable; the callers decide the logo's visibility.
        logo.setImageDrawable(null);
    }

}
