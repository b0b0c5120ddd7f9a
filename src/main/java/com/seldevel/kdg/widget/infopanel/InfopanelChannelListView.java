/*
 * Vertical channel list that, once a scroll settles, snaps so the first visible row is either
 * shown whole or scrolled away. The wrapping scroll listener records scroll state and direction,
 * and on each change to idle it posts a delayed message. The handler then runs the AutoScroller,
 * which rechecks the state and smooth-scrolls. Snapping only happens after setOnScrollListener has
 * been given a non-null listener, since only that installs the wrapper. Gestures that move right
 * of the channel column stop reaching ListView's own touch handling.
 */
package com.seldevel.kdg.widget.infopanel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.kabeldeutschland.tvapp.R;

import java.lang.ref.WeakReference;

public class InfopanelChannelListView extends ListView {

    private static final int SCROLL_DURATION = 500;

    private static final int MSG = 0;

    private final int minOffset = 0;
    private final int scrollThreshold = 10;
    private long lastOffset = 0; // Scroll offset of the first visible child
    /**
     * True when the estimated offset shrinks, that is, the list moves back toward its start; it
     * picks the snap direction.
     */
    private boolean scrollingUp;

    private int previousScrollState = 0;
    private int currentScrollState = 0;

    private ChannelHandler handler;
    private OnScrollListener scrollListener;
    private AutoScroller calider;

    private int channelColumnWidth;
    /**
     * Set for the rest of a gesture once an intercepted event lies right of the channel column;
     * cleared on ACTION_DOWN.
     */
    private boolean touchConsumed = false;

    public int getCurrentScrollState() {
	return currentScrollState;
    }

    public InfopanelChannelListView(Context context) {
	super(context);
	init();
    }

    public InfopanelChannelListView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public InfopanelChannelListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	handler = new ChannelHandler(this);
	channelColumnWidth = getContext().getResources()
		.getDimensionPixelSize(R.dimen.player_infopanel_channel_column_width);
	// Friction above the platform default, so flings slow down sooner.
	setFriction(0.8f);
	calider = new AutoScroller();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
	scrollListener = listener;
	if (listener != null) {
	    super.setOnScrollListener(new OnScrollListener() {

		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
		    calider.listView = view;
		    previousScrollState = currentScrollState;
		    currentScrollState = scrollState;
		    // Any pending snap is dropped on every state change, so only a scroll that stays idle
		    // for scrollThreshold milliseconds triggers one.
		    if (handler.hasMessages(MSG)) {
			handler.removeMessages(MSG);
		    }
		    if (currentScrollState == SCROLL_STATE_IDLE) {
			handler.sendEmptyMessageDelayed(MSG, scrollThreshold);
		    }
		    if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		    }
		}

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		    if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		    }

		    View top = view.getChildAt(0);
		    if (top == null)
			return;
		    // Estimated pixels scrolled from the top, assuming all rows share one height: position
		    // 3, row height 100 and bottom 40 give 260. When the offset is unchanged, the method
		    // returns without updating lastOffset.
		    long offset = ((view.getFirstVisiblePosition() * top.getHeight()) - top.getBottom());
		    if (offset < lastOffset) {
			scrollingUp = true;
		    } else if (offset > lastOffset) {
			scrollingUp = false;
		    } else {
			return;
		    }
		    lastOffset = offset;
		}
	    });
	}
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    touchConsumed = false;
	}
	if (ev.getX() > channelColumnWidth) {
	    touchConsumed = true;
	}
	// While touchConsumed is set the list does not intercept, and onTouchEvent swallows events
	// without passing them to ListView.
	return touchConsumed ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	return touchConsumed ? true : super.onTouchEvent(event);
    }

    static final class ChannelHandler extends Handler {

	/**
	 * A weak reference keeps a pending delayed message from holding a detached view in memory.
	 */
	private final WeakReference<InfopanelChannelListView> viewRef;

	ChannelHandler(InfopanelChannelListView view) {
	    this.viewRef = new WeakReference<InfopanelChannelListView>(view);
	}

	@Override
	public final void handleMessage(Message message) {
	    InfopanelChannelListView view = viewRef.get();
	    if (view != null) {
		switch (message.what) {
		case MSG:
		    view.calider.run();
		    break;
		default:
		    break;
		}
	    }
	}
    }

    final class AutoScroller implements Runnable {
	AbsListView listView;

	@Override
	public final void run() {
	    // The state is checked again because scrolling may have restarted before the message ran.
	    if (currentScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
		View view = listView.getChildAt(0);
		if (view == null)
		    return;
		int gap = view.getBottom() - scrollThreshold;
		// Snaps only when the first row's bottom is more than 20 pixels below the top. With row
		// height 100 and bottom 60, scrolling up scrolls by -40 so the row shows whole; otherwise
		// it scrolls by 60 to push the row off.
		if (gap > scrollThreshold) {
		    if (scrollingUp) {
			listView.smoothScrollBy(view.getBottom() - view.getHeight(), SCROLL_DURATION);
		    } else {
			listView.smoothScrollBy(view.getBottom(), SCROLL_DURATION);
		    }
		}
	    }
	    previousScrollState = currentScrollState;
	}
    }
}
