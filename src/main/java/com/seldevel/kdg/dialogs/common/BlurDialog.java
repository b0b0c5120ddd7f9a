/*
 * Uses a blurred screenshot of the current activity as the dialog window's background. The blur is
 * made on the first `show()` and reused on later shows. When built with a `BlurredDialogFragment`,
 * the blurred drawable is also handed to that fragment through a weak reference.
 */
package com.seldevel.kdg.dialogs.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.util.BitmapBlur;
import com.seldevel.kdg.util.ViewUtils;

import java.lang.ref.WeakReference;

public class BlurDialog extends TouchDismissDialog {

    public BlurDialog(Context context) {
        super(context);
    }



    /**
     * Held weakly so the dialog does not keep the fragment alive; it stays null with the
     * single-argument constructor.
     */
    private WeakReference<BlurredDialogFragment> fragmentRef;

    public BlurDialog(Context context, BlurredDialogFragment fragment){
        super(context);
        fragmentRef = new WeakReference<>(fragment);
    }

    private Drawable blurredBackground;

    @Override
    public void show()
    {
        // Screenshot the main window and use a blurred copy as the dialog background
        super.show();
        // The blur radius comes from an integer resource, not from code.
        int blurRadius = getContext().getResources().getInteger(R.integer.dialog_blur_radius);

        // Only the first show captures and blurs the screen; later shows reapply the stored
        // drawable.
        if (blurredBackground == null){
            Bitmap originalBackground = ViewUtils.captureScreen(KdgApplication.getCurrentActivity());
            setBlurredBackground(new BitmapDrawable(getContext().getResources(), BitmapBlur.blurBitmap(originalBackground, blurRadius)));
            // The raw screenshot is recycled once blurred, leaving only the blurred drawable.
            if (originalBackground != null)
                originalBackground.recycle();
        }else{
            applyBackground();
        }
    }

    /**
     * A null drawable skips the fragment hand-off and leaves the window background unchanged.
     */
    public final void setBlurredBackground(Drawable background) {
        this.blurredBackground = background;
        if (fragmentRef != null && blurredBackground != null) {
            BlurredDialogFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.setBackground(background);
        }

        applyBackground();
    }


    private void applyBackground(){
        if (blurredBackground != null)
            getWindow().setBackgroundDrawable(blurredBackground);
    }
}
