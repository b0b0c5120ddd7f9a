/*
 * Click listener that hides the overlay's banner and clears the overlay's animating flag, reaching
 * into StatusOverlay fields directly.
 */
package com.seldevel.kdg.fragments.overlay;

import android.view.View;

/**
 * Click handler that dismisses the banner at once. It resets the animating flag so the next show()
 * is not ignored.
 */
public final class StatusOverlayDismissListener implements View.OnClickListener {
    final StatusOverlay overlay;

    public StatusOverlayDismissListener(StatusOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void onClick(View v) {
        // A null banner is tolerated; animating is reset either way, so the overlay can be shown
        // again even when no banner view exists.
        if (this.overlay.banner != null) {
            this.overlay.banner.clearAnimation();
            this.overlay.banner.setVisibility(View.GONE);
        }
        this.overlay.animating = false;
    }
}
