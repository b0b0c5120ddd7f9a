/*
 * Makes a RelativeLayout act as one Checkable whose state is pushed down to every Checkable view
 * found in its subtree. Once inflation finishes, onFinishInflate walks the children recursively
 * and records each Checkable descendant. setChecked and toggle update the layout's own flag,
 * forward the change to the recorded views, and refresh the drawable state. While checked, that
 * drawable state carries the pressed state, so a pressed-style background also shows selection.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * The checked state is drawn as the pressed state, not as state_checked, so selectors must
     * style pressed to show checking.
     */
    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    private boolean checked = false;

    /**
     * Filled only in onFinishInflate, so views added with addView later are never forwarded to.
     */
    private List<Checkable> checkables = new ArrayList<>();

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        for (Checkable c : checkables) {
            c.setChecked(this.checked);
        }
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Each child toggles its own state, so a child whose state differs from the layout's keeps
        // differing after the toggle.
        checked = !checked;
        for (Checkable c : checkables) {
            c.toggle();
        }
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into the returned array
        // and needs space for the single pressed entry.
        int [] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, PRESSED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            collectCheckables(view);
        }
    }

    /**
     * Depth-first. A view that is both Checkable and a ViewGroup is recorded and also searched.
     */
    private void collectCheckables(View view) {
        if (view instanceof Checkable) {
            checkables.add((Checkable) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int j = 0; j < count; j++) {
                View childView = group.getChildAt(j);
                collectCheckables(childView);
            }
        }
    }
}
