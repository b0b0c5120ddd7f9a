/*
 * Shows one row of EPG programs, creating views only for the programs whose time falls inside the
 * window reported by a weakly held scroll manager. Each layout pass asks the manager for a start
 * and end time and asks the adapter for the visible program indexes. It keeps the children that
 * are still visible, hands the rest to a local queue or to the manager for reuse, creates any
 * missing views, and places each one at a pixel offset computed by the adapter. The manager drives
 * these passes through onScrollChanged, sees every touch, and receives all children on detach.
 * Touches it forwards to onTouch are hit-tested and reported as item clicks.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.epg.adapters.EpgProgramAdapter;
import com.seldevel.kdg.fragments.epg.guide.EPGScrollListener;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Horizontal AdapterView used by the main EPG, which lays out program views
 * by their time offset.
 */
public class HorizontalLinkedEPGAdapterView extends AdapterView<EpgProgramAdapter> implements EpgGuide.ScrollListener {

    //*********** Common View Params *************
    private int positionTagKey = 8448;
    /**
     * Both tag keys are overwritten with resource ids in resetState, which every constructor
     * calls, so these initial numbers are never used for tagging.
     */
    private int expandingTagKey = 8704;

    //*********** Control params *************
    /**
     * The scroll manager which supplies the scroller and
     * drives layout updates for this component.
     */
    protected WeakReference<EPGScrollListener> scrollManagerRef = null;

    //*********** Control Events *************
    public boolean enabled = true;

    //*********** Item management *************
    protected EpgProgramAdapter adapter;
    /**
     * Queue of removed program views that are polled as convert views for adapter.getView when the
     * scroll manager's pool is not in use. resetState does not clear it, so it survives adapter
     * changes.
     */
    private Queue<View> recycledViews = new LinkedList<View>();
    /**
     * Set by the data set observer and consumed by the next onLayout, which then discards every
     * child before rebuilding.
     */
    private boolean dataChanged = false;

    //*********** Properties *************
    private HashMap<Integer /* at-index */, Integer /* adapter-index */> positionIndexMap = null;
    /**
     * Per-pass cache from adapter position to a surviving child view. It is filled and emptied
     * within a single onLayout call.
     */
    private SparseArray<View> positionViewMap = null;
    private ArrayList<View> scrapViews = null;
    /**
     * When true, discarded views go to scrollManager.attachView and new views take their convert
     * view from scrollManager.getTimelineView instead of recycledViews.
     */
    private boolean useScrollManagerGarbage = false;

    private Scroller scroller;
    private int paddingTop = 0;
    private int paddingLeft = 0;
    /**
     * When true, programs are laid out from the right edge leftwards and the start and end times
     * swap roles in the adapter queries.
     */
    private boolean reversed = false;

    // Listeners //
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;


    /**
     * onChanged only raises a flag under the view's lock and lets the next layout pass rebuild the
     * row. onInvalidated clears every child at once.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public final void onChanged() {
            synchronized (HorizontalLinkedEPGAdapterView.this) {
                dataChanged = true;

            }
            invalidate();
            requestLayout();
        }


        @Override
        public final void onInvalidated() {
            clearViews();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalLinkedEPGAdapterView(Context context) {
        super(context);
        resetState();
    }

    public HorizontalLinkedEPGAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public HorizontalLinkedEPGAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Reset state of the list to defaults.
     */
    private synchronized void resetState() {
        // Reset tag keys
        positionTagKey = R.id.horzListPositionTag;
        expandingTagKey = R.id.horzListExpandingTag;

        // The weak reference is created empty rather than left null, so later calls to
        // scrollManagerRef.get() need no null check on the reference itself.
        if (scrollManagerRef == null) {
            scrollManagerRef = new WeakReference<EPGScrollListener>(null);
        }

        if (positionIndexMap == null) {
            positionIndexMap = new HashMap<Integer, Integer>();
        } else {
            positionIndexMap.clear();
        }

        if (positionViewMap == null) {
            positionViewMap = new SparseArray<View>();
        } else {
            positionViewMap.clear();
        }

        if (scrapViews == null) {
            scrapViews = new ArrayList<View>();
        } else {
            scrapViews.clear();
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public EpgProgramAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(EpgProgramAdapter adapter) {
        // The observer is moved from the old adapter to the new one, so the old adapter can no
        // longer schedule layouts on this view.
        final EpgProgramAdapter oldAdapter = this.adapter;
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;

        final EpgProgramAdapter newAdapter = this.adapter;
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(dataSetObserver);
        }
        clearViews();
    }

    @Override
    public View getSelectedView() {
        return null; // ignore
    }

    @Override
    public void setSelection(int position) {
        // ignore
    }

    /**
     * Method to remove the views and reset all the state variables.
     */
    private synchronized void clearViews() {
        // Remove all things from memory and screen.
        resetState();
        // removeAllViewsInLayout drops the children without triggering a layout of its own. The
        // explicit requestLayout then schedules the rebuild.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        synchronized (this) {
            super.onLayout(changed, l, t, r, b);

            invalidate();

            if (adapter == null) {
                return;
            }

            // Any data change makes every existing child stale, so all of them are dropped here
            // and the rest of the pass recreates the row from scratch.
            if (dataChanged) {
                resetState();
                removeAllViewsInLayout();
                dataChanged = false;
            }

            // Sanity Check
            if (adapter == null)
                return;

            EPGScrollListener scrollManager = scrollManagerRef.get();

            if (scrollManager == null) {
                return;
            }

            // While the user is not scrolling, the manager is asked to scroll to this view's width
            // before the time window is read. The window read below therefore reflects that
            // position.
            if (!scrollManager.isScrolling()) {
                scrollManager.scrollTo(getWidth());
            }

            long offsetMillis = scrollManager.getStartTime();
            long currentTime = scrollManager.getEndTime();

            // The adapter returns program indexes in an array that ends at the first -1, or at the
            // end of the array. Every loop over it stops at that marker.
            int[] viewableItems = reversed ? adapter.findProgramIndexes(offsetMillis, currentTime) : adapter
                    .findProgramIndexes(currentTime, offsetMillis);

            // Remove un-viewable or not cached views
            for (int i = 0; i < getChildCount(); i++) {
                boolean isViewable = false;
                // positionIndexMap is keyed by child index as of the previous pass, so the lookup
                // gives the adapter position that child was showing.
                int positionVal = positionIndexMap.get(i);

                for (int vi = 0; vi < viewableItems.length; vi++) {
                    if (viewableItems[vi] == -1) {
                        break;
                    }

                    if (viewableItems[vi] == positionVal) {
                        isViewable = true;
                        break;
                    }
                }

                if (isViewable) {
                    // Caching the one we have.
                    positionViewMap.put(positionIndexMap.get(i), getChildAt(i));
                    // The adapter position is also stored as a view tag. Removing the scrapped
                    // views below shifts child indexes, and indexOfPosition later finds this
                    // view's new index through that tag.
                    getChildAt(i).setTag(positionTagKey, positionIndexMap.get(i));
                } else {
                    // Add it to re-use
                    scrapViews.add(getChildAt(i));
                }

                // Remove from positionIndexMap, since this is not the intention anymore
                positionIndexMap.remove(i);
            }

            // Recycle and remove the views that are no longer visible
            for (View prgWidgetView : scrapViews) {
                if (useScrollManagerGarbage) {
                    scrollManager.attachView(prgWidgetView);
                } else {
                    recycledViews.offer(prgWidgetView);
                }

                // removeViewInLayout is used because the view is already in the middle of a layout
                // pass and must not request another.
                removeViewInLayout(prgWidgetView);
            }

            // New views are appended after the survivors, so addIndex starts at the child count
            // left after all scraps have been removed.
            int addIndex = getChildCount();

            for (int i = 0; i < viewableItems.length; i++) {
                int position = viewableItems[i];

                if (position == -1) {
                    break;
                }

                View cachedView = positionViewMap.get(position);

                if (cachedView == null) {
                    // create a view for it.
                    View converted = useScrollManagerGarbage ? scrollManager.getTimelineView() : recycledViews
                            .poll();
                    // Creating cells always at the end of the adapter view.
                    View view = adapter.getView(position, converted, this);

                    ViewGroup.LayoutParams widgetParams = view.getLayoutParams();

                    // Adapter views without layout params get wrap-content width and match-parent
                    // height.
                    if (widgetParams == null) {
                        widgetParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                    }

                    // Detect if we have a fixed width.
                    int programWidth = widgetParams.width;

                    addViewInLayout(view, addIndex, widgetParams, true);

                    // If there's a fixed width, then remove the padding
                    if (programWidth > 0) {
                        // Only a positive fixed width is reduced. WRAP_CONTENT and MATCH_PARENT
                        // are negative constants and pass through unchanged.
                        programWidth -= (paddingTop * 2);
                    }

                    view.measure(
                            MeasureSpec.makeMeasureSpec(programWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getHeight() - (paddingLeft * 2), MeasureSpec.AT_MOST)
                    );

                    // getProgramOffset gives the program's horizontal pixel distance from the
                    // reference time. That reference is the end time normally and the start time
                    // when reversed.
                    int startTimeDiff = reversed ? adapter.getProgramOffset(offsetMillis, position) :
                            adapter.getProgramOffset(currentTime, position);

                    if (reversed) {
                        // Mirrors the placement from the right edge. For example, with width 1000,
                        // offset 300, measured width 120 and zero padding, the view spans 580 to
                        // 700.
                        view.layout(
                                getWidth() - (startTimeDiff + view.getMeasuredWidth()) - paddingLeft,
                                paddingTop,
                                getWidth() - startTimeDiff - paddingLeft,
                                view.getMeasuredHeight()
                        );
                    } else {
                        // For example, an offset of 300 with measured width 120 and zero padding
                        // places the view from 300 to 420.
                        view.layout(
                                startTimeDiff - paddingLeft,
                                paddingTop,
                                startTimeDiff + view.getMeasuredWidth() - paddingLeft,
                                view.getMeasuredHeight()
                        );
                    }

                    positionIndexMap.put(addIndex++, position);
                } else {
                    // Reuse the cached view and lay it out again
                    int startTimeDiff = reversed ? adapter.getProgramOffset(offsetMillis, position) :
                            adapter.getProgramOffset(currentTime, position);

                    // A cached view is re-placed using its existing measured size and is not
                    // measured again.
                    if (reversed) {
                        cachedView.layout(
                                getWidth() - (startTimeDiff + cachedView.getMeasuredWidth()) - paddingLeft,
                                paddingTop,
                                getWidth() - startTimeDiff - paddingLeft,
                                cachedView.getMeasuredHeight()
                        );
                    } else {
                        cachedView.layout(
                                startTimeDiff - paddingLeft,
                                paddingTop,
                                startTimeDiff + cachedView.getMeasuredWidth() - paddingLeft,
                                cachedView.getMeasuredHeight()
                        );
                    }

                    // The child index of a cached view may have shifted, so it is found by its
                    // position tag rather than reused from the old map.
                    positionIndexMap.put(indexOfPosition(position), position);
                }
            }

            // Clear our cache
            scrapViews.clear();
            // Both per-pass collections are emptied so views from this pass are not held until the
            // next one.
            positionViewMap.clear();

            // Clear all garbage tags for every view.
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // Position tags are only needed within one pass. Clearing them stops a stale tag
                // from matching in a later indexOfPosition search.
                view.setTag(positionTagKey, null);
            }
        }
    }

    /**
     * Linear search over the children for the view whose position tag equals the given adapter
     * position. It returns -1 when no child carries that tag.
     */
    private Integer indexOfPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            Object posObj = getChildAt(i).getTag(positionTagKey);

            if (posObj != null && posObj.equals(position)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The normal dispatch runs first. The non-short-circuit | then ensures the manager's
        // onItemTouch is called even when a child has already consumed the event.
        boolean dispatched = super.dispatchTouchEvent(event);

        EPGScrollListener eventScrollManager = scrollManagerRef.get();

        if (eventScrollManager != null) {
            return dispatched | eventScrollManager.onItemTouch(this, event);
        }

        return dispatched;
    }

    protected Scroller getScroller() {
        final EPGScrollListener manager = (scrollManagerRef == null) ? null : scrollManagerRef.get();

        // With no manager, or a manager without a scroller, this logs an error and falls back to
        // the scroller set through setScroller, which may be null.
        if (manager == null || manager.getScroller() == null) {
            SeldevelSDK.getLogger();
            Logger.error(this.getClass().getName(), "PANIC! No Scroller from manager!");

            return this.scroller;
        }

        return manager.getScroller();
    }

    protected void setScroller(Scroller scroller) {
        this.scroller = scroller;
    }

    public void setScrollManager(EPGScrollListener mgr) {
        // Only a weak reference is kept, so this view does not keep the manager alive. Once the
        // manager is collected, layout passes return early and touches are no longer forwarded.
        scrollManagerRef = new WeakReference<EPGScrollListener>(mgr);
    }

    public void setScrollManagerGarbageUsage(boolean usage) {
        useScrollManagerGarbage = usage;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hand all child views over to the scroll manager.
        EPGScrollListener scrollManager = scrollManagerRef.get();

        if (scrollManager != null) {
            int childCount = this.getChildCount();
            // Children are handed to the manager and then removed from this view.
            for (int v = 0; v < childCount; v++) {
                // Each child is passed to the manager for reuse before clearViews removes it from
                // this view. Without a manager, the children stay attached.
                scrollManager.attachView(this.getChildAt(v));
            }
            clearViews();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register this view as a scroll listener with the manager.
        EPGScrollListener scrollManager = scrollManagerRef.get();

        if (scrollManager != null) {
            // The manager is notified with this view through onItemSelected each time the view is
            // attached, so a detach and reattach notifies it again.
            scrollManager.onItemSelected(this);
        }
    }

    @Override
    public final void onScrollChanged() {
        // A scroll change reruns the layout pass directly with the current bounds, so program
        // views are re-placed for the new time window without waiting for requestLayout.
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public final void onTouch(MotionEvent event) {
        // Find child at event coordinates.
        int selIndex = -1;

        for (int i = 0; i < getChildCount(); i++) {
            View widgetView = getChildAt(i);
            Rect hitTestRect = new Rect();

            int[] coords = new int[2];
            widgetView.getLocationOnScreen(coords);

            hitTestRect.set(
                    coords[0],
                    coords[1],
                    coords[0] + widgetView.getWidth(),
                    coords[1] + widgetView.getHeight()
            );

            // Child bounds and the touch are both compared in screen coordinates, using
            // getLocationOnScreen and the raw event position. For example, a child at (100, 50)
            // sized 200 by 80 contains a raw touch at (150, 60). The first matching child wins.
            if (hitTestRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                selIndex = i;
                break;
            }
        }

        // A click is reported only when a listener is set, a child was hit and that child index
        // has an adapter position in positionIndexMap. The item id comes from adapter.getItemId
        // for that position.
        if (onItemClickListener != null && selIndex != -1 && getChildAt(selIndex) != null &&
                positionIndexMap.get(selIndex) != null) {
            onItemClickListener.onItemClick(
                    this,
                    getChildAt(selIndex),
                    positionIndexMap.get(selIndex),
                    adapter.getItemId(positionIndexMap.get(selIndex))
            );
        }
    }
}
