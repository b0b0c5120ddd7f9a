/*
 * Shows a popup list of recording actions, or a single tooltip, next to an anchor view. A Builder
 * carries the context, items, placement type and offsets into the constructor, which inflates the
 * list and sizes and styles the window. show(View) then loads the items into the adapter and
 * places the window. Tapping a row reports the chosen PopupItem to listener and dismisses the
 * popup. The window height follows the measured rows: a one-shot layout listener replaces the
 * first fallback height once the rows have been laid out.
 */
package com.seldevel.kdg.fragments.recording.actions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.popup.BasePopup;
import com.seldevel.kdg.fragments.recording.adapters.AlertSectionAdapter;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.widget.sectionview.SectionListView;
import com.seldevel.kdg.widget.sectionview.SectionPosition;

import java.util.ArrayList;

public final class RecordingPopupWindow extends BasePopup {

    /**
     * Shared by reference with the builder's list, and copied into the adapter on every show, so
     * later changes to it appear the next time the popup is shown.
     */
    private ArrayList<PopupItem> items;

    AlertSectionAdapter adapter;
    protected SectionListView listView;
    public OnItemSelectedListener listener;
    /**
     * When this equals POPUP_LAYOUT_RECORDING_TYPE_SELECTION, computeAnchorRect places the popup
     * above the anchor, right-aligned to it. Any other value, including the builder default -1,
     * places the popup at the anchor's bottom-left.
     */
    private int anchorType;
    private boolean atBottom;
    private int selectedIndex = 0;
    private int lastIndex = 0;
    private int xOffset;
    private int yOffset;

    public RecordingPopupWindow(final Builder builder) {
        super(builder.context);
        this.items = builder.items;
        this.anchorType = builder.anchorType;
        this.atBottom = builder.atBottom;
        this.xOffset = builder.xOffset;
        this.yOffset = builder.yOffset;

        View view = inflater.inflate(R.layout.alert_layout, null);
        listView = (SectionListView) view.findViewById(R.id.itemContainer);
        adapter = new AlertSectionAdapter();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setListener(new SectionListView.SectionClickListener() {

            @Override
            public void onSectionItemClick(final SectionPosition sectionPosition) {
                // The popup is dismissed on every row click, whether or not a listener is set. A
                // null section position reaches the listener as a null item.
                if (listener != null) {
                    final PopupItem item;
                    if (sectionPosition != null) {
                        // rowIndex indexes the adapter's copy of items, which show fills.
                        item = adapter.alertItems.get(sectionPosition.rowIndex);
                    } else {
                        item = null;
                    }
                    listener.onItemSelected(RecordingPopupWindow.this, item);
                }
                dismiss();
            }
        });

        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // Runs once. The first layout with a non-zero size sets the popup and list height
                // to the summed row heights plus one pixel, and the listener then unregisters
                // itself.
                if (bottom > 0 && right > 0) {
                    final int height = getLayoutHeight() + 1;
                    popup.setHeight(height);
                    listView.setMinimumHeight(height);
                    final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                    layoutParams.height = height;
                    listView.removeOnLayoutChangeListener(this);
                }
            }
        });

        setContentView(view);
        // No adapter is set yet, so the row sum is zero and this takes the BasePopup height until
        // the layout listener corrects it.
        popup.setHeight(getLayoutHeight());
        applyBackground();

        // Window elevation needs API 21. Older versions set the elevation on the content view
        // through ViewCompat instead.
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(20);
        } else {
            ViewCompat.setElevation(popup.getContentView(), 20);
        }
        popup.setWidth(builder.context.getResources().getDimensionPixelSize(R.dimen.settings_popup_width));
    }

    /**
     * With atBottom, only the background field changes. Otherwise the content view gets
     * white_rounded_bg unless the items include a Tooltip; in that case tablets use
     * drop_down_menu_top and phones use drop_down_menu_right. The window background then becomes
     * transparent, so only the content view's drawable shows.
     */
    private void applyBackground() {
        if (atBottom) {
            background = getContext().getResources().getDrawable(R.drawable.drop_down_menu_bottom);
        } else {
            if (DeviceUtils.isTablet()) {
                if (hasNonTooltipItems()) {
                    contentView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.white_rounded_bg));
                } else {
                    contentView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.drop_down_menu_top));
                }
            } else {
                if (hasNonTooltipItems()) {
                    contentView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.white_rounded_bg));
                } else {
                    contentView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.drop_down_menu_right));
                }
            }
            background = new ColorDrawable(Color.TRANSPARENT);
        }
    }

    /**
     * True only when items is non-null and contains no Tooltip; a null list gives false.
     */
    private boolean hasNonTooltipItems() {
        return items != null && items.contains(PopupItem.Tooltip) == false;
    }


    /**
     * A null anchor does nothing. The adapter list is refilled from items on every call, so a
     * reused popup shows its current items.
     */
    public void show(final View anchorView) {
        if (anchorView != null) {
            if (adapter.alertItems != null) {
                adapter.alertItems.clear();
                adapter.alertItems.addAll(items);
            }
            listView.setAdapter(adapter);

            applyBackground();
            show();
            // A tooltip popup ignores touches and is positioned relative to the anchor without
            // computeAnchorRect.
            if (items.contains(PopupItem.Tooltip)) {
                popup.setTouchable(false);

                if (DeviceUtils.isTablet()) {
                    anchorView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    // The x offset is half the popup width minus half the anchor width. For
                    // example, a 400 px popup and a 100 px anchor give 200 - 50 = 150. The y
                    // offset is the anchor's measured height.
                    final int xPos = popup.getWidth() / 2 - anchorView.getMeasuredWidth() / 2;

                    final int anchorMeasuredHeight = anchorView.getMeasuredHeight();
                    popup.showAsDropDown(anchorView, xPos, anchorMeasuredHeight);
                } else {
                    anchorView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    final int anchorMeasuredHeight = anchorView.getMeasuredHeight();
                    final Resources resources = getContext().getResources();
                    final int offset = resources.getDimensionPixelOffset(R.dimen.popup_window_x_offest);
                    // On phones the tooltip is placed by gravity at the top centre of the window.
                    // It is shifted by the dimension offset horizontally and by the anchor height
                    // vertically.
                    popup.showAtLocation(anchorView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, offset, anchorMeasuredHeight);
                }
            } else {
                final Rect bounds = computeAnchorRect(anchorView);
                // The rect's left and bottom become the window's top-left corner, so in the
                // default case the popup opens directly below the anchor's left edge.
                popup.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, bounds.left, bounds.bottom);
            }
        }
    }

    /**
     * Returns either the anchor's on-screen rect or a rect shaped for the selection popup. It
     * returns null for a null anchor, or when getLocationOnScreen throws NullPointerException.
     */
    private Rect computeAnchorRect(final View anchorView) {
        final int[] coordinates = new int[2];
        if (anchorView == null) {
            return null;
        }

        try {
            anchorView.getLocationOnScreen(coordinates);
        } catch (final NullPointerException ex) {
            return null;
        }

        final Rect bounds = new Rect();
        // The right edge lines up with the anchor's right edge plus xOffset. The bottom is the
        // anchor's top minus the rows' total height and yOffset. Example: an anchor at (500, 800)
        // with width 100, three 50 px rows, popup width 300 and zero offsets gives right 600,
        // bottom 650, left 300 and top 800. show then places the window at (300, 650), just above
        // the anchor.
        if (anchorType == POPUP_LAYOUT_RECORDING_TYPE_SELECTION) {
            bounds.right = coordinates[0] + anchorView.getWidth() + xOffset;
            bounds.bottom = coordinates[1] - (items.size() * context.getResources().getDimensionPixelSize(R.dimen.settings_popup_item_height)) - yOffset;
            bounds.left = bounds.right - popup.getWidth();
            bounds.top = bounds.bottom + (items.size() * context.getResources().getDimensionPixelSize(R.dimen.settings_popup_item_height));
        } else {
            bounds.left = coordinates[0];
            bounds.top = coordinates[1];
            bounds.right = bounds.left + anchorView.getWidth();
            bounds.bottom = bounds.top + anchorView.getHeight();
        }
        return bounds;
    }

    /**
     * Sums the heights of the list's children as returned by the layout manager, skipping null
     * entries. When no rows have been laid out yet, it falls back to the BasePopup height.
     */
    @Override
    public int getLayoutHeight() {
        final int height;

        final RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();

        final int itemCount = layoutManager.getItemCount();

        int itemHeights = 0;

        for (int i = 0; i < itemCount; i++) {
            final View childAt = layoutManager.getChildAt(i);
            if (null != childAt) {
                itemHeights += childAt.getHeight();
            }
        }

        if (itemHeights == 0) {
            height = super.getLayoutHeight();
        } else {
            height = itemHeights;
        }

        return height;
    }


    /**
     * anchorType value that switches computeAnchorRect to the placement above the anchor.
     */
    public static final int POPUP_LAYOUT_RECORDING_TYPE_SELECTION = 4;

    public interface OnItemSelectedListener {
        /**
         * type is null when the click carried no section position.
         */
        void onItemSelected(final RecordingPopupWindow popup, final PopupItem type);
    }

    /**
     * The constructor copies anchorType, atBottom and the offsets, so later builder changes do not
     * reach a built popup. items, however, is shared by reference.
     */
    public static final class Builder {

        public Context context;

        public ArrayList<PopupItem> items;

        public int anchorType = -1;

        public boolean atBottom;

        public int xOffset;

        public int yOffset;


        public RecordingPopupWindow build() {
            return new RecordingPopupWindow(this);
        }

    }

    /**
     * Each entry pairs a string resource for its label with a drawable resource for its icon, or
     * -1 where it was built without one. RecordingTypeMapper turns the delete and cancel entries
     * into dialog modes.
     */
    public static enum PopupItem {
        DeleteSeries(R.string.recording_delete_series, -1),
        DeleteEpisode(R.string.recording_delete_episode, -1),
        CancelSeries(R.string.recording_cancel_series, -1),
        CancelEpisode(R.string.recording_cancel_episode_popup, -1),
        RecordSeries(R.string.recording_record_series, R.drawable.record_series_icon),
        RecordEpisode(R.string.recording_record_episode, R.drawable.record_episode_icon),
        Tooltip(R.string.tooltip_on_empty_default_profile, -1);


        PopupItem(final int textResId, final int imageResId) {
            this.textResId = textResId;
            this.imageResId = imageResId;
        }

        public int textResId;

        public int imageResId;
    }
}
