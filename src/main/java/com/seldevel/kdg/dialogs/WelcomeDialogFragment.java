/*
 * Shows a blurred welcome dialog whose title and description come from public fields that must be
 * set before the dialog is created. The back key is disabled. The OK button, the close button and
 * a touch released outside `R.id.content` all dismiss it. On dismissal the call is passed on to
 * `onDismissListener` if one is set.
 */
package com.seldevel.kdg.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.common.BlurDialog;
import com.seldevel.kdg.dialogs.common.TouchDismissDialog;
import com.seldevel.kdg.widget.common.KDGButton;
import com.seldevel.kdg.widget.common.KDGTextView;

public class WelcomeDialogFragment extends DialogFragment {

    /**
     * Read only in `onCreateDialog`; null or empty leaves the layout's default title.
     */
    public String title;

    /**
     * Same rule as the title: null or empty keeps the layout's own description text.
     */
    public String description;


    private KDGTextView descriptionView;
    private KDGTextView titleView;
    private KDGButton okButton;
    private ImageView closeButton;
    private DialogInterface.OnDismissListener onDismissListener;

    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // Dismisses only while the fragment is attached, so a click arriving after it has been
           // removed does nothing.
           if (isAdded())
                dismiss();
        }
    };

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new BlurDialog(getActivity());
        // Back-key dismissal is off, so closing relies on the listeners below.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.welcome_dialog_layout);
        okButton = (KDGButton) dialog.findViewById(R.id.ok);
        titleView = (KDGTextView) dialog.findViewById(android.support.v4.R.id.title);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        descriptionView = (KDGTextView) dialog.findViewById(R.id.description);
        if (!TextUtils.isEmpty(description))
            descriptionView.setText(description);

        closeButton = (ImageView)dialog.findViewById(R.id.imageview_close);

        okButton.setOnClickListener(dismissClickListener);
        closeButton.setOnClickListener(dismissClickListener);

        ((BlurDialog)dialog).setOutsideTouchListener(new TouchDismissDialog.OutsideTouchListener() {
            @Override
            public boolean onOutsideTouch(TouchDismissDialog dialog) {
                // The outside-touch path dismisses without the `isAdded` check and returns true to
                // consume the touch.
                dismiss();
                return true;
            }
        }, R.id.content);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards to `onDismissListener` only when it is non-null.
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }
}
