/*
 * Shows a drop-down popup listing the filtered devices from KdspDeviceManager in a single-section
 * list, hands the tapped device to deviceSelectedListener and then closes. The constructor
 * inflates the layout, wires the adapter, divider decoration and click handler, and sizes the
 * popup twice: first with the fallback height, then again after the list's first non-empty layout,
 * using the summed heights of the laid-out rows. While the list is attached to a window it listens
 * to StatePoller and copies each new connection state onto the active device before rebinding the
 * rows. show(anchor) aligns the popup's right edge with the anchor's.
 */
package com.seldevel.kdg.devicepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.devicepicker.list.DeviceListAdapter;
import com.seldevel.kdg.popup.BasePopup;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.widget.sectionview.SectionItemDecoration;
import com.seldevel.kdg.widget.sectionview.SectionListView;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.logic.polling.StatePoller;

import java.util.List;

/**
 * Drop down popup that lists the user's devices in a section list and reports the selected one.
 */
public final class DevicePickerPopup extends BasePopup {
    /**
     * Callback listener for device selections
     */
    public interface OnDeviceSelectedListener {
        /**
         * Receives the popup and the tapped device, or null when the click carried no position;
         * the popup dismisses itself right after this returns.
         */
        void onDeviceSelected(DevicePickerPopup popup, DeviceEntity deviceEntity);
    }

    /**
     * RecyclerView-based list with one row per device; its laid-out children determine the popup
     * height.
     */
    protected SectionListView sectionList;

    /**
     * A selection is reported, and the popup dismissed on click, only while this is set; with no
     * listener taps do nothing.
     */
    public OnDeviceSelectedListener deviceSelectedListener;

    private int offset = 0;
    private int limit = 0;

    public DevicePickerPopup(Context context) {
        super(context);

        // Inflate the view and find views
        contentView = inflater.inflate(R.layout.alert_layout, null);
        sectionList = (SectionListView) contentView.findViewById(R.id.itemContainer);

        // Setup section list view
        SectionItemDecoration.Builder builder = new SectionItemDecoration.Builder(SectionItemDecoration.DividerMode.MODE_TRAILING);
        // Divider drawn after each row (trailing mode) across the full width, with no side insets.
        builder.divider = getContext().getResources().getDrawable(R.drawable.settings_item_divider);
        builder.leftOffset = 0;
        builder.rightOffset = 0;

        // Tablets get a plain white background; other devices use the drop_down_menu_top drawable.
        if (DeviceUtils.isTablet() == true) {
            background = (new ColorDrawable(Color.WHITE));
        } else {
            background = getContext().getResources().getDrawable(R.drawable.drop_down_menu_top);
        }

        // The adapter keeps the list returned here, and both row binding and click handling index
        // that same list by row.
        final DeviceListAdapter adapter = new DeviceListAdapter(KdspDeviceManager.getInstance().getFilteredDevices());

        sectionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sectionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        sectionList.setAdapter(adapter);
        sectionList.addItemDecoration(builder.build());
        sectionList.setListener(new SectionListView.SectionClickListener() {
            @Override
            public void onSectionItemClick(SectionPosition sectionPosition) {
                if (deviceSelectedListener != null) {
                    deviceSelectedListener.onDeviceSelected(
                            DevicePickerPopup.this,
                            sectionPosition != null ? adapter.devices.get(sectionPosition.rowIndex) : null
                    );
                    dismiss();
                }
            }
        });

        // Resize the popup when its content view is resized
        sectionList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Determine if the view has been laid out
                boolean hasLayout = right > 0 && bottom > 0;

                // Wait until the view has layout to continue
                if (hasLayout == false) {
                    return;
                }

                // Change the size of the popup and content view
                int height = getLayoutHeight() + 1;

                popup.setHeight(height);
                sectionList.setMinimumHeight(height);
                sectionList.getLayoutParams().height = height;

                // Remove the layout change listener
                sectionList.removeOnLayoutChangeListener(this);
            }
        });

        setContentView(contentView);

        // Initial height before any row is laid out; with no child views yet, getLayoutHeight
        // falls back to the base popup height.
        popup.setHeight(getLayoutHeight());

        // Writes the polled connection state only into devices KdspDeviceManager reports as
        // active, then rebinds every row so a U3A row can switch between its disconnected and
        // active icons.
        final StatePoller.StateListener stateListener = new StatePoller.StateListener() {
            @Override
            public void onStateChanged(int connectionState) {
                List<DeviceEntity> devices = KdspDeviceManager.getInstance().getFilteredDevices();

                for (DeviceEntity device : devices) {
                    if (KdspDeviceManager.getInstance().isActiveDevice(device)) {
                        DeviceEntity.State state = device.getState();
                        state.setConnectionState(connectionState);
                    }
                }

                if (sectionList != null && sectionList.getAdapter() != null) {
                    sectionList.getAdapter().notifyDataSetChanged();
                }
            }
        };
        // Subscribing on attach and unsubscribing on detach ties the poller listener to the list
        // being on screen, so a dismissed popup stops receiving updates.
        sectionList.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                StatePoller.getInstance().addListener(stateListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                StatePoller.getInstance().removeListener(stateListener);
            }
        });
        // Fixed width from resources; show(anchor) reads it back to compute the horizontal offset.
        popup.setWidth(context.getResources().getDimensionPixelSize(R.dimen.settings_popup_width));
    }

    public void show(View anchor) {
        if (anchor == null) {
            return;
        }

        show();

        // Shifts the popup left so both right edges line up: a 300 px popup under a 48 px anchor
        // gives xoffset -252.
        int xoffset = -popup.getWidth() + anchor.getWidth();

        popup.showAsDropDown(anchor, xoffset, 0);
    }

    /**
     * Sums the heights of the layout manager's child views for indexes up to the item count;
     * getChildAt yields null beyond the attached children, so only laid-out rows count. Three 56
     * px rows give 168; with no laid-out rows the total is 0 and the base popup height is used
     * instead.
     */
    @Override
    public int getLayoutHeight() {
        RecyclerView.LayoutManager layoutManager = sectionList.getLayoutManager();
        int count = layoutManager.getItemCount();
        int height = 0;

        for (int i = 0; i < count; i++) {
            View view = layoutManager.getChildAt(i);

            if (view != null) {
                height += view.getHeight();
            }
        }

        if (height == 0) {
            height = super.getLayoutHeight();
        }

        return height;
    }
}
