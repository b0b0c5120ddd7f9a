/*
 * Animation listener that wraps an optional second listener around the player container's resize
 * animation. On start it shows the action bar, hides the controls and locks the minimize button
 * and bottom panel; on end it commits the captured size and margins to the container's
 * RelativeLayout params, hides the bottom panel, shrinks the info progress and unlocks the
 * controls. Both callbacks forward to the wrapped listener, and the fragment's currentAnimation is
 * cleared once the resize is applied.
 */
package com.seldevel.kdg.fragments.player;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Applies the target width, height and margins to the player container only when the animation
 * ends, so layout changes once and not on every frame.
 */
final class MiniFrameAnimationListener implements Animation.AnimationListener {
    final PlayerFragment fragment;
    final Animation.AnimationListener listener;
    final int width;
    final int height;
    final int topMargin;
    final int leftMargin;

    /**
     * The four ints are the final size and margins, captured here and applied only in
     * onAnimationEnd; they take the values LayoutParams accepts, pixels or its size constants.
     */
    MiniFrameAnimationListener(PlayerFragment fragment, Animation.AnimationListener animationListener, int width, int height, int topMargin, int leftMargin) {
        this.fragment = fragment;
        this.listener = animationListener;
        this.width = width;
        this.height = height;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.fragment.showActionBar();
        // The minimize button and bottom panel stay disabled until onAnimationEnd, so they cannot
        // be pressed during the transition.
        this.fragment.multitaskMinimizeButton.setEnabled(false);
        this.fragment.bottomPanelContainer.setEnabled(false);
        this.fragment.setControlsHidden(true);
        if (this.listener != null) {
            // The wrapped listener receives null, not the running animation, and may itself be
            // null.
            this.listener.onAnimationStart(null);
        }
        // 4 is View.INVISIBLE; the 0 set at the end is View.VISIBLE.
        this.fragment.multitaskMinimizeButton.setVisibility(4);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The cast requires the container to sit in a RelativeLayout; the params object is changed
        // in place, so requestLayout is what makes the new size take effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.fragment.playerContainer.getLayoutParams();
        layoutParams.width = this.width;
        layoutParams.height = this.height;
        layoutParams.topMargin = this.topMargin;
        layoutParams.leftMargin = this.leftMargin;
        this.fragment.playerContainer.invalidate();
        this.fragment.playerContainer.requestLayout();
        this.fragment.setBottomPanelVisible(false, false);
        this.fragment.infoPanelViews.shrinkProgress();
        if (this.listener != null) {
            this.listener.onAnimationEnd(null);
        }
        // The animation is cleared only after the new layout params are in place, then the
        // controller relayouts for the new size.
        this.fragment.playerContainer.clearAnimation();
        this.fragment.playerController.updateControls();
        this.fragment.currentAnimation = null;
        // Re-enabling here mirrors the disabling done in onAnimationStart.
        this.fragment.multitaskMinimizeButton.setEnabled(true);
        this.fragment.bottomPanelContainer.setEnabled(true);
        this.fragment.multitaskMinimizeButton.setVisibility(0);
    }

    /**
     * Repeats need no handling here and are not forwarded to the wrapped listener.
     */
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
