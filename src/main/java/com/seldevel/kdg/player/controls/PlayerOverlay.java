package com.seldevel.kdg.player.controls;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGButton;

/**
 * Responsible for controlling display of loading, resume and no-internet components.
 *
 */
public final class PlayerOverlay {

    /**
     * Defines an interface for receiving events from the {@link PlayerOverlay}.
     *
     */
    public interface OverlayListener {

        /**
         * Called when the {@link KDGButton} resume is clicked.
         */
        void onResumeClick();

        /**
         * Called when the {@link Button} close is clicked.
         */
        void onCloseClick();
    }

    /** The KDGButton to perform resume action. */
    KDGButton                     resumeButton;

    /** The root {@link View} in current layout. */
    private View                  rootView;
    private View                  foregroundView;
    private View                  noInternetContainer;
    private View.OnClickListener  clickListener;

    /** The Button to performe close action. */
    Button                        closeButton;
    /** The progress bar for this layout. */
    public ProgressBar            progressBar;

    /** The overlay listener. */
    public OverlayListener        overlayListener;

    /** Indicates whether we are in a loading state or not. */
    private boolean               loading;

    /** The current overlay state. */
    private int         state = PlayerState.NONE;

    /**
     * Instantiates a new player overlay.
     *
     * @param rootView
     *            The root view.
     */
    public PlayerOverlay(final View rootView) {
        clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The two checks are independent; one listener serves both buttons.
                if (view.equals(closeButton) && overlayListener != null) {
                    overlayListener.onCloseClick();
                }
                if (view.equals(resumeButton) && overlayListener != null) {
                    overlayListener.onResumeClick();
                }
            }
        };

        this.rootView = rootView;
        this.foregroundView = rootView.findViewById(R.id.player_video_foreground);
        this.resumeButton = (KDGButton) rootView.findViewById(R.id.player_resume_button);
        this.noInternetContainer = rootView.findViewById(R.id.player_no_internet_container);
        this.closeButton = (Button) rootView.findViewById(R.id.player_no_internet_close_button);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.player_progress_bar);

        if (resumeButton != null) {
            // Index 0 of getCompoundDrawables() is the left drawable. SRC_IN keeps its shape's
            // alpha and replaces its colour with the brand colour.
            final Drawable image = resumeButton.getCompoundDrawables()[0];

            if (image != null) {
                image.setColorFilter(rootView.getContext().getResources().getColor(R.color.brand_color), PorterDuff.Mode.SRC_IN);
            }
        }

        // Both buttons must exist in the layout; a missing one throws here.
        closeButton.setOnClickListener(clickListener);
        resumeButton.setOnClickListener(clickListener);
    }

    /**
     * Set loading visible.
     *
     * @param isLoading
     *            {@code true} show the progress dialog, else if {@code false} hide it.
     */
    public void setLoading(final boolean isLoading) {
        loading = isLoading;
        updateProgressVisibility();
    }

    /**
     * Update the progress visibility.
     */
    private void updateProgressVisibility() {
        // The spinner shows only while no other overlay holds the state. RESUME or NO_INTERNET
        // hides it even while loading is true. The flag is kept, so the spinner returns once that
        // state clears.
        if (loading && (state == PlayerState.NONE || state == PlayerState.LOADING)) {
            progressBar.setVisibility(View.VISIBLE);
            state = PlayerState.LOADING;
        } else {
            progressBar.setVisibility(View.GONE);

            if (state == PlayerState.LOADING) {
                state = PlayerState.NONE;
            }
        }
    }

    /**
     * Hide no Internet error if it was visible.
     */
    private void hideNoInternet() {
        if (noInternetContainer != null) {

            noInternetContainer.setVisibility(View.GONE);

            if (state == PlayerState.NO_INTERNET) {
                state = PlayerState.NONE;
            }
        }

        updateProgressVisibility();
    }

    /**
     * Set the resume visibility.
     *
     * @param isVisible
     *            {@code true} if resume button is visible, else if {@code false} if it is gone.
     */
    public void setResumeVisible(final boolean isVisible) {

        if (resumeButton != null) {
            // Resume is never shown over the no-internet error. Showing it takes the state from
            // LOADING, and updateProgressVisibility below then hides the spinner.
            if (isVisible && state != PlayerState.NO_INTERNET) {
                resumeButton.setVisibility(View.VISIBLE);
                setForegroundVisible(true);

                state = PlayerState.RESUME;
            } else {
                resumeButton.setVisibility(View.GONE);
                setForegroundVisible(false);

                // Each setter clears only its own state back to NONE, so another overlay's state
                // survives.
                if (state == PlayerState.RESUME) {
                    state = PlayerState.NONE;
                }
            }
        }

        // Hiding resume can let a still-pending loading spinner reappear.
        updateProgressVisibility();
    }

    /**
     * Set the foreground visible state.
     *
     * @param visible
     *            {@code true} if visible, {@code false} otherwise.
     */
    private void setForegroundVisible(final boolean visible) {
        if (foregroundView != null) {
            foregroundView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reset the layout.
     */
    public void reset() {
        setLoading(false);
        setResumeVisible(false);
        hideNoInternet();

        // Forces NONE even if a state was not cleared by the calls above.
        state = PlayerState.NONE;
    }

    /**
     * Shrink the loading progress bar.
     */
    public void shrinkProgress() {
        // Halves the size around the view's pivot, which is its centre unless a pivot is set.
        progressBar.setScaleX(.5f);
        progressBar.setScaleY(.5f);
    }

    /**
     * Restores the loading progress bar size.
     */
    public void restoreProgress() {
        progressBar.setScaleX(1f);
        progressBar.setScaleY(1f);
    }
}
