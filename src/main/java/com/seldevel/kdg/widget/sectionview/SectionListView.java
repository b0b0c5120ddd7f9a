/*
 * Vertical RecyclerView for sectioned data that builds its own SectionAdapter from a
 * SectionAdapterDelegate. It reports taps on item rows, but not on headers, through
 * SectionClickListener. The generic adapter and touch-listener setters throw, so both have to go
 * through setAdapter(SectionAdapterDelegate) and setListener.
 */
package com.seldevel.kdg.widget.sectionview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.seldevel.kdg.widget.sectionview.holder.BaseSectionViewHolder;

public class SectionListView extends RecyclerView {
    public SectionAdapter adapter;
    private SectionClickListener listener;

    public SectionListView(final Context context) {
        super(context);
        initLayoutManager();
    }

    public SectionListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initLayoutManager();
    }

    public SectionListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initLayoutManager();
    }

    private void initLayoutManager() {
        // Every constructor installs this manager, so rows are laid out top to bottom.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void setAdapter(final SectionAdapterDelegate adapterDelegate) {
        this.adapter = new SectionAdapter(adapterDelegate);
        // Calls super directly because the overload taking a RecyclerView.Adapter throws.
        super.setAdapter(adapter);
    }

    @Override
    public void setAdapter(final RecyclerView.Adapter adapter) {
        throw new UnsupportedOperationException("This method not supported.");
    }

    @Override
    public void addOnItemTouchListener(final OnItemTouchListener listener) {
        throw new UnsupportedOperationException("This method not supported.");
    }

    public void setListener(final SectionClickListener listener) {
        this.listener = listener;

        // Registers through super, which bypasses the override that throws.
        super.addOnItemTouchListener(new SectionTouchListener(this.getContext(), listener));
    }

    /**
     * Listener delegate.
     */
    public interface SectionClickListener {
        void onSectionItemClick(final SectionPosition sectionPosition);
    }

    /**
     * Click listener.
     */
    static final class SectionTouchListener implements RecyclerView.OnItemTouchListener {
        private SectionClickListener listener;
        private GestureDetector gestureDetector;

        public SectionTouchListener(final Context context, final SectionClickListener listener) {
            this.listener = listener;
            // Because onSingleTapUp returns true, the detector's onTouchEvent returns true on the
            // up event that ends a tap.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(final MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
            final View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

            // Because && stops early, the detector only sees events on a child while a listener is
            // set.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
                BaseSectionViewHolder holder = (BaseSectionViewHolder) recyclerView.getChildViewHolder(childView);
                SectionPosition position = holder.getSection();
                // Holders without a section, and header rows, produce no callback.
                if (position != null && !position.isHeader())
                    listener.onSectionItemClick(position);
            }
            // Never intercepts, so scrolling and the children's own clicks keep working after a
            // tap is reported.
            return false;
        }

        @Override
        public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
            /* Empty. */
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(final boolean b) {
            /* Empty. */
        }
    }
}
