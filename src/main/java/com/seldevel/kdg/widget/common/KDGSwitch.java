/*
 * Two-state toggle drawn from a background drawable and a thumb drawable taken from the KDGSwitch
 * attributes. The background is centred; when on, a copy of the thumb tinted with the thumb color
 * sits at the right edge, and when off the untinted thumb sits at the left edge. A touch release
 * flips the state and tells the listener, while setOn changes the state and redraws without
 * notifying it. The view measures to the background's intrinsic size plus padding.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.kabeldeutschland.tvapp.R;

public class KDGSwitch extends View {

    /**
     * Starts on; writing the field directly skips the redraw that setOn triggers.
     */
    public boolean on = true;
    private Drawable    backgroundDrawable;
    private Drawable    thumbDrawable;
    private Drawable    tintedThumb;
    private int         thumbColor;

    private OnValueChangeListener valueListener;

    public KDGSwitch(Context context) {
        super(context);
    }

    public KDGSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public KDGSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    private void setup(AttributeSet attrs) {
        // Clickable, so super.onTouchEvent consumes ACTION_DOWN and the later ACTION_UP is
        // delivered here.
        setClickable(true);
        Context context = getContext();
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KDGSwitch, 0, 0);

        try {
            // index 2: thumb color, 0: background, 1: thumb
            thumbColor = ta.getColor(2, getResources().getColor(android.R.color.white));
            backgroundDrawable = ta.getDrawable(0);
            thumbDrawable      = ta.getDrawable(1);
        } finally {
            ta.recycle();
        }

        backgroundDrawable.setBounds(0, 0, backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight());
        thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        // A mutated copy of the thumb's constant state, so the tint applies only to the copy and
        // the plain thumb keeps its own look.
        tintedThumb = thumbDrawable.getConstantState().newDrawable().mutate();
        tintedThumb.setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the single-argument constructor leaves the drawables unset; nothing is drawn then.
        if (backgroundDrawable == null) return;

        int c_width  = canvas.getWidth();
        int c_height = canvas.getHeight();

        c_width  += getLeftPaddingOffset() + getRightPaddingOffset();
        c_height += getTopPaddingOffset() + getBottomPaddingOffset();

        canvas.save();
        // Centres the background. Example: a canvas 68 wide and a background 60 wide give an x
        // offset of 4.
        canvas.translate((c_width - backgroundDrawable.getIntrinsicWidth()) / 2,
                         (c_height - backgroundDrawable.getIntrinsicHeight()) / 2);
        backgroundDrawable.draw(canvas);
        canvas.restore();

        if (on) {
            canvas.save();
            // On: thumb flush with the right edge, centred vertically.
            canvas.translate(c_width - tintedThumb.getIntrinsicWidth(),
                    (c_height - tintedThumb.getIntrinsicHeight()) / 2);
            tintedThumb.setBounds(0, 0, tintedThumb.getIntrinsicWidth(), tintedThumb.getIntrinsicHeight());
            tintedThumb.draw(canvas);
            canvas.restore();
        }
        else {
            canvas.save();
            // Off: thumb at the left edge.
            canvas.translate(0, (c_height - thumbDrawable.getIntrinsicHeight()) / 2);
            thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
            thumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (backgroundDrawable != null) {
            int knob_width  = backgroundDrawable.getIntrinsicWidth();
            int knob_height = backgroundDrawable.getIntrinsicHeight();
            // Example: a background of 60 by 30 with 4 px padding on each side measures 68 by 38.
            int w = knob_width + (getPaddingLeft() + getPaddingRight());
            int h = knob_height + (getPaddingTop() + getPaddingBottom());

            setMeasuredDimension(w, h);
        }
        else {
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each ACTION_UP flips an enabled switch and is consumed; other events go to View.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            setOn(!on);

            // The listener receives the new value, after the flip.
            if (valueListener != null) valueListener.onValueChanged(on);
            return  true;
        }
        else {
            return super.onTouchEvent(event);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        valueListener = listener;
    }


    public interface OnValueChangeListener {
        public void onValueChanged(boolean value);
    }
}
