package com.seldevel.kdg.widget.infopanel.compat.v16;

import android.annotation.TargetApi;
import android.view.View;

import com.seldevel.kdg.widget.infopanel.compat.v14.BaseSwipeDelegate;

/**
 * This delegate scrolls the view using its scrollX API.
 * It can only be used in Jelly Bean or above.
 *
 */
public final class PostAnimationSwipeDelegate extends BaseSwipeDelegate {

    public PostAnimationSwipeDelegate(View view) {
        super(view);
    }

    @TargetApi(16)
    @Override
    public final void postRunnable(Runnable r) {
        // Runs r on the next animation frame rather than at once; postOnAnimation needs API 16.
        view.postOnAnimation(r);
    }
}
