/*
 * Shows the home grid of channels and keeps it in sync with the channel list, EPG cache,
 * recordings and player state. On first creation the adapter is deferred until the RecyclerView
 * has a nonzero size, so the thumb width can be derived; reloadMedia then fills it from
 * MediaListManager. Because the instance is retained, a later view recreation reuses the existing
 * adapter directly. The fragment listens to MediaListManager between onResume and onPause and to
 * the recordings tree until onDestroy. setPlayerOffset reserves room under the last row while
 * playback is available.
 */
package com.seldevel.kdg.fragments.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.sectionview.ImageTouchListener;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.List;
import java.util.Map;

/**
 * Home page fragment
 */

public class HomeFragment extends AbstractKalturaFragment implements MediaListManager.ChangeListener, KdspRecordingManager.OnRecordingsTreeUpdatedListener {

    RecyclerView recyclerView;
    HomeAdapter adapter;

    private LinearLayout errorContainer;
    private View reloadButton;
    private GridSpacingDecoration spacingDecoration;
    private GridLayoutManager layoutManager;

    /**
     * Set in onAttach only when the activity implements ProgramActionListener; otherwise it stays
     * null and image clicks do not start playback.
     */
    ProgramActionListener playerActivity;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and its program cache across configuration
        // changes, which is why onCreateView checks for an existing adapter.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_home);
        int verticalSpacing = (int) getResources().getDimension(R.dimen.home_recycler_view_item_vertical_spacing);
        int horizontalSpacing = (int) getResources().getDimension(R.dimen.home_recycler_view_item_horizontal_spacing);
        final int columns = getResources().getInteger(R.integer.home_span_count);
        // Total horizontal padding across a row, since each column has spacing on both sides: 3
        // columns with 8px spacing take 48px.
        final int spaceTakenHorizontal = horizontalSpacing * columns * 2;

        layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        spacingDecoration = new GridSpacingDecoration(horizontalSpacing, verticalSpacing, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);

        recyclerView.addOnItemTouchListener(new ImageTouchListener(getActivity(), new ImageTouchListener.ImageTouchCallback() {
            @Override
            public void onImageClick(int position) {
                Media media = (Media) adapter.getMedia(position);
                // program may be null until the EPG lookup for this channel finishes; the
                // analytics label then uses an empty program name.
                final EPGProgram program = adapter.getProgram(media);

                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Home Page",
                        "Clicking on program",
                        String.format("channel = %s , program = %s", media.getName(),
                                program == null ? "" : program.getProgramName())
                ));

                if (playerActivity != null) {
                    playerActivity.playProgram(media, program, new ActionEvent("Home Page",
                            "Action start play", media.getName()));
                }
            }

            @Override
            public void onItemClick(int position) {

                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    final Media media = (Media) adapter.getMedia(position);
                    // Program info is shown only once a program is cached for the channel.
                    EPGProgram program = adapter.getProgram(media);

                    if (program != null)
                        ((MainActivity) getActivity()).showProgramInfo(media, program);
                }
            }
        }));
        if (adapter == null) {
            // The adapter is created once the list has a size, so the thumb width can be computed
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int width = right - left;
                    int height = bottom - top;

                    // Layout can report a zero size before the view is measured; the listener
                    // stays registered and waits for a real size.
                    if (width <= 0 || height <= 0) {
                        return;
                    }

                    // Example: width 1080, 3 columns and 8px spacing give (1080 - 48) / 3 = 344px
                    // per thumb.
                    final int pureWidth = width - spaceTakenHorizontal;
                    final int fullSlotWidth = pureWidth / columns;
                    final Size thumbSize = new Size(fullSlotWidth, (int) getResources().getDimension(R.dimen.home_item_thumb_height));

                    // Guards against a second pass creating another adapter; the listener then
                    // removes itself so this computation runs once.
                    if (adapter == null) {
                        adapter = new HomeAdapter(thumbSize);
                        reloadMedia();

                    }
                    recyclerView.removeOnLayoutChangeListener(this);
                    recyclerView.setAdapter(adapter);
                }
            });
        } else {
            recyclerView.setAdapter(adapter);
        }


        errorContainer = (LinearLayout) v.findViewById(R.id.home_error_container);
        reloadButton = v.findViewById(R.id.home_error_reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshMenuChannels();
                }
            }
        });

        // Recording changes call onUpdated, which rebinds every row.
        KdspRecordingManager.getInstance().addOnRecordingsTreeUpdatedListener(this);

        return v;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (recyclerView == null || adapter == null) {
            return;
        }
        // When the current activity is flagged, programs of visible rows are kept and only
        // off-screen ones are dropped; otherwise the whole cache is cleared. Dropped entries are
        // requested again when their rows are next attached, because the attach check finds no
        // program.
        if (KdgApplication.isCurrentActivityFlagged()) {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            Map<String, EPGProgram> programs = adapter.programs;

            // Drop the programs of items that are off screen
            for (int i = 0; i < adapter.getItemCount(); i++) {
                final Media media = (Media) adapter.getMedia(i);

                // findFirstVisibleItemPosition and findLastVisibleItemPosition return -1 when
                // nothing is visible, so every row falls outside the range and is dropped.
                if (media != null && (i < firstVisibleItem || i > lastVisibleItem)) {
                    programs.remove(media.getId());
                }
            }
        } else {
            adapter.programs.clear();
        }
    }

    /**
     * Replaces the adapter contents with the favorite-sorted channel list and clears the program
     * cache and pending request map, so programs are looked up again when rows are next attached.
     * A null or empty list shows the error container instead of the grid. Callers check that the
     * adapter exists before calling.
     */
    final void reloadMedia() {
        List<Media> medias = MediaListManager.getInstance().getMediaSortedByFavorite();
        HomeAdapter adapter = this.adapter;
        adapter.mediaList.clear();
        adapter.programs.clear();
        adapter.pendingEpgRequests.clear();
        if (medias != null) {
            adapter.mediaList.addAll(medias);
        }
        adapter.notifyDataSetChanged();


        errorContainer.setVisibility(ListUtils.isEmpty(medias) ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(ListUtils.isEmpty(medias) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // refreshAdapterLater posts a rebind, which does nothing before the adapter exists.
        refreshAdapterLater();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playerActivity != null) {
            // Reserves the mini player's height below the last row while playback is available;
            // otherwise it removes the gap.
            setPlayerOffset(playerActivity.isPlaybackAvailable() ? getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height) : 0);
        }
        AnalyticsManager.getInstance().trackScreen(new ScreenName("Home Page"));
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaListManager.getInstance().addObserver(this);
        // The reload is posted rather than run directly, and it is skipped until the layout
        // listener has created the adapter, which itself calls reloadMedia.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    reloadMedia();
            }
        }, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaListManager.getInstance().removeListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProgramActionListener) {
            this.playerActivity = ((ProgramActionListener) activity);
        }
    }

    @Override
    public final void onNavigatorReady(SearchBarView navigator) {
        navigator.setClearVisible(false);
        navigator.setSection(NavigationSection.HOME, getString(R.string.home_home_tab));
        navigator.setSearchEnabled(true);
        navigator.setBackVisible(InsideNetworkManager.shouldShowInsideNetwork());
    }

    public final void refreshAdapterLater() {
        // Notifies the adapter shortly after, outside of the current pass
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 5);
    }

    public final void setPlayerOffset(int offset) {
        // Skips work when the offset is unchanged. Otherwise only the last row is rebound, since
        // getItemOffsets gives the extra gap only to positions from getLastRowStart on. Example:
        // 10 items in 3 columns refresh position 9, a count of 1.
        if (spacingDecoration != null && spacingDecoration.getBottomExtra() != offset) {
            spacingDecoration.setBottomExtra(offset);
            if (adapter != null) {
                // Refresh the last row so its bottom offset is applied
                final int first = spacingDecoration.getLastRowStart(adapter.getItemCount());
                adapter.notifyItemRangeChanged(first, adapter.getItemCount() - first);
            }
        }
    }

    @Override
    public void onUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDataChanged() {
        // Data changes reload the list only while the fragment is added and its adapter exists; a
        // reset just rebinds the existing rows.
        if (isAdded() && adapter != null) {
            reloadMedia();
        }
    }

    @Override
    public final void onDataReset() {
        if (isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView.
        KdspRecordingManager.getInstance().removeOnRecordingsTreeUpdatedListener(this);
    }
}
