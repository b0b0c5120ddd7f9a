/*
 * Drives the program banner: a vertical list of channels, each row a horizontally swipeable
 * program strip filled by ProgramInfoAdapter. Channels come from MediaListManager sorted by
 * favorite; programs are requested as rows come into view, and pending requests are cancelled as
 * rows leave the screen. Row swipe states and the arrow-button scroll animations both feed one
 * pause switch, which keeps the adapter paused while any row is scrolling or an arrow animation
 * runs. The arrows step the list by one row, and tapping a row tracks an analytics event and asks
 * the listener to play that channel.
 */
package com.seldevel.kdg.player.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.player.info.ProgramInfoAdapter;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.widget.infopanel.AbsSwipeHorizontalListView;
import com.seldevel.kdg.widget.infopanel.InfopanelChannelListView;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.utils.VisibleItemTracker;

import java.util.HashMap;

/**
 * Manager class for handling the program banner on the video player.
 */
public final class ProgramInfoController {
    /**
     * A listener for program info updates from the user.
     */
    public interface ProgramInfoListener {
        /**
         * Called when a media should be played.
         *
         * @param media
         *            The media to play.
         */
        void onMediaPlay(Media media);

        /**
         * Called when a media was selected.
         *
         * @param media
         *            The selected media.
         */
        void onMediaSelected(Media media);
    }

    /**
     * The container view for this banner.
     */
    public View containerView;

    /**
     * The list of programs.
     */
    public InfopanelChannelListView listView;

    private boolean ignoreScroll = false;

    /**
     * The list adapter.
     */
    public ProgramInfoAdapter adapter;
    /**
     * Maps a row list view's id to true while that row is not idle; rows with the same id share
     * one entry.
     */
    HashMap<Integer, Boolean> swipeStates;
    /**
     * The listener for this view events.
     */
    public ProgramInfoListener listener;
    /**
     * Either arrow may be absent from the layout; click handling is attached only to the arrows
     * that are found.
     */
    View topArrow;
    View bottomArrow;
    /**
     * True between the start and end of an arrow scroll animation; while it is set, the adapter
     * stays paused.
     */
    boolean animating = false;
    /**
     * Both animations share animationListener, which sets and clears animating.
     */
    final Animation scrollUpAnimation, scrollDownAnimation;


    /**
     * The root view must contain program_info_container and programInfoListView, since both are
     * used without null checks.
     */
    public ProgramInfoController(final View rootView) {
        // Assumption: view is not null...
        this.containerView = rootView.findViewById(R.id.program_info_container);
        this.swipeStates = new HashMap<Integer, Boolean>();
        this.topArrow = rootView.findViewById(R.id.imageView_top);
        this.bottomArrow = rootView.findViewById(R.id.imageView_bottom);

        if (this.topArrow != null) {
            this.topArrow.setOnClickListener(arrowClickListener);
        }

        if (this.bottomArrow != null) {
            this.bottomArrow.setOnClickListener(arrowClickListener);
        }

        // Set up the adapter.
        this.adapter = new ProgramInfoAdapter();
        // Channels are loaded into the adapter before it is attached to the list.
        loadPrograms();

        listView = (InfopanelChannelListView) rootView.findViewById(R.id.programInfoListView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new VisibleItemTracker(new VisibleItemTracker.ItemVisibilityListener() {
            @Override
            public void onItemVisible(int position) {
                // Each row that comes into view asks the adapter to request programs for its
                // channel.
                adapter.requestPrograms(adapter.getMedia(position));
            }

            @Override
            public void onItemHidden(int position) {
                final Media media = adapter.getMedia(position);
                if (media != null) {
                    // Pending requests are keyed by the channel's external id; the key is removed
                    // as its request is cancelled, so the map holds only requests still pending.
                    final String key = MediaListManager.getInstance().getExternalIdFor(media);
                    // Cancel the pending program request of the hidden item
                    if (adapter.requestIds.containsKey(key)) {
                        final Integer requestId = adapter.requestIds.remove(key);
                        EpgManager.getInstance().cancelProgramsRequest(requestId.intValue());
                    }
                }
            }
        }));
        adapter.scrollListener = new AbsSwipeHorizontalListView.OnScrollListener() {
            @Override
            public void onScroll(AbsSwipeHorizontalListView listView, int position, int x, int y) {
            }

            @Override
            public void onScrollStateChanged(AbsSwipeHorizontalListView listView, int scrollState) {
                // Pause updates while scrolling
                swipeStates.put(listView.getId(), scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                // Example: with row A swiping and row B idle, the adapter stays paused; once A
                // reports idle and no arrow animation runs, updates resume.
                if (animating) {
                    adapter.setPaused(true);
                } else {
                    for (Integer id : swipeStates.keySet()) {
                        if (swipeStates.get(id)) {
                            adapter.setPaused(true);
                            return;
                        }
                    }
                    adapter.setPaused(false);
                }
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                // Clicks at positions beyond the adapter's items are ignored. listener is called
                // without a null check, so it must be set before rows can be tapped.
                if (position < adapter.getCount()) {
                    final Media media = adapter.getMedia(position);
                    if (media != null) {
                        final String name = media.getName();

                        AnalyticsManager.getInstance().trackEvent(new ActionEvent("Player",
                                "Play from S&S banner", String.format("channel = %s", name)));

                        listener.onMediaPlay(media);
                    }
                }
            }
        });

        // containerView must be non-null here, since its context is used to load the arrow
        // animations.
        scrollUpAnimation = AnimationUtils.loadAnimation(containerView.getContext(), R.anim.infopanel_list_up_animation);
        scrollUpAnimation.setAnimationListener(animationListener);
        scrollDownAnimation = AnimationUtils.loadAnimation(containerView.getContext(), R.anim.infopanel_list_down_animation);
        scrollDownAnimation.setAnimationListener(animationListener);
    }

    /**
     * Loads the programs list.
     */
    public void loadPrograms() {
        // Replaces the adapter's channels with the favorites-first list each time it is called.
        adapter.setChannels(MediaListManager.getInstance().getMediaSortedByFavorite());
    }

    /**
     * Makes sure list is visible.
     */
    public void showList() {
        if (listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects a certain media in the visible list.
     *
     * @param media
     *            The media to select.
     */
    public void selectMedia(final Media media) {
        // The index comes from the adapter, so the media is looked up in the adapter's current
        // channel list.
        listView.setSelection(adapter.indexOfMedia(media));
    }

    /**
     * Computes the row that should become first. A first row scrolled more than 20 px above the
     * top counts as mostly gone: with first visible position 5 at top -30, the up arrow gives 5
     * and the down arrow gives 7; at top -10 they give 4 and 6. Targets outside the adapter range
     * are ignored.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            View firstView = listView.getChildAt(0);
            if (firstView == null) {
                return;
            }
            int nextPosition = 0;
            boolean scrollUp = false;
            if (view.equals(topArrow)) {
                int position = listView.getFirstVisiblePosition();
                nextPosition = position - (firstView.getTop() < -20 ? 0 : 1);
            }
            else if (view.equals(bottomArrow)) {
                // Moving to later rows slides the content upward, so the bottom arrow uses the up
                // animation.
                scrollUp = true;
                int position = listView.getFirstVisiblePosition();
                nextPosition = position + (firstView.getTop() < -20 ? 2 : 1);
            }

            if (nextPosition >= 0 && nextPosition < adapter.getCount()) {
                listView.setSelectionFromTop(nextPosition, 0);
                listView.startAnimation(scrollUp ? scrollUpAnimation : scrollDownAnimation);
            }
        }
    };

    /**
     * The start callback sets animating and pauses the adapter; the end callback clears it and
     * resumes updates unless some row in swipeStates is still scrolling.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override

        public void onAnimationStart(Animation animation) {
            animating = true;
            if (animating) {
                adapter.setPaused(true);
            } else {
                for (Integer id : swipeStates.keySet()) {
                    if (swipeStates.get(id)) {
                        adapter.setPaused(true);
                        return;
                    }
                }
                adapter.setPaused(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            if (animating) {
                adapter.setPaused(true);
            } else {
                for (Integer id : swipeStates.keySet()) {
                    if (swipeStates.get(id)) {
                        adapter.setPaused(true);
                        return;
                    }
                }
                adapter.setPaused(false);
            }
        }

    };

    /**
     * Tracks a custom event for flipping program in the player (so-called 'Zapping').
     */
    public static void trackZapping(final String channel) {
        // Sends one Player/Zapping action event with the channel name in its label.
        AnalyticsManager.getInstance().trackEvent(
                new ActionEvent("Player", "Zapping", String.format("channel = %s", channel)));
    }

}
