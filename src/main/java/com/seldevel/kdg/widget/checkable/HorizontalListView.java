/*
 * Places items left to right, starting with the item under offset and shifting x so that the
 * offset pixel sits at the left edge, and adds only enough items to fill the width. Every layout,
 * from onLayout or from scrollToOffset, moves all children into a reuse queue and rebuilds them,
 * taking the item width from one view. A drag turns finger movement into a clamped offset, lays
 * out again and passes the result to the scroll controller.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The EPG time bar: adapter views of equal width laid side by side and shown from a pixel offset.
 * The guide moves it with scrollToOffset. A drag on the bar itself moves it, marks it selected
 * while the finger is down and reports the new offset to the scroll controller.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Receives the offsets of a drag on the bar, and a stop request when the bar is touched.
     */
    public interface TimeBarScrollListener {
        void setScrollPosition(int position);

        void stopScroll();
    }

    private ListAdapter adapter;
    private TimeBarScrollListener scrollController;
    /**
     * Pixels scrolled from the left edge of item 0; changed only through scrollToOffset, which the
     * drag also uses.
     */
    private int offset = 0;
    private float lastTouchX;
    /**
     * Views waiting to be handed back to the adapter as convertView; each layout and the width
     * probe add to it.
     */
    private final Queue<View> recycledViews = new LinkedList<View>();

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated adapter drops its views at once, before the layout pass that follows.
            removeAllViewsInLayout();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
        }
        // The current children and the queued views were built by the previous adapter, so both
        // are discarded.
        removeAllViewsInLayout();
        recycledViews.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public void setOnTimeBarScrollController(TimeBarScrollListener controller) {
        this.scrollController = controller;
    }

    /**
     * Shows the bar from the given pixel offset.
     */
    public void scrollToOffset(int offset) {
        // The offset is not clamped here; the drag clamps before it calls. The layout runs at
        // once, so the children move in the same frame instead of waiting for a layout pass.
        this.offset = offset;
        layoutItems();
        invalidate();
    }

    public int getOffset() {
        return offset;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems();
    }

    /**
     * Width of one item, taken from the first item; every item of the bar has the same width.
     */
    private int getItemWidth() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first == null) {
            // With no children yet, item 0 is built and measured, then queued, so the next
            // obtainView hands the same view back to the adapter.
            first = obtainView(0);
            if (first == null) {
                return 0;
            }
            recycledViews.offer(first);
        }
        return first.getMeasuredWidth();
    }

    private View obtainView(int position) {
        View view = adapter.getView(position, recycledViews.poll(), this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        view.setLayoutParams(params);
        // The width is unspecified, so the item takes its natural width; the height is exact once
        // the bar has a height and unspecified before the first layout.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Math.max(getHeight(), 0), getHeight() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
        return view;
    }

    private void layoutItems() {
        if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
            return;
        }
        // Read before the children are queued, because the width comes from child 0.
        int itemWidth = getItemWidth();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycledViews.offer(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (itemWidth <= 0) {
            return;
        }

        // Example: itemWidth 100 and offset 250 give position 2 and x = -50, so item 2 starts half
        // hidden and the next items follow at 50, 150 and so on. A negative offset starts at item
        // 0, shifted to the right.
        int position = Math.max(offset, 0) / itemWidth;
        int x = position * itemWidth - offset;
        // Stops once the right edge is covered or the items run out, so a partly visible last item
        // is still added.
        while (x < getWidth() && position < adapter.getCount()) {
            View view = obtainView(position);
            addViewInLayout(view, -1, view.getLayoutParams(), true);
            view.layout(x, 0, x + view.getMeasuredWidth(), view.getMeasuredHeight());
            x += view.getMeasuredWidth();
            position++;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                setSelected(true);
                if (scrollController != null) {
                    scrollController.stopScroll();
                }
                // Returning true claims the gesture, so the MOVE and UP events that follow reach
                // this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which raises the offset and shows
                // later items.
                int dx = (int) (lastTouchX - event.getX());
                lastTouchX = event.getX();
                // Example: 24 items of 100 px in a 1000 px bar give a largest offset of 1400; with
                // no items the limit is 0.
                int max = adapter == null || adapter.getCount() == 0 ? 0 : Math.max(adapter.getCount() * getItemWidth() - getWidth(), 0);
                scrollToOffset(Math.min(Math.max(offset + dx, 0), max));
                if (scrollController != null) {
                    scrollController.setScrollPosition(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setSelected(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
