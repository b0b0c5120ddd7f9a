package com.seldevel.kdg.dialogs.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.kabeldeutschland.tvapp.R;

/**
 * Extension to the Dialog class that allows us to set a reaction to touches on it.
 */
public class TouchDismissDialog extends Dialog {
    /**
     * dispatchTouchEvent intercepts only when a view with this id is found in the dialog.
     */
    private int contentViewId;
    private OutsideTouchListener outsideTouchListener;

    /**
     * Constructor for a new instance of this class.
     * @param context Android application Context instance.
     */
    public TouchDismissDialog(Context context) {
        // The transparent style lets the custom window background show through.
        super(context, R.style.TransparentDialogStyle);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = findViewById(contentViewId);
        if (view != null)
        {

            Rect aRect = new Rect();
            // The hit area reaches 30 pixels below the content's bottom edge, so releases just
            // under it still count as inside.
            aRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() + 30);

            // Touch released outside the content view
            if (!aRect.contains((int)event.getX(), (int)event.getY()) && event.getAction() == MotionEvent.ACTION_UP) {
                if (outsideTouchListener != null)
                    return outsideTouchListener.onOutsideTouch(this);
                return false;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets a listener for this dialog.
     * @param outsideTouchListener Listener notified of touches outside the content view.
     * @param viewResId Resource id of the content view.
     */
    public final void setOutsideTouchListener(OutsideTouchListener outsideTouchListener, int viewResId) {
        // Replaces any earlier listener. viewResId sets the area whose outside counts as an
        // outside touch.
        this.outsideTouchListener = outsideTouchListener;
        this.contentViewId = viewResId;
    }

    /**
     * Interface to associate with the TouchDismissDialog class.
     * Allows us to catch when the user touches outside the content of the dialog.
     */
    public interface OutsideTouchListener{
        /**
         * @param dialog The TouchDismissDialog instance to act upon.
         * @return A boolean to state whether the event was consumed or not.
         */
        boolean onOutsideTouch(TouchDismissDialog dialog);
    }
}
