package com.seldevel.kdg.widget.infopanel.compat.v14;

import android.annotation.TargetApi;
import android.view.View;

import com.seldevel.kdg.widget.infopanel.compat.SwipeDelegates.SwipeDelegateBase;

/**
 * This delegate scrolls the view using its scrollX API.
 * It can only be used in Ice Cream Sandwich or above.
 *
 */
public class BaseSwipeDelegate extends SwipeDelegateBase {

    public BaseSwipeDelegate(View view) {
        super(view);
    }

    @TargetApi(14)
    @Override
    public final void setScrollPosition(int x) {
        // View.setScrollX needs API 14.
        view.setScrollX(x);
    }

    @TargetApi(11)
    @Override
    public final boolean isHardwareAccelerated() {
        // View.isHardwareAccelerated needs API 11, which API 14 already covers.
        return view.isHardwareAccelerated();
    }
}
