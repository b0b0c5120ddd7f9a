/*
 * Shows one EPG program's details in a blurred, animated dialog, with play and record, cancel or
 * delete actions. newInstance packs the channel media, the program and two flags into arguments.
 * onCreateDialog reads those arguments, binds and fills the views, starts the image load and
 * registers with the shared recording manager, whose updates reach onUpdated and refresh the
 * record button and indicator. Record clicks pass device checks in clickListener, then
 * startRecordingAction picks a cancel, delete or record path and hands it a response callback that
 * reports through activityCallback. dismiss plays the hide animation before the real dismissal,
 * and onDestroy cancels pending image requests and unregisters.
 */
package com.seldevel.kdg.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.TvinciImageLoader;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.PlayProgramLoginListener;
import com.seldevel.kdg.activities.abs.ActivityDialogHost;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.dialogs.common.TouchDismissDialog;
import com.seldevel.kdg.fragments.recording.actions.RecordingDeleteHandler;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.logic.MediaNames;
import com.seldevel.kdg.logic.ProgramMetaUtils;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.kdg.util.ProgramActions;
import com.seldevel.kdg.util.RecordingOverlayUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.common.KDGScrollView;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaPictureContainer;
import com.seldevel.sdk.utils.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings-tree listener lets onUpdated redraw the record state whenever the shared
 * recording manager changes. Registration happens at the end of onCreateDialog and removal in
 * onDestroy, so updates arrive only while the dialog's views exist.
 */
public class ProgramInfoDialogFragment extends DialogFragment implements KdspRecordingManager.OnRecordingsTreeUpdatedListener {

    public static final String TAG = ProgramInfoDialogFragment.class.getSimpleName();

    private View closeButton;
    /**
     * The channel and program are read from arguments in onCreateDialog. program is dereferenced
     * without checks throughout, while media is checked for null only in isDvrChannel.
     */
    Media media;
    EPGProgram program;
    TextView channelText;
    ImageView channelLogo;
    ImageView imageView;
    private KDGTextView programTitle;
    private KDGTextView subtitle;
    private KDGTextView synopsis;
    private KDGTextView startTime;
    private TextView recordButtonText;
    private ImageView recordButtonImage;
    private KDGTextView recordingIndicator;
    private KDGTextView channelTitle;
    private LinearLayout metadataContainer;
    /**
     * When true, a successful cancel or delete closes this dialog and shows its toast through
     * showDialog. When false, the toast is shown together with this fragment through
     * showDialogWithFragment.
     */
    boolean shouldDismiss;
    /**
     * When false, updateRecordButton treats the channel as matching and the device as available,
     * so only dialogs opened from the EPG can lose the cancel or delete label. The value is also
     * passed into the series cancel actions.
     */
    private boolean fromEpg;
    /**
     * Set in onAttach only when the activity implements ActivityDialogHost. The record, cancel and
     * delete paths call it directly, so the host activity must implement that interface for those
     * paths.
     */
    protected ActivityDialogHost activityCallback;
    /**
     * Called when the hide animation ends, before the fragment's own dismissal runs.
     */
    public DismissListener dismissListener;

    /**
     * The distance in pixels above the end of the scroll content over which the fade overlay goes
     * from opaque to transparent. With 3 pixels left to scroll, the alpha is 3 / 6 = 0.5.
     */
    public final float dimFadeDistance = 6;
    private KDGScrollView scrollView;

    /**
     * newInstance always stores true here. The value selects the maximum dialog height and whether
     * the image container is shown and loaded.
     */
    private boolean imageNeeded;

    /**
     * Hold the in-flight image requests. Each is set to null once its response or error arrives,
     * so onDestroy cancels only the requests that are still pending.
     */
    TvinciImageLoader.ImageContainer programImageContainer;
    TvinciImageLoader.ImageContainer channelLogoContainer;

    private View baseView;
    /**
     * Loaded in onCreateDialog and started by dismiss(), so dismiss must not run before the dialog
     * has been created.
     */
    private Animation hideAnimation;
    private View imageContainerView;
    private View recordButton;
    private View playButton;
    private View scrollFadeView;
    /**
     * The shared recording manager. It answers every canBeCancelled and canBeDeleted question and
     * receives the record requests.
     */
    KdspRecordingManager recordingManager;

    /**
     * State comes only from the arguments bundle, so the fragment can be recreated through this
     * no-argument constructor.
     */
    public ProgramInfoDialogFragment() {
        recordingManager = KdspRecordingManager.getInstance();
    }

    /**
     * Stores the values under the keys that onCreateDialog reads back. Those keys, including
     * "fomr_epg", must stay identical on both sides. "image_needed" is always stored as true.
     */
    public static ProgramInfoDialogFragment newInstance(Media media, EPGProgram program, boolean shouldDismiss, boolean fomEpg) {
        ProgramInfoDialogFragment programInfoDialogFragment = new ProgramInfoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        args.putParcelable("program", program);
        args.putBoolean("image_needed", true);
        args.putBoolean("should_dismiss", shouldDismiss);
        args.putBoolean("fomr_epg", fomEpg);
        programInfoDialogFragment.setArguments(args);

        return programInfoDialogFragment;
    }

    /**
     * Reads the arguments and wires every view, listener and animation. Content is filled before
     * updateRecordingIndicator runs, because updateRecordButton reads program, media and fromEpg.
     * The recording listener is registered only after all views exist. baseView starts invisible
     * and becomes visible when the slide-in animation starts.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        media = getArguments().getParcelable("media");
        program = getArguments().getParcelable("program");
        imageNeeded = getArguments().getBoolean("image_needed");
        shouldDismiss = getArguments().getBoolean("should_dismiss");
        fromEpg = getArguments().getBoolean("fomr_epg");

        BlurDialog dialog = new BlurDialog(getActivity());

        dialog.setContentView(R.layout.epg_info_dialog);
        // Outside taps must not cancel the dialog at once. The custom outside-touch listener below
        // handles them so the hide animation can play first.
        dialog.setCanceledOnTouchOutside(false);

        baseView = dialog.findViewById(R.id.epg_infodialog_dialog_base);
        closeButton = dialog.findViewById(R.id.imageview_close);
        channelLogo = (ImageView) dialog.findViewById(R.id.epg_infodialog_image_channel_logo);
        imageView = (ImageView) dialog.findViewById(R.id.epg_infodialog_image);
        channelTitle = (KDGTextView) dialog.findViewById(R.id.epg_infodialog_channel_title);
        startTime = (KDGTextView) dialog.findViewById(R.id.epg_infodialog_program_start_time);
        programTitle = (KDGTextView) dialog.findViewById(R.id.epg_infodialog_program_title);
        subtitle = (KDGTextView) dialog.findViewById(R.id.epg_infodialog_program_subtitle);
        synopsis = (KDGTextView) dialog.findViewById(R.id.epg_infodialog_synopsis);
        playButton = dialog.findViewById(R.id.epg_infodialog_play_button);
        recordButton = dialog.findViewById(R.id.epg_infodialog_record_button);
        // The record button's icon and label are looked up inside recordButton rather than the
        // whole dialog.
        recordButtonImage = (ImageView) recordButton.findViewById(R.id.epg_infodialog_record_button_image);
        recordButtonText = (TextView) recordButton.findViewById(R.id.epg_infodialog_record_button_text);

        metadataContainer = (LinearLayout) dialog.findViewById(R.id.epg_metadata_container);
        scrollView = (KDGScrollView) dialog.findViewById(R.id.epg_synopsis_scrollview);
        scrollFadeView = dialog.findViewById(R.id.epg_infodialog_scrollview_fade);
        channelText = (TextView) dialog.findViewById(R.id.textView_channel);
        imageContainerView = dialog.findViewById(R.id.epg_infodialog_image_container);
        recordingIndicator = (KDGTextView) dialog.findViewById(R.id.recorgind_indicator);

        // The listener removes itself before dismissing, so further outside taps during the hide
        // animation cannot start dismiss again. Returning true consumes the touch.
        dialog.setOutsideTouchListener(new TouchDismissDialog.OutsideTouchListener() {
            @Override
            public boolean onOutsideTouch(TouchDismissDialog dialog) {
                dialog.setOutsideTouchListener(null, R.id.epg_infodialog_dialog_base);
                dismiss();
                return true;
            }
        }, R.id.epg_infodialog_dialog_base);

        // A dialog without an image gets its own, separate maximum height dimension. The width
        // limit is the same in both cases.
        int maxHeight = imageNeeded ? getActivity().getResources().getDimensionPixelSize(R.dimen.epg_program_infodialog_max_height) :
                getActivity().getResources().getDimensionPixelSize(R.dimen.epg_program_infodialog_max_height_without_image);

        // Re-runs on every layout pass and shrinks baseView whenever it measures larger than these
        // limits.
        baseView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewSizeClamper(baseView, maxHeight,
                getActivity().getResources().getDimensionPixelSize(R.dimen.epg_program_infodialog_width)));

        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeInAnimation.setDuration(150);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                scrollFadeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutAnimation.setDuration(150);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollFadeView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The overlay starts visible. Its alpha is then driven only by the two listeners below.
        scrollFadeView.setVisibility(View.VISIBLE);

        // dist is the number of pixels of content still below the visible area. For example, with
        // content 500 high, a viewport 400 high and scrollY 97, dist is 3 and the alpha is 0.5. At
        // scrollY 0, dist is 100, which exceeds 6, so the alpha is 1.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int dist = scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - scrollView.getScrollY();

                scrollFadeView.setAlpha(dist > dimFadeDistance ? 1 : dist / dimFadeDistance);
            }
        });

        // The same calculation runs on size changes, so the overlay is also correct without any
        // scrolling. When the content exactly fits, dist is 0 and the overlay is fully
        // transparent.
        scrollView.setOnSizeChangeListener(new KDGScrollView.OnSizeChangeListener() {
            @Override
            public void onSizeChanged() {
                int dist = scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - scrollView.getScrollY();

                scrollFadeView.setAlpha(dist > dimFadeDistance ? 1 : dist / dimFadeDistance);

            }
        });

        // The buttons share one listener, which tells them apart by view identity.
        closeButton.setOnClickListener(clickListener);

        playButton.setOnClickListener(clickListener);

        recordButton.setOnClickListener(clickListener);

        // Only tapping the image checks whether the program is airing. The play button is already
        // hidden unless it is.
        if (imageView != null) {
            imageView.setOnClickListener(clickListener);
        }

        channelTitle.setText(MediaNames.formatMediaTitle(media));
        programTitle.setText(program.getProgramName());
        subtitle.setText(ProgramMetaUtils.getFirstMeta(program, "subtitle"));
        synopsis.setText(program.getProgramDescription());

        // Adds the first value of each single-value key and every value of each multi-value key as
        // extra views in the metadata container.
        ProgramMetaUtils.addFirstValueViews(getActivity(), metadataContainer, program, ProgramMetaUtils.singleValueKeys);
        ProgramMetaUtils.addAllValueViews(getActivity(), metadataContainer, program, ProgramMetaUtils.multiValueKeys);

        startTime.setText(EpgDateFormatter.formatTimeRange(getActivity(), program));

        // Play is offered only while the program is airing and the channel is not a DVR channel.
        // The time range is drawn in the brand colour in that case and in the sub-text colour
        // otherwise.
        if (EpgDateFormatter.isAiring(program) && !isDvrChannel()) {
            startTime.setTextColor(getColor(R.color.brand_color));
            playButton.setVisibility(View.VISIBLE);
        } else {
            startTime.setTextColor(getColor(R.color.sub_text_color));
            playButton.setVisibility(View.GONE);
        }

        // Also refreshes the record button, so the button and indicator are correct before the
        // dialog is first shown.
        updateRecordingIndicator();

        // The channel name is shown as a placeholder. The image callbacks hide it again once a
        // program image or channel logo bitmap arrives.
        if (channelText != null) {
            channelText.setText(MediaNames.formatMediaTitle(media));
            channelText.setVisibility(View.VISIBLE);
        }

        // Loads the program image first. Only if that request fails is the channel's picture with
        // the best aspect ratio for the image view loaded into the logo view.
        if (imageNeeded) {
            imageContainerView.setVisibility(View.VISIBLE);
            programImageContainer = ImageManager.getInstance().loadImage(program.getProgramLargeImageUrl(), imageView,
                    imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), 0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
                        @Override
                        public void onResponse(TvinciImageLoader.ImageContainer response, boolean isImmediate) {
                            // A null bitmap clears the image and keeps the channel logo visible. A
                            // real bitmap hides both the logo and the channel-name placeholder.
                            programImageContainer = null;
                            if (response.getBitmap() == null) {
                                imageView.setImageBitmap(null);
                                channelLogo.setVisibility(View.VISIBLE);
                            } else {
                                imageView.setImageBitmap(response.getBitmap());
                                channelLogo.setVisibility(View.GONE);
                                channelText.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            programImageContainer = null;
                            // When the channel has no suitable picture, a null URL is passed to
                            // the loader.
                            final MediaPictureContainer channelPic = media.getPictureContainerWithBestRatio(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                            final String channelPicUrl = channelPic != null ? channelPic.getUrl() : null;
                            channelLogoContainer = ImageManager.getInstance().loadImage(channelPicUrl, channelLogo, channelLogo.getMeasuredWidth(), channelLogo.getMeasuredHeight(),
                                    0, 1, ImageView.ScaleType.CENTER_CROP, new TvinciImageLoader.ImageListener() {
                                        @Override
                                        public void onResponse(TvinciImageLoader.ImageContainer response, boolean isImmediate) {
                                            channelLogoContainer = null;
                                            channelLogo.setImageBitmap(response.getBitmap());
                                            channelText.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            channelLogoContainer = null;
                                        }
                                    });
                        }
                    });

        } else {
            imageContainerView.setVisibility(View.GONE);
        }
        // Paired with the removal in onDestroy. From here on, onUpdated may call
        // updateRecordingIndicator at any time.
        recordingManager.addOnRecordingsTreeUpdatedListener(this);

        Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dilog_show_from_bottom);
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_hide_to_bottom);
        // Kept invisible until the show animation starts, so the dialog does not appear at its
        // final position before sliding in.
        baseView.setVisibility(View.INVISIBLE);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                baseView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        baseView.startAnimation(showAnimation);

        return dialog;
    }

    /**
     * A host that does not implement ActivityDialogHost leaves activityCallback null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivityDialogHost) {
            activityCallback = (ActivityDialogHost) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reported on every start, so returning to a visible dialog tracks the screen again.
        AnalyticsManager.getInstance().trackScreen(new ScreenName("Program info"));

    }

    /**
     * Limits a view's height and width to fixed maxima after each layout. Only a dimension that
     * exceeds its limit is overwritten, and the other keeps its layout parameter.
     */
    final class ViewSizeClamper implements ViewTreeObserver.OnGlobalLayoutListener {
        private final int maxHeight;
        private final int maxWidth;
        private View view;

        ViewSizeClamper(View view, int maxHeight, int maxWidth) {
            this.view = view;
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
        }

        @Override
        public void onGlobalLayout() {
            ViewGroup.LayoutParams params = view.getLayoutParams();

            // For example, with maxHeight 800 and a measured height of 950, params.height becomes
            // 800 and a new layout pass follows. On that pass 800 is not above 800, so nothing
            // changes further.
            if (view.getHeight() > maxHeight) {
                params.height = maxHeight;
            }
            if (view.getWidth() > maxWidth) {
                params.width = maxWidth;
            }

            // Only a clamp that changed something lays out again; otherwise every pass would
            // request the next one.
            if (view.getHeight() > maxHeight || view.getWidth() > maxWidth) {
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Chooses the record button's look in a fixed priority order: offline hides the controls, then
     * a cancelable recording, then a deletable one, and otherwise plain record. Cancel and delete
     * fall through to record when their channel or device conditions fail. For example, a
     * deletable program from the EPG with a disconnected device shows the record label.
     */
    private void updateRecordButton() {
        if (InsideNetworkManager.isConnected()) {
            boolean channelEquals = true;

            // A channel mismatch counts only for dialogs opened from the EPG.
            if (!RecordingEntityUtils.isSameChannel(media, program) && fromEpg) {
                channelEquals = false;
            }

            boolean deviceAvailable = true;

            // A disconnected device counts only for dialogs opened from the EPG. It affects only
            // the delete label, not cancel.
            if (!KdspDeviceManager.getInstance().isDeviceConnected() && fromEpg) {
                deviceAvailable = false;
            }

            recordButtonImage.setVisibility(View.VISIBLE);
            // Removes the grey tint a previous call may have set, because this method runs again
            // on every recordings update.
            recordButtonImage.clearColorFilter();

            if (recordingManager.canBeCancelled(program)) {
                if (channelEquals) {
                    recordButtonText.setVisibility(View.VISIBLE);
                    recordButtonText.setText(R.string.epg_cancel_recording);
                    recordButtonImage.setImageResource(RecordingOverlayUtils.getRecordingIcon(program, false));
                    return;
                }

            }

            if (recordingManager.canBeDeleted(program)) {
                if (channelEquals && deviceAvailable) {
                    recordButtonText.setText(R.string.epg_delete_recording);
                    // mutate() keeps the grey tint from spreading to other users of the same trash
                    // drawable.
                    Drawable trashIcon = ContextCompat.getDrawable(recordButtonImage.getContext(), R.drawable.trash_icon).mutate();
                    trashIcon.clearColorFilter();
                    trashIcon.setColorFilter(getColor(R.color.grayscale_2), PorterDuff.Mode.SRC_ATOP);
                    recordButtonImage.setImageDrawable(trashIcon);
                    return;
                }

            }

            recordButtonText.setText(R.string.epg_record);
            // The series icon needs both series metadata on the program and a U3A active device.
            // Otherwise the episode icon is used.
            boolean seriesBaseOnMeta = RecordingEntityUtils.isSeriesBaseOnMeta(program) && KdspDeviceManager.getInstance().isActiveDeviceU3A();
            recordButtonImage.setImageResource(seriesBaseOnMeta ? R.drawable.record_series_icon_grey : R.drawable.record_episode_icon_grey);

            // With no devices, or an empty default profile, the button is only greyed. It stays
            // clickable, and clickListener reports the reason when it is tapped.
            if (KdspDeviceManager.getInstance().getFilteredDevices().isEmpty() ||
                    KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
                recordButton.getBackground().setColorFilter(getColor(R.color.grayscale_6), PorterDuff.Mode.SRC_ATOP);
                recordButtonText.setTextColor(getColor(R.color.login_text_color));
                recordButtonImage.setColorFilter(getColor(R.color.grayscale_6_selected), PorterDuff.Mode.SRC_ATOP);
            }

        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            recordButtonImage.setVisibility(View.GONE);
            recordButtonText.setVisibility(View.GONE);
            recordButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing media is treated as a non-DVR channel.
     */
    private boolean isDvrChannel() {
        return media != null && media.isDvrChannel();
    }

    /**
     * Dispatches by which view was tapped: close, play (the button, or the image while airing), or
     * record. Offline play or record opens the login dialog and dismisses this one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(closeButton)) {
                dismiss();
            } else if (v.equals(playButton) || (v.equals(imageView) && EpgDateFormatter.isAiring(program))) {
                if (!InsideNetworkManager.isConnected()) {
                    showLoginDialogFragment();
                    dismiss();
                    return;
                }
                // On a DVR channel a play tap does nothing, and the dialog stays open.
                if (!isDvrChannel()) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof ProgramActionListener) {
                        ((ProgramActionListener) activity).playProgram(media, program,
                                new ActionEvent("EPG", "play from program description", media.getName()));
                    }
                    dismiss();
                }
            } else if (v.equals(recordButton)) {
                // Device problems are checked in a fixed order: an earlier error response, then no
                // devices, then an empty default profile, then a missing active device. Only the
                // first matching problem is reported, and each one blocks recording.
                if (InsideNetworkManager.isConnected()) {
                    boolean shouldReturn = false;
                    KdspDeviceManager deviceManager = KdspDeviceManager.getInstance();

                    if (deviceManager.isGotErrorResponse()) {
                        shouldReturn = true;
                        ErrorDialogFragment.showRecordingFailedWithReconnect(getFragmentManager(), "can not connect to device");
                    } else if (deviceManager.getFilteredDevices().isEmpty()) {
                        shouldReturn = true;
                        ErrorDialogFragment.showNoInternetError(getFragmentManager(), "can not connect to device");
                    } else if (deviceManager.isDefaultProfileEmpty()) {
                        shouldReturn = true;
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tooltip action needs MainActivity. Under any other host this
                                // tap does nothing.
                                if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
                                    return;
                                }

                                dismiss();
                                ((MainActivity) getActivity()).showRecordingTooltip(true);
                            }
                        };
                        ErrorDialogFragment.showWithDismissAction(getFragmentManager(), "can not connect to device", clickListener);
                    } else {
                        DeviceEntity activeDevice = deviceManager.getActiveDevice();
                        if (activeDevice == null || activeDevice.getDevice() == null) {
                            shouldReturn = true;
                            activityCallback.showDialogWithFragment(ToastStyle.Fail, getString(R.string.can_not_record_without_profile), ProgramInfoDialogFragment.this);
                        }
                    }

                    // A U3A device always starts the action and only warns when it is
                    // disconnected. A U4 device needs a connection or a schedulable program and
                    // otherwise fails. Any other device type does nothing.
                    if (!shouldReturn) {
                        boolean deviceConnected = KdspDeviceManager.getInstance().isDeviceConnected();
                        if (KdspDeviceManager.getInstance().isActiveDeviceU3A()) {
                            startRecordingAction(v);
                            if (!deviceConnected) {
                                activityCallback.showDialogWithFragment(ToastStyle.Warning, getString(R.string.device_is_busy), ProgramInfoDialogFragment.this);
                            }
                        } else if (KdspDeviceManager.getInstance().isActiveDeviceU4()) {
                            if (deviceConnected || program.canBeScheduled()) {
                                startRecordingAction(v);
                            } else {
                                activityCallback.showDialogWithFragment(ToastStyle.Fail, getString(R.string.can_not_record_need_started_device), ProgramInfoDialogFragment.this);
                            }
                        }
                    }

                } else {
                    showLoginDialogFragment();
                    dismiss();
                }
            }
        }
    };

    /**
     * Shows nothing unless the host is MainActivity. The login dialog is given a
     * PlayProgramLoginListener built from this media and program.
     */
    private void showLoginDialogFragment() {
        Activity activity = getActivity();
        if (activity!= null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            LoginDialogFragment loginDialog = LoginDialogFragment.newInstance();
            loginDialog.loginListener = new PlayProgramLoginListener(mainActivity, media, program);
            loginDialog.show(mainActivity.fragmentManager, "login");
        }
    }

    /**
     * Runs exactly one of three branches: cancel if the program can be cancelled, else delete if
     * it can be deleted, else record. Series items go through a popup of actions. Single items
     * need a connected device or a future program, and otherwise showDeviceError explains why not.
     */
    private void startRecordingAction(View view) {
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        RecordingResponse.RecordingEntityContainer.RecordingEntity entityForProgram = recordingManager.getEntityForProgram(program);

        if (recordingManager.canBeCancelled(program)) {

            // Looks up the recording by the program's identifier string. hasStartedRecording is
            // true only when such a recording exists, and it is passed on to build the cancel
            // actions.
            RecordingResponse.RecordingEntityContainer.Recording recordingById = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());
            boolean hasStartedRecording = recordingById != null;

            if (RecordingEntityUtils.isSeries(entityForProgram)) {
                ArrayList<RecordingPopupWindow.PopupItem> actions = ProgramActions.getCancelActions(program, ProgramActions.ActionType.Cancel, true, fromEpg, hasStartedRecording);
                final boolean useProgramName = true;
                AbsKdspAPIResponse<ProfileResponse> responseListener = new AbsKdspAPIResponse<ProfileResponse>() {
                    @Override
                    public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                        // The response is asynchronous, so a fragment that is no longer added
                        // ignores it before touching resources or the host.
                        if (!isAdded()) {
                            return;
                        }

                        ProfileResponse responseData = response.getResponse();
                        // A non-empty error reason in the body is treated as a failure, even
                        // though the request itself succeeded.
                        boolean hasError = responseData != null && !TextUtils.isEmpty(responseData.getErrorReason());

                        if (hasError) {
                            activityCallback.showDialogWithFragment(ToastStyle.Fail, responseData.getErrorReason(), ProgramInfoDialogFragment.this);
                            return;
                        }

                        if (!KdspDeviceManager.getInstance().isDeviceConnected()) {
                            showDeviceError(KdspDeviceManager.getInstance());
                        } else {
                            String name;
                            if (useProgramName) {
                                // The name falls back to the channel name when there is no
                                // program.
                                name = program == null ? media.getName() : program.getProgramName();
                            } else {
                                name = RecordingEntityUtils.getFormattedProgramName(program);
                            }
                            String message = String.format(getString(R.string.recording_overlay_canceled), name);
                            if (shouldDismiss) {
                                dismiss();
                                activityCallback.showDialog(ToastStyle.Success, message);
                            } else {
                                activityCallback.showDialogWithFragment(ToastStyle.Success, message, ProgramInfoDialogFragment.this);
                            }
                        }

                        // The list is refreshed after a confirmed cancel and after the
                        // device-error case. It is not refreshed after an error reason.
                        recordingManager.updateRecordingList();
                    }

                    @Override
                    public void onError(ApiManager.ErrorType errorType) {
                        // No-connection errors are ignored here
                        if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                            return;
                        }

                        // Other errors go to handleRequestError, labelled as a cancelled episode.
                        handleRequestError(errorType, RecordingPopupWindow.PopupItem.CancelEpisode);
                    }
                };
                activity.createRecordingPopupDefault(view, this, actions, program, media, responseListener, null);
                return;
            }

            if (KdspDeviceManager.getInstance().isDeviceConnected() || program.isFutureProgram()) {

                // An airing recording goes through the handler's show() in DeleteRecording mode. A
                // future one calls execute() directly in CancelRecording mode. Both report through
                // createDeleteResponse.
                if (program.isNow()) {

                    RecordingDeleteHandler deleteHandler = new RecordingDeleteHandler();
                    deleteHandler.dialogType = RecordingDeletingDialogFragment.Mode.DeleteRecording;
                    deleteHandler.recording = recordingById;
                    deleteHandler.recordingEntity = entityForProgram;
                    deleteHandler.response = createDeleteResponse();
                    deleteHandler.show(getFragmentManager());

                } else {

                    RecordingDeleteHandler deleteHandler = new RecordingDeleteHandler();
                    deleteHandler.dialogType = RecordingDeletingDialogFragment.Mode.CancelRecording;
                    deleteHandler.recording = recordingById;
                    deleteHandler.recordingEntity = entityForProgram;
                    deleteHandler.response = createDeleteResponse();
                    deleteHandler.execute();
                }

            } else {

                showDeviceError(KdspDeviceManager.getInstance());
            }

            return;
        }

        if (recordingManager.canBeDeleted(program)) {
            RecordingResponse.RecordingEntityContainer.Recording recordingById = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());

            // A series deletion offers popup actions. A single deletion needs a connected device
            // or a future program.
            if (RecordingEntityUtils.isSeries(entityForProgram)) {
                AbsKdspAPIResponse<ProfileResponse> createDeleteResponse = createDeleteResponse();
                ArrayList<RecordingPopupWindow.PopupItem> actions = ProgramActions.getDeleteActions(program, ProgramActions.ActionType.Cancel, true);
                activity.createRecordingPopupDefault(view, this, actions, program, media, createDeleteResponse, null);
                return;
            }

            if (KdspDeviceManager.getInstance().isDeviceConnected() || program.isFutureProgram()) {

                RecordingDeleteHandler deleteHandler = new RecordingDeleteHandler();
                deleteHandler.dialogType = RecordingDeletingDialogFragment.Mode.DeleteRecording;
                deleteHandler.recording = recordingById;
                deleteHandler.recordingEntity = entityForProgram;
                deleteHandler.response = createDeleteResponse();
                deleteHandler.show(getFragmentManager());

            } else {

                showDeviceError(KdspDeviceManager.getInstance());
            }

            return;
        }

        // Series metadata leads to a popup of record actions. Choosing RecordSeries additionally
        // shows a warning toast.
        if (RecordingEntityUtils.isSeriesBaseOnMeta(program)) {

            ArrayList<RecordingPopupWindow.PopupItem> actions = ProgramActions.getRecordActions(program, ProgramActions.ActionType.Cancel, true);
            activity.createRecordingPopupDefault(view, this, actions, program, media, createRecordResponse(), new RecordingPopupWindow.OnItemSelectedListener() {
                @Override
                public void onItemSelected(RecordingPopupWindow window, RecordingPopupWindow.PopupItem item) {
                    if (item == RecordingPopupWindow.PopupItem.RecordSeries) {
                        activityCallback.showDialogWithFragment(ToastStyle.Warning, getString(R.string.recording_series), ProgramInfoDialogFragment.this);
                    }
                }
            });

            return;
        }

        if (KdspDeviceManager.getInstance().isDeviceConnected() || program.isFutureProgram()) {

            // A single episode is recorded directly. The result is reported by
            // createRecordResponse.
            recordingManager.recordProgram(program, media, createRecordResponse());

        } else {

            showDeviceError(KdspDeviceManager.getInstance());
        }
    }

    /**
     * Explains why a request could not reach the device. On U3A it warns that the request was sent
     * if the program can still be scheduled, warns that the DVR must be connected if it is airing,
     * and stays silent otherwise. On U4 it always warns about recording on a switched-off device.
     */
    protected void showDeviceError(KdspDeviceManager deviceManager) {
        if (!isAdded()) {
            return;
        }

        if (deviceManager.isActiveDeviceU3A()) {

            if (program.canBeScheduled()) {
                activityCallback.showDialogWithFragment(ToastStyle.Warning, getString(R.string.request_sent_but_dvr_not_connected), ProgramInfoDialogFragment.this);
            } else if (program.isNow()) {
                activityCallback.showDialogWithFragment(ToastStyle.Warning, getString(R.string.dvr_must_be_connected_to_record), ProgramInfoDialogFragment.this);
            }
        } else if (deviceManager.isActiveDeviceU4()) {
            activityCallback.showDialogWithFragment(ToastStyle.Warning, getString(R.string.can_not_record_off_device), ProgramInfoDialogFragment.this);
        }
    }

    /**
     * Builds the callback for record requests. A body with an error reason shows that reason.
     * Otherwise it shows a device warning or a success message, then refreshes the recording list.
     * Unlike the cancel callback it does not return early when detached, and the success text is
     * then empty.
     */
    @NonNull
    private AbsKdspAPIResponse<ProfileResponse> createRecordResponse() {
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                ProfileResponse data = response.getResponse();
                // hasData is true only when the body carries a non-empty error reason.
                boolean hasData = data != null && !TextUtils.isEmpty(data.getErrorReason());
                if (hasData) {
                    activityCallback.showDialogWithFragment(ToastStyle.Fail, data.getErrorReason(), ProgramInfoDialogFragment.this);
                } else {
                    if (!KdspDeviceManager.getInstance().isDeviceConnected()) {
                        showDeviceError(KdspDeviceManager.getInstance());
                    } else {
                        // The message resource is chosen per program by RecordingOverlayUtils and
                        // formatted with the program name.
                        int messageId = RecordingOverlayUtils.getRecordingSuccessMessage(program);
                        String name = isAdded() ? String.format(getString(messageId), program.getProgramName()) : "";
                        activityCallback.showDialogWithFragment(ToastStyle.Success, name, ProgramInfoDialogFragment.this);
                    }

                    recordingManager.updateRecordingList();
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // No-connection errors are ignored here
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    return;
                }

                handleRequestError(errorType, RecordingPopupWindow.PopupItem.RecordEpisode);
            }
        };
    }

    /**
     * Builds the callback for delete and cancel results. It refreshes the recording list before
     * any dismissal, then shows the deleted message formatted with the program's formatted name.
     * That message is empty when the fragment is no longer added.
     */
    @NonNull
    private AbsKdspAPIResponse<ProfileResponse> createDeleteResponse() {
        return new AbsKdspAPIResponse<ProfileResponse>() {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response) {
                ProfileResponse responseData = response.getResponse();
                boolean hasData = responseData != null && !TextUtils.isEmpty(responseData.getErrorReason());

                if (hasData) {
                    activityCallback.showDialogWithFragment(ToastStyle.Fail, responseData.getErrorReason(), ProgramInfoDialogFragment.this);
                } else {
                    if (!KdspDeviceManager.getInstance().isDeviceConnected()) {
                        showDeviceError(KdspDeviceManager.getInstance());
                    } else {
                        recordingManager.updateRecordingList();
                        if (shouldDismiss) {
                            dismiss();
                            String name = isAdded() ? String.format(getString(R.string.recording_overlay_deleted), RecordingEntityUtils.getFormattedProgramName(program)) : "";
                            activityCallback.showDialog(ToastStyle.Success, name);
                        } else {
                            String name = isAdded() ? String.format(getString(R.string.recording_overlay_deleted), RecordingEntityUtils.getFormattedProgramName(program)) : "";
                            activityCallback.showDialogWithFragment(ToastStyle.Success, name, ProgramInfoDialogFragment.this);
                        }
                    }
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // No-connection errors are ignored here
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    return;
                }

                // Other errors go to handleRequestError, labelled as a deleted episode.
                handleRequestError(errorType, RecordingPopupWindow.PopupItem.DeleteEpisode);
            }
        };
    }

    /**
     * Lets the host handle the error first. If the host declines, the error's extra reason is
     * shown. Without one, the format resource from getRecordingPosition is filled with the program
     * name and the internal server error text.
     */
    protected void handleRequestError(ApiManager.ErrorType errorType, RecordingPopupWindow.PopupItem item) {
        if (!isAdded()) {
            return;
        }

        if (!activityCallback.handleDialogResult(errorType, item, program.getProgramName(), this)) {
            String name = errorType.getExtraReason();

            if (TextUtils.isEmpty(name)) {

                int pos = activityCallback.getRecordingPosition(item);
                String nodeName = program.getProgramName();
                String errorText = getString(R.string.internal_server_error);

                name = isAdded() ? String.format(getString(pos), nodeName, errorText) : "";

            }

            activityCallback.showDialogWithFragment(ToastStyle.Fail, name, ProgramInfoDialogFragment.this);
        }

    }

    /**
     * Reads colours through the attached activity, so it may only run while the fragment is
     * attached.
     */
    private int getColor(int colorId) {
        return getActivity().getResources().getColor(colorId);
    }

    /**
     * Shows the indicator when the program has Recording status and is either not a series, or a
     * series whose series status is valid. For example, a series with Recording status but an
     * invalid series status stays hidden.
     */
    private void updateRecordingIndicator() {
        updateRecordButton();

        RecordingResponse.RecordingEntityContainer.RecordingEntity entityForProgram = KdspRecordingManager.getInstance().getEntityForProgram(program);
        boolean isSeries = RecordingEntityUtils.isSeries(entityForProgram);

        boolean statusSuccessAndIsSeries = KdspRecordingManager.getInstance().isSeriesStatusValid(program) && isSeries &&
                KdspRecordingManager.getInstance().assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);

        boolean statusRecordedAndNotSeries = !isSeries && KdspRecordingManager.getInstance().assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);

        recordingIndicator.setVisibility(statusSuccessAndIsSeries || statusRecordedAndNotSeries ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the immediate dismissal with the hide animation. The real dismissal waits for the
     * animation's end and is skipped if the fragment was already removed, while dismissListener is
     * notified either way. Each call sets a new listener on the same animation.
     */
    @Override
    public void dismiss() {
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
                if (isAdded()) {
                    ProgramInfoDialogFragment.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        baseView.startAnimation(hideAnimation);
    }

    /**
     * Cancels only requests that have not answered, since the callbacks set the containers to
     * null. Unregistering stops later onUpdated calls from touching destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (programImageContainer != null) {
            programImageContainer.cancelRequest();
            programImageContainer = null;
        }

        if (channelLogoContainer != null) {
            channelLogoContainer.cancelRequest();
            channelLogoContainer = null;
        }
        recordingManager.removeOnRecordingsTreeUpdatedListener(this);
    }

    @Override
    public void onUpdated() {
        // Keeps the button and indicator in step with the shared recordings data.
        updateRecordingIndicator();
    }

    /**
     * Notified when the hide animation finishes, before the fragment's own dismissal runs.
     */
    public interface DismissListener {
        void onDismissed();
    }
}
