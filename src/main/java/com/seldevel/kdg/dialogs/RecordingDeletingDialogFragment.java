/*
 * Builds a blurred, non-cancelable confirmation dialog for deleting or cancelling a recording or a
 * series. The caller sets `mode`, the target recording or entity and `actionClickListener` before
 * the dialog is created, because `onCreateDialog` reads them once. The mode picks the title and
 * description texts, and the description is a format string filled from the target. The cancel
 * button, the close image and touches outside `R.id.content` dismiss the dialog. The delete button
 * and the action layout both go to `actionClickListener`.
 */
package com.seldevel.kdg.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.dialogs.common.TouchDismissDialog;
import com.seldevel.kdg.widget.common.KDGButton;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;

public class RecordingDeletingDialogFragment extends DialogFragment {

    public View.OnClickListener actionClickListener;

    /**
     * Each mode pairs a failure text id with a success text id. Both delete modes share one pair
     * and both cancel modes share the other.
     */
    public enum Mode {
        DeleteRecording(R.string.recording_overlay_failed_delete, R.string.recording_overlay_deleted),
        CancelRecording(R.string.recording_overlay_failed_cancel, R.string.recording_overlay_canceled),
        DeleteSeries(R.string.recording_overlay_failed_delete, R.string.recording_overlay_deleted),
        CancelSeries(R.string.recording_overlay_failed_cancel, R.string.recording_overlay_canceled);
        public int errorTextResId;
        public int successTextResId;


        Mode(int errorTextId, int successTextId) {
            this.errorTextResId = errorTextId;
            this.successTextResId = successTextId;
        }
    }

    /**
     * Stays `DeleteRecording` if `setRecordingTarget` is never called.
     */
    private Mode mode = Mode.DeleteRecording;
    /**
     * When set, this takes precedence over `recordingEntity` for filling the description.
     */
    private RecordingResponse.RecordingEntityContainer.Recording recording;
    private RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity;
    private ImageView closeImage;
    private KDGButton deleteButton;
    private KDGButton cancelButton;
    private RelativeLayout actionLayout;
    private KDGTextView descriptionView;
    private KDGTextView titleView;
    private DialogInterface.OnDismissListener onDismissListener;

    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Takes effect only if called before the dialog is created, since `onCreateDialog` reads these
     * fields once and does not rebuild an existing dialog.
     */
    public final void setRecordingTarget(Mode mode, RecordingResponse.RecordingEntityContainer.Recording recording, RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity) {
        this.mode = mode;
        this.recording = recording;
        this.recordingEntity = recordingEntity;
    }


    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new BlurDialog(getActivity());
        // Turns off dismissal by the back key, so the dialog closes through the click and
        // outside-touch listeners set below.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.recordings_delete_popup);
        cancelButton = (KDGButton) dialog.findViewById(R.id.cancel);
        deleteButton = (KDGButton) dialog.findViewById(R.id.delete);
        actionLayout = (RelativeLayout) dialog.findViewById(R.id.action);
        // Index 0 of the compound drawables is the left drawable; when present it is tinted white
        // with `SRC_ATOP`.
        Drawable deleteIcon = deleteButton.getCompoundDrawables()[0];
        if (deleteIcon != null) {
            deleteIcon.setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            deleteIcon.setVisible(true, false);
        }
        titleView = (KDGTextView) dialog.findViewById(android.support.v4.R.id.title);
        descriptionView = (KDGTextView) dialog.findViewById(R.id.description);


        String title = null;
        String description = null;
        // Only the single-recording modes show season and episode numbers next to the title.
        boolean addEpisodeToDescription = false;


        switch (mode) {
            case DeleteRecording:
                title = getString(R.string.recording_delete_recording);
                description = getString(R.string.recording_delete_recording_subitle);
                addEpisodeToDescription = true;
                break;
            case DeleteSeries:
                title = getString(R.string.recording_delete_series);
                description = getString(R.string.recording_delete_series_recording_subitle);
                break;
            case CancelRecording:
                title = getString(R.string.recording_cancel_recording);
                description = getString(R.string.recording_cancel_recording_subitle);
                // Cancel modes relabel the action button to OK and remove its icon.
                deleteButton.setText(getString(R.string.ok));
                deleteButton.setCompoundDrawables(null, null, null, null);
                addEpisodeToDescription = true;

                break;
            case CancelSeries:
                title = getString(R.string.recording_cancel_series);
                description = getString(R.string.recording_cancel_series_recording_subitle);
                deleteButton.setText(getString(R.string.ok));
                deleteButton.setCompoundDrawables(null, null, null, null);
                break;
        }

        // A recording fills the description with its title; otherwise an entity fills it with its
        // folder name; with neither, the raw format string is shown.
        if (recording != null) {

            String recordingTitle = recording.getTitle();
            // Zero marks a missing season or episode, and it also stays zero when there is no
            // program info.
            int season = 0;
            int episode = 0;

            RecordingResponse.RecordingEntityContainer.Recording.ProgramInfo programInfo = recording.getProgramInfo();
            if (programInfo != null) {
                season = programInfo.getSeason();
                episode = programInfo.getEpisode();
            }

            String episodeName = "";
            // For example, title "Show" with season 2, episode 5 gives "Show, 2/5". If either
            // number is 0, or the mode does not add episodes, the plain title is used.
            if (addEpisodeToDescription && season != 0 && episode != 0)
                episodeName = String.format("%s, %d/%d", recordingTitle, season, episode);
            else
                episodeName = recordingTitle;

            // The description is the format string, given the episode name, season and episode as
            // arguments; `String.format` ignores arguments the string does not reference.
            description = String.format(description, episodeName, season, episode);
        } else if (recordingEntity != null)
            description = String.format(description, recordingEntity.getRecordingFolder().getName());

        // An empty title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        descriptionView.setText(description);

        closeImage = (ImageView) dialog.findViewById(R.id.imageview_close);
        // Both the layout and the delete button use the same listener. If it is still null when
        // the dialog is built, neither reacts to clicks.
        actionLayout.setOnClickListener(actionClickListener);
        deleteButton.setOnClickListener(actionClickListener);
        cancelButton.setOnClickListener(dismissClickListener);
        closeImage.setOnClickListener(dismissClickListener);

        ((BlurDialog) dialog).setOutsideTouchListener(new TouchDismissDialog.OutsideTouchListener() {
            // Dismisses on a release outside `R.id.content`, whose bounds `TouchDismissDialog`
            // extends 30 pixels downward, and returns true so the event is consumed.
            @Override
            public boolean onOutsideTouch(TouchDismissDialog dialog) {
                dismiss();
                return true;
            }
        }, R.id.content);


        return dialog;
    }

    /**
     * Passes the dismissal on to `onDismissListener` when one is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }
}
