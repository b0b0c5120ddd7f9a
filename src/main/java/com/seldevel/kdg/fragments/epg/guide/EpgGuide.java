/*
 * Drives a week-long program guide: a vertical list of channel rows whose program strips scroll
 * sideways together with a time bar and a current-time line. Touches on a row go through a
 * GestureDetector and a Scroller into one shared pixel offset, scrollX. syncScroll pushes that
 * offset to the time bar, the time line and the registered row listeners, then turns it into a
 * visible time span. From that span, updateRange and prefetchPrograms request whole-day program
 * lists for the rows on screen, with per-channel state kept in ChannelEpgCache, and onPrograms
 * merges each answer into that channel's EpgProgramAdapter. Rows that leave the screen drop their
 * programs and cancel their loads, and a delayed Handler shows and hides the progress bar.
 */
package com.seldevel.kdg.fragments.epg.guide;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.ProgramInfoDialogFragment;
import com.seldevel.kdg.epg.adapters.EpgChannelAdapter;
import com.seldevel.kdg.epg.adapters.EpgProgramAdapter;
import com.seldevel.kdg.epg.adapters.EpgTimeAdapter;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.widget.checkable.EPGDateFilterView;
import com.seldevel.kdg.widget.checkable.EPGTimeLineView;
import com.seldevel.kdg.widget.checkable.HorizontalLinkedEPGAdapterView;
import com.seldevel.kdg.widget.checkable.HorizontalListView;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.catalog.Category;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.ui.UiUtils;
import com.seldevel.sdk.utils.VisibleItemTracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;

/**
 * EpgGuide
 * 
 * Controller of the EPG guide: channel list, time bar, time line and program loading.
 * 
 */
public final class EpgGuide implements EPGViewBinder, EPGScrollListener, EPGDateFilterView.OnDayPickedListener,
        HorizontalListView.TimeBarScrollListener, KdspRecordingManager.OnRecordingsTreeUpdatedListener,
        VisibleItemTracker.ItemVisibilityListener {

    /**
     * Requested state
     */
    public static enum LoadState {
        /**
         * INIT marks a day range not yet requested, and is also the state a range returns to when
         * its row is hidden. LOADING marks a request in flight, READY a response that had
         * programs, and EMPTY a response with an empty list. Only INIT ranges start a request.
         */
        INIT, LOADING, READY, EMPTY
    }

    /**
     * Time range to be requested
     * 
     */
    public static final class TimeRange {
        /**
         * Millisecond bounds of one day, as given by EpgManager.dayStartMillis and dayEndMillis;
         * instances serve as the keys of the ChannelEpgCache maps.
         */
        long start;
        long end;

        @Override
        public int hashCode() {
            // The sum is truncated to int before the division, so equal ranges always hash alike,
            // which keeps the hash consistent with equals; for example start 1000 and end 3000
            // give 4000 / 42 = 95.
            int e = (int) (start + end);
            return e / 42;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TimeRange) {
                TimeRange ot = (TimeRange) o;
                // Equality is by value, so a reused scratch range such as rangeWork or
                // requestRange can find an entry that was stored under a copy with the same
                // bounds.
                return (ot.start == start && ot.end == end);
            }
            return super.equals(o);
        }

        /** A copy to store as a map key, so later changes to this range do not move the key. */
        TimeRange copy() {
            TimeRange tr = new TimeRange();
            tr.start = start;
            tr.end = end;
            return tr;
        }
    }

    /**
     * Request state and result storage
     * 
     */
    public static final class ChannelEpgCache {
        /**
         * Holds three maps for one channel id, each keyed by day range: load state, received
         * programs and pending request ids. ensureChannelCache seeds seven INIT day ranges, and
         * only a range present with INIT is ever requested.
         */
        public ChannelEpgCache(int channelId) {
            this.channelId = channelId;
            states = new HashMap<TimeRange, LoadState>();
            programs = new HashMap<TimeRange, List<EPGProgram>>();
            requests = new HashMap<TimeRange, Integer>();
        }
        LoadState getState(TimeRange range) {
            return states.get(range);
        }

        void setState(TimeRange range, LoadState state) {
            states.put(range, state);
        }
        int channelId;
        Map<TimeRange, LoadState> states;
        Map<TimeRange, List<EPGProgram>> programs;
        /**
         * Ids of loads still in flight. onPrograms removes the entry when the answer arrives, and
         * updateLoadingIndicator treats a present id other than -1 as pending.
         */
        Map<TimeRange, Integer> requests;
    }

    /**
     * Generic channel scroll listener
     */
    public interface ScrollListener {
        void onScrollChanged();

        void onTouch(MotionEvent ev);
    }

    /**
     * Pixel width of one hour on the time axis; every offset-to-time conversion, the week width
     * and maxScroll derive from it.
     */
    public static int getHourWidth() {
        return UiUtils.getScaledSize();
    }

    public WeakReference<Activity> activityRef;
    ListView listView = null;
    private HorizontalListView timeBar = null;
    private EPGTimeLineView timeLine = null;
    /**
	 * All channels loaded into the guide
	 */
    ArrayList<Media> allChannels = null;
    private ArrayList<Media> visibleChannels = null;
    private ArrayList<Media> filteredChannels = null;
    public EpgChannelAdapter channelAdapter = null;
    private EpgTimeAdapter timeBarAdapter = null;
    private EPGDateFilterView dateFilter = null;
    SparseArray<EpgProgramAdapter> channelData = null;
    private GestureDetector gestureDetector = null;
    ArrayList<WeakReference<ScrollListener>> scrollListeners = null;
    private WeakReference<Object> observerRef = null;
    ProgressBar progressBar = null;
    private View reloadButton = null;
    Scroller scroller = null;
    /**
     * Recycled views queue
     */
    private Queue<View> recycledViews = new LinkedList<View>();
    /**
     * Largest scrollX a drag or fling may reach: the week width less one hour.
     */
    int maxScroll = 0;
    /**
     * Horizontal offset in pixels from windowStart, shared by the time bar, the time line and the
     * row listeners; 0 is midnight of the day the guide was built.
     */
    int scrollX = 0;
    /**
     * Seven-day window that begins at today's midnight; pixel offsets map linearly onto it.
     */
    private long windowStart = 0, windowEnd = 0;
    private int totalWidth = 0;
    /**
     * Width in pixels of the visible span, set through scrollTo; getVisibleEnd adds its time
     * equivalent to the visible start, and isScrolling reports whether it is non-zero.
     */
    private int dragOffset = 0;
    private boolean dataLoaded = false;
    private boolean touchDisabled = false;
    private List<Category> categories = null;
    private SparseArray<List<Integer>> menuChannelIds = null;
    private int selectedMenu = 0;
    private SparseArray<List<Media>> menuChannels = null;
    private WeakReference<ScrollListener> touchListener = null;
    boolean reversed = false;

    /**
     * Current time, captured at construction and refreshed in resume; the time line, the now
     * offset and each program adapter's currentTime derive from it.
     */
    private long nowMillis;
    /**
     * Shared scratch calendar; ensureChannelCache, getNowOffset and onDayPicked each set it before
     * reading, so no value carries over between calls.
     */
    private Calendar nowCalendar;
    public boolean favoritesOnly;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // touchListener is the row recorded on ACTION_DOWN in onItemTouch, so a tap is
            // reported to the row it started on.
            ScrollListener listener = touchListener.get();
            if (listener != null) {
                listener.onTouch(e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (reversed) {
                int dx = (int) distanceX;
                // In reversed mode the bounds are checked against the full distance, but only half
                // of it is applied.
                if (scrollX - dx < maxScroll && scrollX - dx > 0) {
                    scrollX -= (int) (distanceX / 2.0F);
                }
            } else if (scrollX + distanceX < maxScroll && scrollX + distanceX > 0.0F) {
                scrollX += (int) distanceX;
            }

            // notify listeners
            for (WeakReference<ScrollListener> ref : scrollListeners) {
                ScrollListener listener = ref.get();
                if (listener != null) {
                    // Stops the vertical ListView from intercepting the rest of the gesture once
                    // horizontal scrolling is under way.
                    listView.requestDisallowInterceptTouchEvent(true);
                    listener.onScrollChanged();
                }
            }

            // Recomputes the visible span, which may request newly reached days, then moves the
            // time bar and the time line to the same offset.
            updateVisibleRange();
            showRange(getVisibleStart(), getVisibleEnd());
            timeBar.scrollToOffset(scrollX);
            if (timeLine != null) {
                timeLine.scrollToTime(scrollX);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling is bounded to 0..maxScroll horizontally and to 0 vertically. The velocity
            // sign is flipped unless reversed, so a swipe to the left moves the offset forward.
            // syncScroll then keeps reposting itself until the fling ends.
            scroller.fling(scrollX, 0, (int) (!reversed ? -velocityX : velocityX), 0, 0, maxScroll, 0, 0);
            syncScroll();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling or animated scroll at its current position.
            if (scroller.computeScrollOffset()) {
                scroller.forceFinished(true);
            }
            // A touch ends a day-picker animation, so from here on the picked day follows the
            // scroll position through selectedTime again.
            pendingDayScroll = false;
            updatePickedDay(selectedTime);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    };

    /**
     * Constructor
     * 
     * @param context
     */
    public EpgGuide(Context context) {
        // Builds empty channel lists and caches only; the views arrive later through the set
        // methods, and the guide registers for recording-tree updates, whose callback calls
        // refresh.
        categories = new ArrayList<Category>();
        menuChannelIds = new SparseArray<List<Integer>>();

        visibleChannels = new ArrayList<Media>();

        observerRef = new WeakReference<Object>(null);
        menuChannels = new SparseArray<List<Media>>();
        dataLoaded = false;
        scrollListeners = new ArrayList<WeakReference<ScrollListener>>();
        touchListener = new WeakReference<ScrollListener>(null);
        allChannels = new ArrayList<Media>();
        channelAdapter = new EpgChannelAdapter(this, context);
        timeBarAdapter = new EpgTimeAdapter();
        this.channelData = new SparseArray<EpgProgramAdapter>();
        channelCaches = new SparseArray<ChannelEpgCache>();

        nowMillis = System.currentTimeMillis();
        nowCalendar = new GregorianCalendar();
        nowCalendar.setTimeInMillis(nowMillis);

        // The window starts at today's midnight and ends seven days (604800000 ms) later. With an
        // hour width of 200 px, totalWidth is 200 * 24 * 7 = 33600 and maxScroll is 33400.
        windowStart = EpgManager.dayStartMillis(nowCalendar);
        windowEnd = windowStart + 604800000L;

        totalWidth = getHourWidth() * 24 * 7;

        maxScroll = getHourWidth() * 24 * 7 - getHourWidth();

        favoriteRequests = new HashMap<String, Integer>();
        // todayStart is today's midnight on the default calendar; updatePickedDay counts whole
        // days from it.
        todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);

        KdspRecordingManager.getInstance().addOnRecordingsTreeUpdatedListener(this);
    }

    @Override
    public void setListView(ListView v) {
        // setListView(HorizontalListView) must run first, because scrollToNow below goes through
        // syncScroll, which uses the time bar.
        listView = v;
        listView.setDuplicateParentStateEnabled(true);

        // The Scroller drives animated scrolls and flings; syncScroll copies its current x into
        // scrollX.
        scroller = new Scroller(listView.getContext());

        gestureDetector = new GestureDetector(listView.getContext(), gestureListener);

        listView.setAdapter(channelAdapter);
        // VisibleItemTracker calls onItemVisible and onItemHidden as rows enter and leave the
        // screen, which is how programs are loaded and released row by row.
        listView.setOnScrollListener(new VisibleItemTracker(EpgGuide.this));

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (reloadButton != null) {
            reloadButton.setEnabled(false);
        }

        scrollToNow(false);
    }

    @Override
    public void setListView(HorizontalListView v) {
        this.timeBar = v;
        this.timeBar.setAdapter(timeBarAdapter);
        this.timeBar.setOnTimeBarScrollController(EpgGuide.this);
        // Starts the time bar at the current hour of today, the same target that scrollToNow uses
        // for the list.
        this.timeBar.scrollToOffset(getNowOffset());
    }

    @Override
    public void setTimeLineView(EPGTimeLineView v) {
        this.timeLine = v;
        // updateTimeLine dereferences timeLine, so this setter needs a non-null view.
        updateTimeLine();
    }

    @Override
    public void updateTime(long time) {
    }

    @Override
    public void reloadTime(long time) {
    }
    private Map<String, Integer> favoriteRequests;

    @Override
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        // The handler holds the bar weakly. requestEpgForRange, prefetchPrograms and
        // updateLoadingIndicator all use progressHandler, so a progress bar must be set before any
        // programs are requested.
        progressHandler = new ProgressIndicatorHandler(this.progressBar);
    }

    private void updateTimeLine() {
        // Minutes count here: at 14:30 on the first day with 200 px per hour, 52200000 ms * 200 /
        // 3600000 = 2900 px.
        timeLine.setCurrentTimePosition((int)((nowMillis - windowStart) * getHourWidth() / 3600000L));
        timeLine.scrollToTime(scrollX);
    }

    @Override
    public void setReloadButton(View v) {
        this.reloadButton = v;
        this.reloadButton.setOnClickListener(reloadClickListener);
    }

    @Override
    public void setDateFilterView(EPGDateFilterView v) {
        this.dateFilter = v;
        this.dateFilter.setOnDayPickedListener(this);
    }

    /**
     * Channels are keyed by their numeric external id: "123" gives 123, while a missing, empty or
     * non-numeric id such as "12a" gives -1, so all such channels share the key -1 in channelData
     * and channelCaches.
     */
    static int getChannelId(Media media) {
        int id = -1;
        String idStr = MediaListManager.getInstance().getExternalIdFor(media);
        if (!TextUtils.isEmpty(idStr) && TextUtils.isDigitsOnly(idStr)) {
            id = Integer.parseInt(idStr);
        }
        return id;
    }

    /**
     * Reload the list of available channels
     * 
     */
    public void reloadChannels() {
        // Caches are created before the adapter receives the list, because the row visibility
        // callbacks look caches up by channel id.
        List<Media> channels = Collections.unmodifiableList(MediaListManager.getInstance().medias);

        // Prime the channel states
        for (Media channel : channels) {
            ensureChannelCache(channel);
        }

        allChannels.clear();
        allChannels.addAll(channels);
        visibleChannels.clear();
        visibleChannels.addAll(channels);
        channelAdapter.setItems(visibleChannels);
        updateVisibleRange();

        // The first channel load hides the bar that setListView showed and enables reload again.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        if (reloadButton != null) {
            reloadButton.setEnabled(true);
        }
    }

    /**
     * Creates the program adapter and the cache only once per channel id; a channel that is
     * already known keeps its loaded programs and states.
     */
    private void ensureChannelCache(Media channel) {

        int id = getChannelId(channel);
        if (channelData.get(id) == null) {
            EpgProgramAdapter progAdapter = new EpgProgramAdapter(channel);
            progAdapter.currentTime = nowMillis;
            channelData.put(id, progAdapter);
            ChannelEpgCache cache = new ChannelEpgCache(id);
            // Seeds the seven days from today as INIT; a day outside these has no state and is
            // never requested. 86400000 * i stays within int range, since i is at most 6.
            for (int i = 0; i < 7; i++) {
                nowCalendar.clear();
                nowCalendar.setTimeInMillis(nowMillis + 86400000 * i);
                TimeRange tr = new TimeRange();
                tr.start = EpgManager.dayStartMillis(nowCalendar);
                tr.end = EpgManager.dayEndMillis(nowCalendar);
                cache.setState(tr, LoadState.INIT);
            }
            channelCaches.put(id, cache);
        }
    }

    /**
     * Return the {@link EpgProgramAdapter} for the given channel
     */
    public EpgProgramAdapter getChannelState(int channelId) {
        return this.channelData.get(channelId);
    }

    /**
     * Register a channel scroll listener
     * 
     * @param listener
     */
    @Override
    public void onItemSelected(ScrollListener listener) {
        // Adds the listener only once, compared with equals. Cleared references are pruned only
        // when a new listener is added, and the scan stops at the first match, so stale entries
        // after it remain.
        boolean isNew = true;
        // Remove any stale references
        List<WeakReference<ScrollListener>> removables = new ArrayList<WeakReference<ScrollListener>>();
        for (WeakReference<ScrollListener> r : scrollListeners) {
            ScrollListener sl = r.get();
            if (sl != null && sl.equals(listener)) {
                isNew = false;
                break;
            }

            if (sl == null) {
                removables.add(r);
            }
        }

        if (isNew) {
            scrollListeners.removeAll(removables); // Remove stale entries
            scrollListeners.add(new WeakReference<EpgGuide.ScrollListener>(listener));
        }
    }

    /**
     * Synchronize the scroll and position of this field's scroller object,
     * related views and start an endless cycle as long as the scroller is in
     * working
     */
    public void syncScroll() {
        // While a scroll or fling is running, its current x becomes scrollX; otherwise scrollX
        // keeps the value that was set directly.
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
        }

        // A selected time bar is skipped, leaving it where its own scrolling put it.
        if (!timeBar.isSelected()) {
            timeBar.scrollToOffset(scrollX);
        }

        if (timeLine != null) {
            timeLine.scrollToTime(scrollX);
        }

        // notify listeners
        for (WeakReference<ScrollListener> ref : scrollListeners) {
            ScrollListener listener = ref.get();
            if (listener != null) {
                listener.onScrollChanged();
            }
        }

        Runnable doOnScrollToCompleteTask = new Runnable() {

            @Override
            public void run() {
                showRange(getVisibleStart(), getVisibleEnd());
                syncScroll();
                updateVisibleRange();
            }
        };

        // While the Scroller is unfinished, the posted task calls syncScroll again, giving one
        // step per message-queue pass until the animation ends. After that a single task updates
        // the span and requests any newly visible days.
        if (!scroller.isFinished()) {
            listView.post(doOnScrollToCompleteTask);
        } else {
            listView.post(new Runnable() {

                @Override
                public void run() {
                    showRange(getVisibleStart(), getVisibleEnd());
                    updateVisibleRange();
                }

            });
        }

    }

    @Override
    public Scroller getScroller() {
        return scroller;
    }

    private TextView rangeLabel;

    /**
     * Writes the span, in the default SimpleDateFormat pattern, into rangeLabel, and only when a
     * label is set.
     */
    final void showRange(long start, long end) {
        if (rangeLabel != null) {
            SimpleDateFormat formatter = new SimpleDateFormat();
            String s = String.format("s=%s - e=%s", formatter.format(new Date(start)), formatter.format(new Date(end)));
            rangeLabel.setText(s);
        }
    }
    /**
     * Bring the field to its starting point position
     * 
     * @param smoothScroll
     */
    private void scrollToNow(boolean smoothScroll) {
        // A duration of 0 jumps at once, while 1200 ms animates. getNowOffset counts whole hours
        // only.
        scroller.startScroll(scrollX, 0, getNowOffset() - scrollX, 0, smoothScroll ? 1200 : 0);
        syncScroll();
    }

    /**
     * Forward channel item swipe touch event
     * 
     * @param listener
     *            the runner {@link ScrollListener}
     * @param ev
     *            the touch event
     */
    @Override
    public boolean onItemTouch(ScrollListener listener, MotionEvent ev) {
        // Returning false when touch is disabled leaves the event to the row itself.
        if (touchDisabled) {
            return false;
        }

        // Only ACTION_DOWN records the row, so the later moves and the tap-up of the same gesture
        // go to it even if the finger crosses other rows.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchListener = new WeakReference<ScrollListener>(listener);
        }
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Called to calculate the current time offset
     */
    private int getNowOffset() {
        // Uses the hour field only and places it on the first day of the window: at 14:50 with 200
        // px per hour the offset is 14 * 200 = 2800.
        nowCalendar.setTimeInMillis(nowMillis);
        return getHourWidth() * nowCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get the currently visible start time
     */
    final long getVisibleStart() {
        if (reversed) {
            return getVisibleEnd() + (int) (((float) dragOffset / ((float) totalWidth)) * (windowEnd - windowStart));
        } else {
            // Maps pixels to time linearly: with totalWidth 33600 and scrollX 16800, the result is
            // windowStart plus half the week, 3.5 days.
            return (long) ((float) scrollX / (float) totalWidth * (windowEnd - windowStart)) + windowStart;
        }
    }

    /**
     * Get the currently visible end time
     */
    final long getVisibleEnd() {
        if (reversed) {
            return (long) (((float) scrollX / (float) totalWidth) * (windowEnd - windowStart)) + windowStart;
        } else {
            // With 200 px per hour, a dragOffset of 1200 px adds 1200/33600 of a week, which is
            // six hours.
            return getVisibleStart() + (int) (((float) dragOffset / ((float) totalWidth)) * (windowEnd - windowStart));
        }
    }

    @Override
    public boolean isScrolling() {
        return dragOffset != 0;
    }

    @Override
    public void scrollTo(int offset) {
        // Also refreshes the time line.
        dragOffset = offset;
        updateTimeLine();
    }

    @Override
    public long getStartTime() {
        return getVisibleEnd();
    }

    @Override
    public long getEndTime() {
        return getVisibleStart();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        if (touchDisabled) {
            return;
        }

        if (listView instanceof HorizontalLinkedEPGAdapterView) {
            // Only clicks on program strips are handled; the program is taken from the strip's
            // adapter at the clicked position.
            Activity activity = activityRef.get();
            HorizontalLinkedEPGAdapterView v = ((HorizontalLinkedEPGAdapterView) listView);
            Media channel = v.getAdapter().channel;
            EPGProgram program = (EPGProgram) v.getAdapter().getItem(position);

            // Dismissing the dialog rebinds all rows.
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).showProgramInfoDialog(channel, program, new ProgramInfoDialogFragment.DismissListener() {

                    @Override
                    public void onDismissed() {
                        channelAdapter.notifyDataSetChanged();
                    }
                }, false, true);
            }

            // The analytics event is sent only when both the channel and the program are known.
            if (channel != null && program != null) {
                AnalyticsManager.getInstance().trackEvent(
                		new ActionEvent("EPG", "Clicking on program", String.format("channel = %s , program = %s", channel.getName(), program.getProgramName())));
            }
        }
    }

    @Override
    public void setScrollPosition(int position) {
        // Sets the offset directly; syncScroll leaves it alone unless a Scroller animation is
        // still running.
        scrollX = position;
        syncScroll();
    }

    @Override
    public void stopScroll() {
        if (scroller.computeScrollOffset()) {
            scroller.forceFinished(true);
        }
    }

    private boolean pendingDayScroll;
    private long selectedTime; // Start of the visible range, used to update the picked day

    @Override
    public void onDayPicked(int delta) {
        // Marks a day-picker scroll, so updateRange does not overwrite the picked day with the
        // days passed during the animation; onDown clears the flag.
        pendingDayScroll = true;

        timeBar.scrollToOffset(scrollX);

        if (delta == 0) {
            scrollToNow(true);
        } else {
            nowCalendar.setTimeInMillis(nowMillis);
            // The target is the current hour on the chosen day: at hour 14 with delta 2 and 200 px
            // per hour, 2800 + 2 * 24 * 200 = 12400 px, reached in 1200 ms. A delta of 0 goes
            // through scrollToNow, which has the same target.
            scroller.startScroll(scrollX, 0, getHourWidth() * nowCalendar.get(Calendar.HOUR_OF_DAY) + delta * 24 * getHourWidth() - scrollX, 0, 1200);
            syncScroll();
        }
    }

    public void setTimeLineVisible(boolean visible) {
        timeLine.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onUpdated() {
        refresh();
    }

    final void updateVisibleRange() {
        observerRef.get();
        updateRange(getVisibleStart(), getVisibleEnd());
    }

    @Override
    public void initialize() {
        reloadChannels();
    }

    @Override
    public View getTimelineView() {
        // Views are kept first in, first out; poll returns null when none has been attached.
        return recycledViews.poll();
    }

    @Override
    public void attachView(View view) {
        recycledViews.offer(view);
    }

    public void toggleFavorite(final String channelId, final ImageView icon) {
        // Cancel a pending request for the same channel
        if (favoriteRequests.get(channelId) != null && favoriteRequests.get(channelId).intValue() != -1) {
            ApiManager.getInstance().cancelRequest(favoriteRequests.get(channelId).intValue());
            favoriteRequests.put(channelId, -1);
        }
        // The new state is applied locally before the request, so the icon can change at once.
        // favoriteRequests then records the request id, and -1 marks a channel with nothing
        // pending.
        final boolean oldState = MediaListManager.getInstance().isFavorite(channelId);
        final boolean favorite = !oldState;
        MediaListManager.getInstance().putFavoriteState(channelId, favorite);
        Media media = MediaListManager.findMediaById(visibleChannels, channelId);
        if (media != null) {
            AnalyticsManager.getInstance().trackEvent(
            		new ActionEvent("EPG", oldState ? "Remove from favorites" : "Added to favorites", String.format("channel = %s", media.getName())));
        }
        
        int requestId = MediaListManager.getInstance().setFavorite(channelId, SeldevelSDK.getApiClient().getMediaTypeId("Linear"), favorite, new ApiManager.TypedCallback<Boolean>() {

            @Override
            public void onSuccess(ApiManager.ResponseWrapper<Boolean> response) {
                favoriteRequests.put(channelId, -1);
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // On a lost connection the local state is kept and the entry keeps its request id;
                // any other error restores the old state and icon.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    getClass().getSimpleName();
                    new StringBuilder("onError: ").append(errorType);
                } else {
                    MediaListManager.getInstance().putFavoriteState(channelId, !favorite);
                    EpgChannelAdapter.setFavoriteIcon(icon, !favorite);
                    favoriteRequests.put(channelId, -1);
                }

            }

        });
        favoriteRequests.put(channelId, requestId);
    }

    private final void updateRange(long start, long end) {
        // The end day is checked before the start day, and each is requested only when it differs
        // from the day last recorded in endDay or startDay, so scrolling within one day sends
        // nothing. When both fall on the same newly reached day, the second call finds the visible
        // rows already LOADING and sends no second request.
        scratchCalendar.setTimeInMillis(end);
        rangeWork.start = EpgManager.dayStartMillis(scratchCalendar);
        rangeWork.end = EpgManager.dayEndMillis(scratchCalendar);

        if (!endDay.equals(rangeWork)) {
            endDay.start = rangeWork.start;
            endDay.end = rangeWork.end;
            requestEpgForRange(rangeWork);
        }

        scratchCalendar.setTimeInMillis(start);
        rangeWork.start = EpgManager.dayStartMillis(scratchCalendar);
        rangeWork.end = EpgManager.dayEndMillis(scratchCalendar);

        if (!startDay.equals(rangeWork)) {
            startDay.start = rangeWork.start;
            startDay.end = rangeWork.end;
            requestEpgForRange(rangeWork);
        }
        selectedTime = start; // set reference time

        if (!pendingDayScroll) {
            updatePickedDay(selectedTime);
        }

    }

    private void updatePickedDay(long millis) {
        if (dateFilter != null) {
            long delta = millis - todayStart.getTimeInMillis();
            // Integer division truncates toward zero: 36 hours after today's midnight gives 1, and
            // 12 hours before it gives 0.
            int numberOfDays = (int) (delta / (24 * 3600 * 1000l));
            dateFilter.setPickedDay(numberOfDays);
        }
    }

    private void requestEpgForRange(TimeRange timeRange) {
        // Only rows that are currently laid out are requested; other rows load through
        // onItemVisible when they appear.
        for (int i = listView.getFirstVisiblePosition(); i < (listView.getFirstVisiblePosition() + listView.getChildCount()); i++) {
            Media media = (Media) channelAdapter.getItem(i);
            ChannelEpgCache cache = channelCaches.get(getChannelId(media));

            // The lookup is by value. A range with no state at all, such as a day outside the
            // seeded week, returns null and is skipped.
            if (cache.getState(timeRange) == LoadState.INIT) {
                cache.setState(timeRange, LoadState.LOADING);
                int request = MediaListManager.getInstance().loadEpg(String.valueOf(getChannelId(media)), timeRange.start, timeRange.end, epgListener);
                // A copy is stored because timeRange is the reused rangeWork, which later calls
                // overwrite.
                cache.requests.put(timeRange.copy(), request);
                // Showing is delayed, so loads that finish within 50 ms never make the bar appear.
                progressHandler.scheduleShow();
            }
        }
    }
    private final Calendar todayStart;
    private Calendar scratchCalendar = new GregorianCalendar();
    private TimeRange endDay = new TimeRange();
    private TimeRange startDay = new TimeRange();
    private TimeRange rangeWork = new TimeRange();
    private TimeRange endDayWork = new TimeRange();
    private TimeRange startDayWork = new TimeRange();
    private ProgressIndicatorHandler progressHandler;

    /**
     * Both day helpers return shared scratch ranges, so a result is overwritten by the next call
     * to the same helper and must be copied before it is kept.
     */
    private TimeRange getVisibleEndDay() {
        rangeCalendar.setTimeInMillis(getVisibleEnd());
        endDayWork.start = EpgManager.dayStartMillis(rangeCalendar);
        endDayWork.end = EpgManager.dayEndMillis(rangeCalendar);
        return endDayWork;
    }

    private TimeRange getVisibleStartDay() {
        rangeCalendar.setTimeInMillis(getVisibleStart());
        startDayWork.start = EpgManager.dayStartMillis(rangeCalendar);
        startDayWork.end = EpgManager.dayEndMillis(rangeCalendar);
        return startDayWork;
    }
    private Calendar rangeCalendar = new GregorianCalendar();

    // Reused range of the last programs response
    private TimeRange requestRange = new TimeRange();

    private SparseArray<ChannelEpgCache> channelCaches;
    /**
     * Receives one channel's day of programs, records the range as READY or EMPTY, stores a copy
     * of the list, then rebuilds the adapter's full list from every stored day.
     */
    private EpgManager.ProgramsListener epgListener = new EpgManager.ProgramsListener() {

        @Override
        public void onPrograms(String channelIdStr, List<EPGProgram> programs, long startTime, long endTime) {
            requestRange.start = startTime;
            requestRange.end = endTime;

            // A non-numeric channel id is ignored, apart from the loading-indicator update.
            if (TextUtils.isDigitsOnly(channelIdStr)) {
                List<EPGProgram> newPrograms = new ArrayList<EPGProgram>();

                Iterator<EPGProgram> iterator = programs.iterator();
                while (iterator.hasNext()) {
                    EPGProgram epgProgram = iterator.next();
                    newPrograms.add(epgProgram);
                    SeldevelSDK.getLogger().info(getClass().getName(), "onPrograms | channelId = " + channelIdStr + " program -" + epgProgram);
                }

                int channelId = Integer.valueOf(channelIdStr);
                ChannelEpgCache cache = channelCaches.get(channelId);

                if (programs.size() == 0) {
                    cache.setState(requestRange, LoadState.EMPTY);
                } else {
                    cache.setState(requestRange, LoadState.READY);
                }

                // requestRange is a reused object. Removal works by equal bounds, and the programs
                // are stored under a copy, so the next response cannot change that key.
                cache.requests.remove(requestRange);
                cache.programs.put(requestRange.copy(), newPrograms);

                // Merge all cached ranges without duplicates
                List<EPGProgram> toWrite = new ArrayList<EPGProgram>();
                Iterator<List<EPGProgram>> iter = cache.programs.values().iterator();
                while (iter.hasNext()) {
                    List<EPGProgram> item = iter.next();
                    Iterator<EPGProgram> iterProgr = item.iterator();
                    while (iterProgr.hasNext()) {
                        EPGProgram prog = iterProgr.next();
                        // Duplicates are found with EPGProgram equality, and the first occurrence
                        // in map iteration order is kept; the scan is quadratic in the number of
                        // programs.
                        if (toWrite.contains(prog)) {
                            SeldevelSDK.getLogger().error(cache.getClass().getName(), "Dropped program - " + prog);
                        } else {
                            toWrite.add(prog);
                        }
                    }
                }

                // HashMap order is arbitrary, so the sort by start time is what puts the row in
                // chronological order.
                Collections.sort(toWrite, new ProgramStartComparator(cache));
                channelData.get(cache.channelId).setPrograms(toWrite);
            }
            updateLoadingIndicator();
        }
    };

    @Override
    public void onItemVisible(int channelIndex) {
        // A row that scrolls into view requests the days that cover the current visible span.
        Media media = (Media) channelAdapter.getItem(channelIndex);
        prefetchPrograms(media);
    }

    @Override
    public void onItemHidden(int channelIndex) {
        // Positions past the end of the adapter are ignored; selectCategory passes one position
        // beyond the last visible row.
        if (channelIndex >= channelAdapter.getCount()) {
            return;
        }

        Media media = (Media) channelAdapter.getItem(channelIndex);
        ChannelEpgCache cache = channelCaches.get(getChannelId(media));
        cache.programs.clear();

        // Every range goes back to INIT, and in-flight requests with a known id are cancelled, so
        // the row reloads from scratch when it is visible again.
        for (TimeRange range : cache.states.keySet()) {
            LoadState state = cache.states.get(range);
            if (state == LoadState.LOADING) {
                int requestId = -1;

                if (cache.requests.containsKey(range)) {
                    requestId = cache.requests.get(range);
                }

                if (requestId != -1) {
                    EpgManager.getInstance().cancelProgramsRequest(requestId);
                }
            }

            cache.setState(range, LoadState.INIT);
        }

        // clear the displayed programs
        getChannelState(getChannelId(media)).setPrograms(new ArrayList<EPGProgram>());

        updateLoadingIndicator();
    }

    private void updateLoadingIndicator() {
        boolean done = true;
        for (int i = listView.getFirstVisiblePosition(); i < (listView.getFirstVisiblePosition() + listView.getChildCount()); i++) {
            Media channel = (Media) channelAdapter.getItem(i);
            int channelId = getChannelId(channel);
            ChannelEpgCache cache = channelCaches.get(channelId);

            // Only the current start and end days are checked, matched by value against the
            // startDay and endDay fields.
            Integer startDayRequest = cache.requests.get(startDay);
            Integer endDayRequest = cache.requests.get(endDay);

            if ((endDayRequest != null && endDayRequest != -1) || (startDayRequest != null && startDayRequest != -1)) {
                done = false;
                break;
            }
        }
        if (done) {
            // Schedule hiding the progress bar
            ProgressIndicatorHandler handler = progressHandler;
            // Both queued messages are removed, so a delayed show cannot reappear after the hide;
            // the hide is sent after 20 ms, and only if the bar is not already gone.
            handler.removeMessages(ProgressIndicatorHandler.MESSAGE_SHOW);
            handler.removeMessages(ProgressIndicatorHandler.MESSAGE_HIDE);
            ProgressBar bar = handler.barRef.get();
            if (bar != null && bar.getVisibility() != View.GONE) {
                Message msg = handler.obtainMessage();
                msg.what = ProgressIndicatorHandler.MESSAGE_HIDE;
                handler.sendMessageDelayed(msg, 20);
            }
        }
    }

    @Override
    public void resume() {
        // Refreshes the current time for the time line and for each program adapter, then rebinds
        // the rows so that they reflect the new time.
        nowMillis = System.currentTimeMillis();
        updateTimeLine();

        for (int i = 0; i < channelData.size(); i++) {
            int key = channelData.keyAt(i);
            EpgProgramAdapter adapter = channelData.get(key);
            if (adapter != null) {
                adapter.currentTime = nowMillis;
            }
        }
        refresh();
    }

    @Override
    public void setActivity(Activity activity) {
        // A null activity leaves activityRef null.
        activityRef = null;

        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Queues delayed show and hide messages for a weakly held progress bar; a message does nothing
     * once the bar has been collected.
     */
    static final class ProgressIndicatorHandler extends Handler {
        WeakReference<ProgressBar> barRef;

        static final int MESSAGE_SHOW = 0;
        static final int MESSAGE_HIDE = 1;

        public ProgressIndicatorHandler(ProgressBar bar) {
            barRef = new WeakReference<ProgressBar>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressBar bar = barRef.get();
            if (bar == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_SHOW:
                    bar.setVisibility(View.VISIBLE);
                    break;

                case MESSAGE_HIDE:
                    bar.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }

        public void scheduleShow() {
            removeMessages(MESSAGE_SHOW);
            removeMessages(MESSAGE_HIDE);
            ProgressBar bar = barRef.get();
            if (bar != null && bar.getVisibility() != View.VISIBLE) {
                Message msg = obtainMessage();
                msg.what = MESSAGE_SHOW;
                sendMessageDelayed(msg, 50);
            }
        }
    }
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.equals(reloadButton)) {
                v.setEnabled(false);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Removing the program adapters makes reloadChannels create new adapters and reset
                // these channels' caches to seven INIT days.
                for (Media media : allChannels) {
                    int id = getChannelId(media);
                    channelData.remove(id);
                }

                channelAdapter.items.clear();
                channelAdapter.notifyDataSetChanged();

                reloadChannels();
                // reloadChannels lists every channel; the chosen filter is applied again, which
                // also requests the rows on screen (they stay visible, so no visibility event
                // would load their fresh caches).
                selectCategory(selectedMenu);
            }
        }
    };

    private void prefetchPrograms(Media media) {
        // An empty cache map means the channels have not been loaded yet, so nothing is requested.
        if (channelCaches.size() > 0) {
            ChannelEpgCache cache = channelCaches.get(getChannelId(media));

            TimeRange endRange = getVisibleEndDay();
            TimeRange startRange = getVisibleStartDay();
            LoadState endState = cache.getState(endRange);
            LoadState startState = cache.getState(startRange);

            if (endState == LoadState.INIT) {
                cache.setState(endRange, LoadState.LOADING);
                int request = MediaListManager.getInstance().loadEpg(String.valueOf(getChannelId(media)), endRange.start, endRange.end, epgListener);
                cache.requests.put(endRange.copy(), request);
                progressHandler.scheduleShow();
            }

            // When the visible span starts and ends on the same day, the single request for the
            // end day covers both.
            if (startState == LoadState.INIT && !startRange.equals(endRange)) {
                cache.setState(startRange, LoadState.LOADING);
                int request = MediaListManager.getInstance().loadEpg(String.valueOf(getChannelId(media)), startRange.start, startRange.end, epgListener);
                cache.requests.put(startRange.copy(), request);
                progressHandler.scheduleShow();
            }
        }
    }

    @Override
    public void selectCategory(int id) {
        // -1 only hides DVR channels from the current list; the filter itself stays chosen.
        if (id != -1) {
            selectedMenu = id;
        }
    	// count is one past the last visible position, and the loop includes it; onItemHidden
    	// ignores a position past the end of the adapter.
    	int count = listView.getFirstVisiblePosition() + listView.getChildCount();
        int start = listView.getFirstVisiblePosition();
        for (int i = start; i <= count; i++) {
            onItemHidden(i);
        }
    	// Menu children are indexed by the category id, and the default case reads the ChannelID
    	// value from the chosen child's filter.
    	List channels = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu).getChildren();

        switch (id) {
            case -1:
                channelAdapter.setItems(filterDvrChannels(channelAdapter.items));
                prefetchVisibleChannels();
                break;

            case 0:
                favoritesOnly = false;
                // Logged-out users do not see DVR channels in the full list.
                if (!MediaListManager.getInstance().isLoggedIn()) {
                    channelAdapter.setItems(filterDvrChannels(visibleChannels));
                } else {
                    channelAdapter.setItems(visibleChannels);
                }
                prefetchVisibleChannels();
                break;

            case 1: // Favorites
                 favoritesOnly = true;
                 // Logged-in users see every favorite; logged-out users see only the favorites
                 // that are not DVR channels.
                 boolean isLogedIn = MediaListManager.getInstance().isLoggedIn();
                 List<Media> favoriteChannels = new ArrayList<Media>();
                 for (int k = 0; k < visibleChannels.size(); k++) {
                     Media media = visibleChannels.get(k);
                     if (MediaListManager.getInstance().isFavorite(media.getId())) {
                         // if you are not logged in do not show DVR channels
                         if (!isLogedIn && !media.isDvrChannel()) {
                        	 favoriteChannels.add(visibleChannels.get(k));
                         } else if (isLogedIn) {// if you are logged in show all your favorites no matter if they are DVR channels or not
                             favoriteChannels.add(visibleChannels.get(k));
                         }
                     }
                 }
                 channelAdapter.setItems(favoriteChannels);
                 prefetchVisibleChannels();
                 break;
            default:
            	try {
            		favoritesOnly = false;
            		// The channel list for other categories comes from the server. Caches are
            		// created for any new channels before the rows are shown, and an error leaves
            		// the current list unchanged.
            		ApiManager.getInstance().getMediaByOrder((String) ((MenuItem) channels.get(id)).getFilteredJSONObjectFromUrl().get("ChannelID"), APIConstants.MediaOrderByEnum.None , new ApiListener<List<Media>>() {
						@Override
						public void onSuccess(ApiManager.ResponseWrapper<List<Media>> result) {
							for (Media media : result.getResponse()) {
								ensureChannelCache(media);
							}
							if (!MediaListManager.getInstance().isLoggedIn()) {
								channelAdapter.setItems(filterDvrChannels(result.getResponse()));
							} else {
								channelAdapter.setItems(result.getResponse());
							}
							prefetchVisibleChannels();
						}

						@Override
						public void onError(ApiManager.ErrorType errorType) {
						}
					});							
				} catch (JSONException e) {
					e.printStackTrace();
				}
                break;
        }
    }

    private static List<Media> filterDvrChannels(List<Media> medias) {
    	 // filter out DVR channels
        List<Media> tmpList = new ArrayList<Media>();
        // Returns a new list in the input's order, and an empty list when ListUtils reports the
        // input empty.
        if(ListUtils.isEmpty(medias)) {
        	return tmpList;
        }
    	for (int z = 0; z < medias.size(); z++) {
        	if (!medias.get(z).isDvrChannel()) {
        		tmpList.add(medias.get(z));
        	}
        }
    	return tmpList;
	}

	private void prefetchVisibleChannels() {
        // Covers the visible rows plus one more, bounded by the adapter size.
        for (int i = listView.getFirstVisiblePosition(); i <= (listView.getFirstVisiblePosition() + listView.getChildCount()) && i < channelAdapter.getCount(); i++) {
            Media media = (Media) channelAdapter.getItem(i);
            prefetchPrograms(media);
        }
    }

    @Override
    public void setDisplayMode(int padding) {
        if (channelAdapter.bottomPadding != padding) {
            channelAdapter.bottomPadding = padding;
        }

        // The rows are rebound only when the last row is on screen.
        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
            channelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        if (channelAdapter != null)
            channelAdapter.notifyDataSetChanged();
    }
}
