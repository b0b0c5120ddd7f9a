package com.seldevel.kdg.dialogs.common;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;

/**
 * An extension to the DialogFragment class with additional capabilities.
 */
public class BlurredDialogFragment extends DialogFragment {

    /**
     * BlurDialog passes the blurred backdrop in here. This stays null until a non-null background
     * has been set.
     */
    protected Drawable background;

    /**
     * Sets the background to be used in the current DialogFragment instance that is being shown.
     * @param background Drawable background to use.
     */
    public final void setBackground(Drawable background) {
        this.background = background;
    }

}
