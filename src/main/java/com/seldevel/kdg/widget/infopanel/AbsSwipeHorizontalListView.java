/*
 * Keeps firstPosition and firstLeft as its scroll state and rebuilds the children from them on
 * every layout and every scroll step. fillFromFirst queues all children for reuse and lays items
 * out from that point, keepEndInView pulls the content back if a gap shows at the end, and
 * notifyScroll reports the result. onInterceptTouchEvent decides when a horizontal drag begins,
 * and onTouchEvent moves the content, tracks velocity and hands the release to the subclass.
 * smoothScrollContentBy then runs a Scroller step by step through swipeDelegate.
 */
package com.seldevel.kdg.widget.infopanel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.seldevel.kdg.widget.infopanel.compat.SwipeDelegates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list that lays its items out from left to right and scrolls them sideways by touch. Items are
 * measured at the width their layout params ask for; views that scroll out are kept for reuse.
 * How a released swipe settles is left to the subclass.
 */
public abstract class AbsSwipeHorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Told when the list scrolls and when its scroll state changes.
     */
    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsSwipeHorizontalListView view, int scrollState);

        void onScroll(AbsSwipeHorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /** The action mode of a multiple choice, or null. */
    public ActionMode choiceActionMode;
    /** Set when the adapter's data changed; the next layout rebuilds the children. */
    public boolean dataChanged;

    protected ListAdapter adapter;
    /**
     * Adapter position of the leftmost child; firstLeft is that child's left edge, measured from
     * the left padding.
     */
    protected int firstPosition;
    /** The left edge of the first child; 0 or less. */
    protected int firstLeft;

    /**
     * getCheckedItemCount counts its true entries; clearChoices and setAdapter empty it.
     */
    private final SparseBooleanArray checkStates = new SparseBooleanArray();
    /**
     * Views out of layout that are waiting to serve as convertView. fillFromFirst,
     * measureItemWidth and onMeasure add to it; it is emptied when the adapter or its data
     * changes.
     */
    private final List<View> scrapViews = new ArrayList<View>();
    /** The item view type each view was last bound as. */
    private final Map<View, Integer> scrapTypes = new WeakHashMap<View, Integer>();
    private final Scroller scroller;
    private final SwipeDelegates.SwipeDelegateBase swipeDelegate;
    private OnScrollListener onScrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Where the rebuild after a data change starts: onChanged sets it from the current state, and
     * onInvalidated and setAdapter reset it to 0.
     */
    private int syncPosition;
    private int syncLeft;

    private final int touchSlop;
    private final int minimumVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            rememberSyncState();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            // An invalidated data set has no position worth keeping, so the rebuild starts at item
            // 0.
            syncPosition = 0;
            syncLeft = 0;
            requestLayout();
        }
    };

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            // Each step moves the content by how far the scroller has advanced since the previous
            // step, which settledX tracks.
            if (scroller.computeScrollOffset()) {
                int dx = scroller.getCurrX() - settledX;
                settledX = scroller.getCurrX();
                // Reaching either end aborts the scroller, so the next run finds it finished and
                // reports the idle state.
                if (!scrollContentBy(dx)) {
                    scroller.abortAnimation();
                }
                swipeDelegate.postRunnable(this);
            } else {
                setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };
    /**
     * The scroller x already applied to the content; smoothScrollContentBy resets it to 0 before
     * each run.
     */
    private int settledX;

    public AbsSwipeHorizontalListView(Context context) {
        this(context, null);
    }

    public AbsSwipeHorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsSwipeHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        scroller = new Scroller(context);
        swipeDelegate = SwipeDelegates.create(this);
        // ViewGroups skip onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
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
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Stops any settle animation, so settleStep doesn't move the new content.
        scroller.abortAnimation();
        clearChoices();
        scrapViews.clear();
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = 0;
        syncPosition = 0;
        syncLeft = 0;
        // With the sync state reset, the next layout starts the new adapter at item 0 with no
        // offset.
        dataChanged = true;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public View getSelectedView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public void setSelection(int position) {
        scroller.abortAnimation();
        // A negative position becomes 0, and the next layout places the item flush with the left
        // padding.
        firstPosition = Math.max(0, position);
        firstLeft = 0;
        requestLayout();
    }

    /** Keeps the first visible item and its offset, so a layout after a data change returns to them. */
    public void rememberSyncState() {
        syncPosition = firstPosition;
        syncLeft = firstLeft;
    }

    public void clearChoices() {
        checkStates.clear();
    }

    public int getCheckedItemCount() {
        int count = 0;
        for (int i = 0; i < checkStates.size(); i++) {
            if (checkStates.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The width is set first, because adapters size their items from it.
        setMeasuredDimension(width, height);
        // Only a height that isn't fixed is taken from item 0, measured with an unspecified height
        // and with the vertical padding added. Example: AT_MOST 300 with a 120 px item and padding
        // of 10 and 10 gives 140; UNSPECIFIED gives 140 whatever size the spec carries.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // The probe view goes to scrap, so the first layout can reuse it.
            scrapViews.add(child);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, childHeight) : childHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dataChanged) {
            dataChanged = false;
            // Old scrap may be bound to stale data or view types, so it is dropped along with the
            // children.
            scrapViews.clear();
            removeAllViewsInLayout();
            int count = adapter == null ? 0 : adapter.getCount();
            // Example: a remembered position of 12 with 8 items gives 7, and firstLeft falls back
            // to 0 because the item changed; with no items the result is 0.
            firstPosition = Math.max(0, Math.min(syncPosition, count - 1));
            firstLeft = firstPosition == syncPosition ? syncLeft : 0;
        }
        // The order matters: keepEndInView reads the children that fillFromFirst has just placed,
        // and notifyScroll reports the final state.
        fillFromFirst();
        keepEndInView();
        notifyScroll();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        // Searches from the newest scrap view for one last bound as the same type; a negative
        // type, such as Adapter.IGNORE_ITEM_VIEW_TYPE, never gets a convertView.
        for (int i = scrapViews.size() - 1; i >= 0 && type >= 0; i--) {
            Integer scrapType = scrapTypes.get(scrapViews.get(i));
            if (scrapType != null && scrapType == type) {
                convertView = scrapViews.remove(i);
                break;
            }
        }
        View child = adapter.getView(position, convertView, this);
        scrapTypes.put(child, type);
        // measureItem reads the layout params, so every child needs them.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    private void measureItem(View child, int heightSpec) {
        LayoutParams lp = child.getLayoutParams();
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec;
        // Fixed widths are exact, MATCH_PARENT takes exactly the inner width, and WRAP_CONTENT may
        // use up to the inner width.
        if (lp.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == LayoutParams.MATCH_PARENT) {
            widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
        }
        // getChildMeasureSpec subtracts the vertical padding and applies the child's own height
        // rule.
        child.measure(widthSpec, ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    private int itemHeightSpec() {
        return MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
    }

    private int measureItemWidth(int position) {
        // Lets moveFirst learn the widths of items that aren't children; the view then goes to
        // scrap, so fillFromFirst can reuse it.
        View child = obtainView(position);
        measureItem(child, itemHeightSpec());
        scrapViews.add(child);
        return child.getMeasuredWidth();
    }

    /** Lays out children from firstPosition at firstLeft until the right edge is covered. */
    private void fillFromFirst() {
        for (int i = 0; i < getChildCount(); i++) {
            // All children go to scrap first, so the rebuild below can reuse them.
            scrapViews.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int count = adapter.getCount();
        int x = getPaddingLeft() + firstLeft;
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        // The loop ends once x reaches the right edge, so the last child may be cut off.
        for (int position = firstPosition; position < count && x < right; position++) {
            View child = obtainView(position);
            measureItem(child, itemHeightSpec());
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /** Pulls the content back when the last item ends left of the right edge. */
    private void keepEndInView() {
        int childCount = getChildCount();
        // Acts only when the last adapter item is among the children.
        if (childCount == 0 || firstPosition + childCount < adapter.getCount()) {
            return;
        }
        int gap = getWidth() - getPaddingRight() - getChildAt(childCount - 1).getRight();
        // Acts only when the content is scrolled, so a list shorter than the view stays at the
        // left. Example: width 1000, no padding, and a last child ending at 900 give a gap of 100
        // and move the content 100 px to the right.
        if (gap > 0 && (firstPosition > 0 || firstLeft < 0)) {
            moveFirst(-gap);
            fillFromFirst();
        }
    }

    /**
     * Moves the content by dx (positive moves it to the left) and updates firstPosition and firstLeft;
     * stops at the first item's left edge.
     */
    private void moveFirst(int dx) {
        // Example with items 100 px wide, starting from position 0 and offset 0: dx 250 gives
        // firstLeft -250, and the first loop skips items 0 and 1 and stops at item 2 with
        // firstLeft -50. Then dx -80 gives 30, and the second loop steps back to item 1 with
        // firstLeft -70.
        firstLeft -= dx;
        int count = adapter.getCount();
        // Stops at the last item, which stays first even when its right edge passes the left edge;
        // keepEndInView then pulls it back.
        while (firstLeft < 0 && firstPosition < count - 1) {
            int width = measureItemWidth(firstPosition);
            if (firstLeft + width > 0) {
                break;
            }
            firstLeft += width;
            firstPosition++;
        }
        while (firstLeft > 0 && firstPosition > 0) {
            firstPosition--;
            firstLeft -= measureItemWidth(firstPosition);
        }
        if (firstPosition == 0 && firstLeft > 0) {
            firstLeft = 0;
        }
    }

    /**
     * Scrolls the content by dx pixels; returns false when it could not move any further.
     */
    protected boolean scrollContentBy(int dx) {
        if (adapter == null || adapter.getCount() == 0 || dx == 0) {
            return false;
        }
        // The old state is kept to tell whether anything moved; settleStep stops its animation
        // when the answer is false.
        int oldPosition = firstPosition;
        int oldLeft = firstLeft;
        moveFirst(dx);
        fillFromFirst();
        keepEndInView();
        invalidate();
        notifyScroll();
        return oldPosition != firstPosition || oldLeft != firstLeft;
    }

    /**
     * Smoothly scrolls the content by dx pixels (positive moves it to the left).
     */
    protected void smoothScrollContentBy(int dx) {
        scroller.abortAnimation();
        if (dx == 0) {
            // A zero distance settles at once, with no fling state.
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            return;
        }
        settledX = 0;
        // Runs for 250 ms from x 0 to dx; settleStep applies the difference on each step.
        scroller.startScroll(0, 0, dx, 0, 250);
        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
        swipeDelegate.postRunnable(settleStep);
    }

    /**
     * Called when a drag ends, with the horizontal velocity in pixels per second.
     */
    protected abstract void onSwipeReleased(int velocityX);

    private void setScrollState(int state) {
        // Listeners hear only real changes, never a repeat of the same state.
        if (scrollState != state) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void notifyScroll() {
        if (onScrollListener != null) {
            // visibleItemCount is the child count, which includes partly visible items.
            onScrollListener.onScroll(this, firstPosition, getChildCount(), adapter == null ? 0 : adapter.getCount());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch during a settle counts as a drag at once, so the finger catches the
                // moving list instead of reaching a child.
                dragging = !scroller.isFinished();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfSideways(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once dragging is true, returning it takes the rest of the gesture away from the
        // children.
        return dragging;
    }

    private void startDragIfSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // A drag needs movement beyond the touch slop that is also more sideways than vertical;
        // vertical gestures stay with the children or the parent.
        if (!dragging && dx > touchSlop && dx > dy) {
            dragging = true;
            // Resets the reference point, so the content doesn't jump by the slop distance.
            lastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                // Keeps a parent that scrolls vertically from taking the gesture mid-drag.
                parent.requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created on first use and released in endTouch; every event that reaches this method is
        // added to it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                scroller.abortAnimation();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfSideways(ev);
                if (dragging) {
                    // A finger moving left gives a positive dx, which moves the content left
                    // toward later items.
                    int dx = (int) (lastX - ev.getX());
                    lastX = ev.getX();
                    scrollContentBy(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // A unit of 1000 gives pixels per second; a positive value means the finger
                    // moved right, the opposite sign to dx above.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) velocityTracker.getXVelocity();
                    // A release slower than the fling minimum is reported as 0, so the subclass
                    // can treat it as a plain stop.
                    onSwipeReleased(Math.abs(velocity) >= minimumVelocity ? velocity : 0);
                } else {
                    // A touch that never became a drag counts as a tap on the item under it.
                    performClickAt(ev.getX(), ev.getY());
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag still gets a release with no velocity, so the subclass can
                    // settle the content.
                    onSwipeReleased(0);
                }
                endTouch();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void endTouch() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void performClickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // Children run in order from firstPosition, so child index i is adapter position
                // firstPosition + i.
                int position = firstPosition + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
