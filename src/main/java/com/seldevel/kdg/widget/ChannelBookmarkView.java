/*
 * A channel item whose content the user drags sideways to toggle the channel's favorite state,
 * showing that state through a badge and icon colors. Touch handling moves bookmarkContent within
 * container's width from originX, stops list scrolling through the scroll listener while dragging,
 * and reports drag start and end to one listener shared by all instances. On release or cancel the
 * content slides back and scrolling is re-enabled. The caller must set the public views, originX
 * and the scroll listener before touches or state updates arrive.
 */
package com.seldevel.kdg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.epg.adapters.EpgChannelAdapter2;

public class ChannelBookmarkView extends FrameLayout implements EpgChannelAdapter2.FavoriteStateListener {

    private EpgChannelAdapter2.OnScrollStateListener scrollListener;

    public ImageView iconView;
    public View bookmarkContent;
    private String channelId;
    private boolean favorite;

    /**
     * True from the first qualifying move until animateBack runs.
     */
    private boolean dragging = false;
    private float downX;
    private float downY;
    private float startX;
    public View container;
    public float originX;
    public ImageView favoriteBadge;

    public interface BookmarkListener {
        void onDragStarted(EpgChannelAdapter2.FavoriteStateListener view, String channelId, boolean newState);

        void onDragEnded(EpgChannelAdapter2.FavoriteStateListener view, String channelId, boolean newState);
    }

    /**
     * Static, so one listener receives drag events from every bookmark view; setting it replaces
     * the previous one for all.
     */
    private static BookmarkListener stateChangeListener;

    public ChannelBookmarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChannelBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelBookmarkView(Context context) {
        super(context);
    }

    public void setChannelID(String channelID) {
        this.channelId = channelID;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            // Moves are applied as offsets from where the content sat at touch-down.
            startX = bookmarkContent.getX();
            downY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // A drag starts only after the finger moves more than 5 pixels right of touch-down;
            // once started, moves in either direction keep updating.
            if (dragging || event.getX() - downX > 5) {
                if (!dragging) {
                    dragging = true;
                    scrollListener.onScrollStateChanged(false);
                    if (stateChangeListener != null) {
                        // Reports the state the channel would take, the opposite of the current
                        // favorite flag.
                        stateChangeListener.onDragStarted(this, channelId, !favorite);
                    }
                }
                // Clamps the content between originX and originX plus container width; e.g.
                // originX 0, width 200, startX 0 and a 250 pixel move place it at 200.
                float offset = (int) event.getX() - downX;
                if (startX + offset < originX) {
                    bookmarkContent.setX(originX);
                } else if (startX + offset > originX + container.getWidth()) {
                    bookmarkContent.setX(originX + container.getWidth());
                } else {
                    bookmarkContent.setX(startX + offset);
                }
                invalidate();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:

            if (dragging) {
                animateBack();
            }

            break;
        case MotionEvent.ACTION_UP:
            if (dragging) {
                animateBack();
            } else {
                // A touch that never became a drag counts as a click.
                performClick();
            }
            break;
        }

        // Always consumes the event so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Ends a drag: reports the end with the same target state, slides the content back, re-enables
     * list scrolling and clears the dragging flag.
     */
    private void animateBack() {
        if (stateChangeListener != null) {
            stateChangeListener.onDragEnded(ChannelBookmarkView.this, channelId, !favorite);
        }

        Animation transAn = new TranslateAnimation(0, -bookmarkContent.getX(), bookmarkContent.getY(), bookmarkContent.getY());
        transAn.setDuration(500);

        bookmarkContent.startAnimation(transAn);
        transAn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bookmarkContent.clearAnimation();
                // Pins the content at originX once the slide finishes.
                bookmarkContent.setX(originX);
            }
        });
        scrollListener.onScrollStateChanged(true);
        dragging = false;
    }

    @Override
    public void setFavoriteState(boolean isFavorite) {
        favorite = isFavorite;
        if (isFavorite) {
            favoriteBadge.setVisibility(VISIBLE);
            iconView.clearColorFilter();
            iconView.setBackgroundColor(getResources().getColor(R.color.brand_color));

        } else {
            favoriteBadge.setVisibility(INVISIBLE);
            iconView.setColorFilter(getResources().getColor(R.color.brand_icons_color));
            iconView.setBackgroundColor(getResources().getColor(R.color.login_text_color));

        }
    }

    public void setScrollStateChangeListener(EpgChannelAdapter2.OnScrollStateListener listener) {
        this.scrollListener = listener;
    }

    public static void setStateChangeListener(BookmarkListener listener) {
        ChannelBookmarkView.stateChangeListener = listener;
    }
}
