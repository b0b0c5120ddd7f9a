/*
 * Horizontal swipe list that fades its items by position while scrolling and forwards scroll
 * events to a caller's listener. init installs its own listener on the superclass once.
 * setOnScrollListener only stores the caller's listener, so the fading listener is never replaced.
 */
package com.seldevel.kdg.widget.infopanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class InfopanelProgramsListView extends SwipeHorizontalListView {

	private OnScrollListener scrollListener;

	public InfopanelProgramsListView(Context context) {
		super(context);
		init();
	}

	public InfopanelProgramsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InfopanelProgramsListView(Context context, AttributeSet attrs,
									 int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(
					AbsSwipeHorizontalListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsSwipeHorizontalListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					// Alpha is the smaller of the right edge and the width divided by the larger.
					// With width 200, a right edge of 100 gives 0.5, 200 gives 1 and 400 gives
					// 0.5. Children whose right edge is at or left of zero keep their last alpha.
					if (child != null && child.getRight() > 0) {
						if (child.getRight() > child.getWidth()) {
							child.setAlpha((float)child.getWidth() / child.getRight());
						} else {
							child.setAlpha((float)child.getRight()/child.getWidth() );
						}

					}

				}
			}
		});
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

}
