/*
 * Draws the listSelector drawable from the XML attributes or theme over its children at the full
 * view size, and keeps that drawable's state in step with the layout's pressed, focused and other
 * states.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SelectorRelativeLayout extends RelativeLayout {
    /**
     * Single-entry attribute array, so the selector is read at index 0.
     */
    public static final int[] STYLEABLE_ATTRS = new int[] { android.R.attr.listSelector, };

    private final Drawable selector;

    public SelectorRelativeLayout(final Context context) {
        this(context, null);
    }

    public SelectorRelativeLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, STYLEABLE_ATTRS, 0, 0);

        selector = a.getDrawable(0);

        a.recycle();

        // Layouts skip drawing by default; enabling it and setting the callback let the selector
        // render and redraw the view when it changes.
        if (selector != null) {
            setWillNotDraw(false);
            selector.setCallback(this);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (selector != null && selector.isStateful()) {
            selector.setState(getDrawableState());
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (selector != null) {
            selector.jumpToCurrentState();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        if (selector != null) {
            // Bounds are reset on every draw so the selector follows size changes.
            selector.setBounds(0, 0, getWidth(), getHeight());
            selector.draw(canvas);
        }
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Lets the selector's own invalidations and animations be accepted by this view.
        return who == selector || super.verifyDrawable(who);
    }

}
