/*
 * Builds a blurred, non-cancelable error popup whose title, description, illustration and button
 * labels are chosen from an ErrorType code when the framework calls onCreateDialog. The static
 * show helpers create a fragment, set plain instance fields such as errorType, texts, icon and
 * listeners, then call show, so those fields must be set before the dialog is built. A
 * dismiss-button click first runs the caller's dismissListener and then closes the dialog. The
 * cancel button, the close image and outside touches only close it. On close, onDismiss passes the
 * event to onDismissListener.
 */
package com.seldevel.kdg.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.dialogs.common.TouchDismissDialog;
import com.seldevel.kdg.widget.common.KDGButton;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;

/**
 * Each type picks its resources in the switch of onCreateDialog; RECORDING_FAILED_DETAILED instead
 * uses the title, subtitle or styled message and delete label held in fields.
 */
public class ErrorDialogFragment extends DialogFragment {
    /**
     * Integer codes used as errorType values; only OUT_OF_NETWORK through
     * RECORDING_FAILED_DETAILED (1 to 9) have their own switch case, and any other value takes the
     * default branch with no texts or image.
     */
    public static final class ErrorType {
        /**
         * Out of network illustration
         */
        public static final int OUT_OF_NETWORK = 1;

        public static final int SYSTEM_ERROR = 2;

        public static final int DVR_CANNOT_CONNECT = 3;

        public static final int DVR_NOT_CONNECTED = 4;

        public static final int NO_DEFAULT_PROFILE = 5;

        public static final int RECORDING_FAILED = 6;

        public static final int SERVICE_UNAVAILABLE = 7;

        public static final int NO_INTERNET = 8;

        /**
         * Recording failed dialog, with error - details
         */
        public static final int RECORDING_FAILED_DETAILED = 9;

        /**
         * Holds all nine codes in ascending order, backing values().
         */
        private static final int[] ALL = {
                OUT_OF_NETWORK, SYSTEM_ERROR, DVR_CANNOT_CONNECT, DVR_NOT_CONNECTED,
                NO_DEFAULT_PROFILE, RECORDING_FAILED, SERVICE_UNAVAILABLE, NO_INTERNET,
                RECORDING_FAILED_DETAILED
        };

        /**
         * Returns a copy, so callers cannot change the shared ALL array.
         */
        public static int[] values() {
            return ALL.clone();
        }

        /**
         * Only holds constants, so no instance is needed; protected still allows subclassing.
         */
        protected ErrorType() {
        }
    }

    private KDGButton dismissButton;
    private KDGButton cancelButton;
    private ImageView closeImage;
    private KDGTextView titleView;
    private TextView descriptionView;
    private ImageView logoView;

    private String deleteLabel;
    private String subtitle;
    private String title;
    private SpannableStringBuilder styledMessage;
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * Zero means no icon on the dismiss button; any other value is drawn at its left and tinted
     * white.
     */
    private int iconResId = 0;

    /**
     * Read only in onCreateDialog, so a change after the dialog is built has no effect on it.
     */
    public int errorType = ErrorType.OUT_OF_NETWORK;

    /**
     * Show error with dismiss button
     *
     * @param fragmentManager instance of fragme manager
     * @param tag             instance tag
     * @param listener        dismiss click listener (may be null)
     */
    public static void showWithDismissAction(final FragmentManager fragmentManager,
                                             final String tag,
                                             final View.OnClickListener listener) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        // With SERVICE_UNAVAILABLE the switch shows the no_default_profile strings, the
        // stb_connection illustration and an open_dvr_list button label.
        errorDialogFragment.errorType = ErrorType.SERVICE_UNAVAILABLE;
        // Only this helper shows the cancel button; it is hidden otherwise.
        errorDialogFragment.cancelVisible = true;
        errorDialogFragment.dismissListener = listener;

        errorDialogFragment.show(fragmentManager, tag);
    }

    public static void showNoInternetError(final FragmentManager fragmentManager,
                                           final String tag) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.errorType = ErrorType.NO_INTERNET;

        errorDialogFragment.show(fragmentManager, tag);
    }

    public static void showRecordingFailedDetails(final FragmentManager manager,
                                                  final String tag,
                                                  final String subtitle,
                                                  final String details,
                                                  final Context context,
                                                  final View.OnClickListener listener) {
        // Formats the reason into the text when details is non-empty, otherwise uses the template
        // without a reason; for example subtitle "News" gives a description containing "News".
        String description = TextUtils.isEmpty(details)
                ? String.format(context.getString(R.string.recording_failed_subtitle_without_reason), subtitle) :
                String.format(context.getString(R.string.recording_failed_subtitle), subtitle, details);

        // The bold span covers the first occurrence of subtitle in the formatted text: if "News"
        // starts at 10, the span runs from 10 to 14, so subtitle must appear in the description.
        final int startIndex = description.indexOf(subtitle);
        final int endIndex = startIndex + subtitle.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder(description);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.styledMessage = ssb;
        errorDialogFragment.title = context.getString(R.string.rcording_failed_title);
        errorDialogFragment.iconResId = R.drawable.trash_icon;
        // With this type, onCreateDialog uses these fields instead of string resources, hides the
        // logo and clears the illustration.
        errorDialogFragment.errorType = ErrorType.RECORDING_FAILED_DETAILED;
        errorDialogFragment.deleteLabel = context.getString(R.string.recording_delete);
        errorDialogFragment.dismissListener = listener;

        errorDialogFragment.show(manager, tag);
    }

    /**
     * Utility for showing error dialog
     *
     * @param fragmentManager instance of fragment manager
     * @param tag             instance tag
     */
    public static void showRecordingFailedWithReconnect(final FragmentManager fragmentManager,
                                                        final String tag) {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.errorType = ErrorType.RECORDING_FAILED;

        // Pressing the dismiss button asks KdspDeviceManager to try reconnecting before the dialog
        // closes.
        errorDialogFragment.dismissListener = new View.OnClickListener() {
            final View.OnClickListener listener = null;

            @Override
            public void onClick(final View v) {
                KdspDeviceManager.getInstance().setTryToReconnect(true);

                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };

        errorDialogFragment.show(fragmentManager, tag);
    }

    /**
     * Runs before the dialog is dismissed when the dismiss button is pressed; the cancel button
     * and close image do not call it.
     */
    public View.OnClickListener dismissListener;


    /**
     * Controls the cancel button only; it is set only by showWithDismissAction.
     */
    private boolean cancelVisible;


    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        BlurDialog dialog = new BlurDialog(getActivity());
        // Back presses and plain outside taps do not cancel; closing goes through the buttons, the
        // close image or the outside-touch listener below.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.error_popup);

        dismissButton = (KDGButton)dialog.findViewById(R.id.dismiss);
        cancelButton = (KDGButton)dialog.findViewById(R.id.cancel);
        logoView = (ImageView)dialog.findViewById(R.id.imageViewLogo);
        titleView = (KDGTextView)dialog.findViewById(android.support.v4.R.id.title);
        descriptionView = (TextView)dialog.findViewById(R.id.description);


        // Zero means leave the view's text as it is; image defaults to the satellite illustration
        // for types whose case does not replace it.
        int titleStringId = 0;
        int subtitleStringId = 0;
        int image = R.drawable.satellite_illustration;

        switch (errorType) {
            case ErrorType.OUT_OF_NETWORK:
                titleStringId = R.string.out_of_network_there_is_no_place_like_home;
                subtitleStringId = R.string.out_of_network_you_must_have_a_kdg_account_to_watch;
                image = R.drawable.astronaut_illustration;
                break;
            case ErrorType.SYSTEM_ERROR:
                titleStringId = R.string.rcording_failed_title;
                subtitleStringId = R.string.recording_failed_subtitle;

                // SYSTEM_ERROR shows an upper-case "got it" label, hides the logo and sets image
                // to 0, so no illustration is set later.
                String dismissBtn = getString(R.string.got_it);
                dismissButton.setText(dismissBtn.toUpperCase());

                logoView.setVisibility(View.GONE);
                image = 0;
                break;
            case ErrorType.DVR_CANNOT_CONNECT:
                titleStringId = R.string.system_houston_we_have_a_problem;
                subtitleStringId = R.string.system_something_went_wrong;
                dismissButton.setText(getString(R.string.reload));
                break;
            case ErrorType.NO_DEFAULT_PROFILE:
                titleStringId = R.string.no_internet_connection;
                subtitleStringId = R.string.system_no_internet_pleasecheck_connection;

                dismissButton.setText(getString(R.string.dismiss));
                break;
            case ErrorType.RECORDING_FAILED:
                titleStringId = R.string.dvr_can_not_connected_title;
                subtitleStringId = R.string.dvr_can_not_connected_subtitle;
                image = R.drawable.dvr_no_connection_illustration;
                break;
            case ErrorType.DVR_NOT_CONNECTED:
                titleStringId = R.string.system_houston_we_have_a_problem;
                subtitleStringId = R.string.system_service_not_available;

                dismissButton.setText(getString(R.string.reload));
                break;
            case ErrorType.SERVICE_UNAVAILABLE:
                titleStringId = R.string.no_default_profile_title;
                subtitleStringId = R.string.no_default_profile_subtitle;
                image = R.drawable.stb_connection_illustration;

                dismissButton.setText(R.string.open_dvr_list);
                break;
            case ErrorType.NO_INTERNET:
                titleStringId = R.string.dvr_is_not_connected_title;
                subtitleStringId = R.string.dvr_is_not_connected_subtitle;
                image = R.drawable.stb_connection_illustration;
                break;
            // Sets views directly from fields: subtitle wins over styledMessage when both exist,
            // and deleteLabel replaces the button text only when non-empty.
            case ErrorType.RECORDING_FAILED_DETAILED:
                titleView.setText(title);
                descriptionView.setText(subtitle == null ? styledMessage : subtitle);
                logoView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(deleteLabel)) {
                    dismissButton.setText(deleteLabel);
                }

                // falls through: no string resources and no image
            default:
                // Reached for unknown codes and by fall-through from RECORDING_FAILED_DETAILED, so
                // the texts set above are not overwritten and the logo image is cleared.
                titleStringId = 0;
                subtitleStringId = 0;
                image = 0;
                break;
        }

        if (titleStringId != 0) {
            titleView.setText(titleStringId);
        }

        if (subtitleStringId != 0) {
            descriptionView.setText(subtitleStringId);
        }

        // Runs for every type; an image of 0 clears whatever drawable the layout supplied.
        logoView.setImageResource(image);

        if (iconResId != 0) {
            dismissButton.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

            // Index 0 is the left drawable just set; SRC_ATOP tints it white while keeping its
            // shape.
            dismissButton.getCompoundDrawables()[0].setColorFilter(
                    ContextCompat.getColor(getActivity().getApplicationContext(), R.color.white),
                    PorterDuff.Mode.SRC_ATOP
            );
        }

        closeImage = (ImageView)dialog.findViewById(R.id.imageview_close);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The caller's listener runs first and dismissClickListener then closes the
                // dialog, so the listener still sees the dialog open.
                if (dismissListener != null) {
                    dismissListener.onClick(v);
                }

                if (dismissClickListener != null) {
                    dismissClickListener.onClick(v);
                }
            }
        });

        cancelButton.setOnClickListener(dismissClickListener);
        closeImage.setOnClickListener(dismissClickListener);

        cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);

        // Returning true consumes the outside touch after dismissing the fragment.
        dialog.setOutsideTouchListener(new TouchDismissDialog.OutsideTouchListener() {
            @Override
            public boolean onOutsideTouch(final TouchDismissDialog dialog) {
                ErrorDialogFragment.this.dismiss();
                return true;
            }
        }, R.id.content);

        return dialog;
    }

    /**
     * Built as a field initializer, so it exists before onCreateDialog wires it to the buttons.
     */
    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            // Passes the fragment's current dialog, not the dialog argument, to the outside
            // listener.
            onDismissListener.onDismiss(getDialog());
        }
    }
}
