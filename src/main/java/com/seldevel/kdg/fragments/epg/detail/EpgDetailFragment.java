/*
 * Shows one channel's programme list for a chosen day, under a header used to pick the day and
 * toggle the channel as a favourite. The channel comes from the arguments written by newInstance;
 * onCreate resolves its EPG id and builds the adapter, onCreateView wires the list and header, and
 * onStart calls loadPrograms, whose listener fills the adapter when results arrive. dayOffset and
 * pickerDay carry the chosen day between the picker, the label and each load. clickBlocked
 * debounces list taps and the play button together, and pendingRequestId tracks the favourite
 * request in flight. Between onCreate and onDestroy the fragment listens for recording-tree
 * updates and redraws its rows on each one.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.picker.PickerViewDialog;
import com.seldevel.kdg.fragments.epg.AbstractEPGFragment;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.ItemClickListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EpgDetailFragment extends AbstractEPGFragment
        implements KdspRecordingManager.OnRecordingsTreeUpdatedListener {

    private EpgHeaderHolder headerHolder;
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    public EpgDetailAdapter adapter;
    public EpgItemDecoration itemDecoration;
    /**
     * Set only from the arguments in onCreate; onCreateView and the header listeners dereference
     * it, so the fragment must be built with newInstance.
     */
    Media channel;

    /**
     * EPG key of the channel, passed to every loadEpg request.
     */
    private String channelEpgId;
    MainActivity mainActivity;

    /**
     * Debounce window: a second tap on a row or on the play button within 700 ms is dropped.
     */
    private final int CLICK_DELAY_MS = 700;
    // ignores further clicks until CLICK_DELAY_MS has passed
    boolean clickBlocked;

    /**
     * Days after today being shown, 0 to 7 as offered by DayPickerSource; 0 makes the list start
     * at the current time.
     */
    int dayOffset = 0;
    /**
     * Picker row last confirmed, used as the picker's initial row when it opens again; equals
     * dayOffset after each confirmation.
     */
    int pickerDay;

    /**
     * Id of the favourite request in flight, or -1 when there is none.
     */
    int pendingRequestId = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param channel Channel item.
     * @return A new instance of fragment EpgDetailFragment.
     */
    public static EpgDetailFragment newInstance(Media channel) {
        EpgDetailFragment fragment = new EpgDetailFragment();
        Bundle args = new Bundle();
        // The key "channel" must match the one read back in onCreate.
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    public EpgDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, otherwise the cast throws ClassCastException; dialogs,
        // playback and login all go through this reference.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            channel = arguments.getParcelable("channel");
            channelEpgId = EpgManager.getInstance().getMediaExternalId(channel);
        }
        adapter = new EpgDetailAdapter();
        // Paired with the removal in onDestroy, so the manager stops calling this fragment once it
        // is destroyed.
        KdspRecordingManager.getInstance().addOnRecordingsTreeUpdatedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KdspRecordingManager.getInstance().removeOnRecordingsTreeUpdatedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the flag set in onNavigatorReady.
        ActionBarHelper.getOptions().detailMode = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epg_detail, container, false);

        // getDimension returns a float, which is truncated to whole pixels here.
        itemDecoration = new EpgItemDecoration((int) getResources().getDimension(R.dimen.epg_detail_item_margin));

        // When playback is available, the last row gets extra bottom space equal to the player
        // height.
        if (mainActivity.isPlaybackAvailable()) {
            itemDecoration.setExtraBottom(getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height));
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnItemTouchListener(
                new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Taps made while blocked are dropped; a runnable posted on the list
                        // clears the flag 700 ms later.
                        if (!clickBlocked) {
                            clickBlocked = true;
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    clickBlocked = false;
                                }
                            }, CLICK_DELAY_MS);
                            Activity activity = getActivity();
                            // getActivity can return null when a touch is delivered after detach.
                            // getProgram returns null for a position outside the list.
                            EPGProgram program = adapter.getProgram(position);
                            if (activity != null && activity instanceof MainActivity && program != null) {
                                AnalyticsManager.getInstance().trackEvent(new ActionEvent("EPG", "Clicking on program",
                                        String.format("channel = %s , program = %s", channel.getName(), program.getProgramName())));
                                ((MainActivity) activity).showProgramInfo(channel, program);
                            }
                        }
                    }
                })
        );

        headerHolder = new EpgHeaderHolder(view.findViewById(R.id.header));
        // Placeholder text only: updateDayLabel at the end of onCreateView replaces it with the
        // day label.
        headerHolder.titleView.setText(R.string.epg_channels_day);

        headerHolder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while MainActivity reports a pending dialog.
                if (!mainActivity.dialogPending) {
                    mainActivity.blockDialogsBriefly();
                    final PickerViewDialog dialog = new PickerViewDialog();
                    dialog.dataSource = new DayPickerSource(getActivity());
                    dialog.useCancelButton();
                    dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Column 0 is the picker's only column, and its row index is the day
                            // offset, so row 3 labels and loads the day three days from now. The
                            // field must be set before loadPrograms, which reads it.
                            dayOffset = dialog.getValue(0);
                            updateDayLabel(dayOffset);
                            loadPrograms(dayOffset);
                            pickerDay = dialog.getValue(0);
                        }
                    });

                    // Reopening the picker starts on the last confirmed day, or on row 0 (today)
                    // before any choice.
                    ArrayList<Integer> initialValues = new ArrayList<>();
                    initialValues.add(pickerDay);
                    dialog.setInitialValues(initialValues);
                    dialog.show(getActivity().getFragmentManager(), null);
                }
            }
        });

        headerHolder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isConnected is false, the else branch first asks for a login through
                // showLoginThen.
                if (InsideNetworkManager.isConnected()) {
                    // Only one favourite request is tracked, so an unfinished earlier one is
                    // cancelled before the new one is sent.
                    if (pendingRequestId != -1) {
                        ApiManager.getInstance().cancelRequest(pendingRequestId);
                        pendingRequestId = -1;
                    }
                    // Optimistic toggle: for a channel that is not yet a favourite, the grey tint
                    // is cleared, the local state becomes true and a request with true is sent; a
                    // failed request restores false.
                    final boolean wasFavorite = MediaListManager.getInstance().isFavorite(channel.getId());
                    updateFavoriteIcon(!wasFavorite);
                    MediaListManager.getInstance().putFavoriteState(channel.getId(), !wasFavorite);
                    AnalyticsManager.getInstance().trackEvent(new ActionEvent("EPG",
                            wasFavorite ? "Remove from favorites" : "Added to favorites from channel page",
                            String.format("channel = %s", channel.getName())));
                    pendingRequestId = MediaListManager.getInstance().setFavorite(channel.getId(),
                            SeldevelSDK.getApiClient().getMediaTypeId("Linear"), !wasFavorite,
                            new ApiManager.TypedCallback<Boolean>() {
                                @Override
                                public void onSuccess(ApiManager.ResponseWrapper<Boolean> responseWrapper) {
                                    pendingRequestId = -1;
                                }

                                @Override
                                public void onError(ApiManager.ErrorType errorType) {
                                    // On any error except a missing connection, the icon and the
                                    // local state return to wasFavorite; with no connection they
                                    // keep the new value and pendingRequestId stays set until the
                                    // next toggle cancels it.
                                    if (errorType != ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                                        updateFavoriteIcon(wasFavorite);
                                        MediaListManager.getInstance().putFavoriteState(channel.getId(), wasFavorite);
                                        pendingRequestId = -1;
                                    } else {
                                        getClass().getSimpleName();
                                        new StringBuilder("onError: ").append(errorType);
                                    }
                                }
                            });
                } else {
                    if (!mainActivity.dialogPending) {
                        mainActivity.blockDialogsBriefly();
                        // After a successful login the same toggle runs as in the connected
                        // branch, reading the favourite state only at that point; cancelling the
                        // login changes nothing.
                        mainActivity.showLoginThen(new MainActivity.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                if (pendingRequestId != -1) {
                                    ApiManager.getInstance().cancelRequest(pendingRequestId);
                                    pendingRequestId = -1;
                                }
                                final boolean wasFavorite = MediaListManager.getInstance().isFavorite(channel.getId());
                                updateFavoriteIcon(!wasFavorite);
                                MediaListManager.getInstance().putFavoriteState(channel.getId(), !wasFavorite);
                                AnalyticsManager.getInstance().trackEvent(new ActionEvent("EPG",
                                        wasFavorite ? "Remove from favorites" : "Added to favorites from channel page",
                                        String.format("channel = %s", channel.getName())));
                                pendingRequestId = MediaListManager.getInstance().setFavorite(channel.getId(),
                                        SeldevelSDK.getApiClient().getMediaTypeId("Linear"), !wasFavorite,
                                        new ApiManager.TypedCallback<Boolean>() {
                                            @Override
                                            public void onSuccess(ApiManager.ResponseWrapper<Boolean> responseWrapper) {
                                                pendingRequestId = -1;
                                            }

                                            @Override
                                            public void onError(ApiManager.ErrorType errorType) {
                                                if (errorType != ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                                                    updateFavoriteIcon(wasFavorite);
                                                    MediaListManager.getInstance().putFavoriteState(channel.getId(), wasFavorite);
                                                    pendingRequestId = -1;
                                                } else {
                                                    getClass().getSimpleName();
                                                    new StringBuilder("onError: ").append(errorType);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
            }
        });

        // The initial icon state comes from the local favourite list.
        updateFavoriteIcon(MediaListManager.getInstance().isFavorite(channel.getId()));

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_progress);

        // dayOffset is a field, so a recreated view shows the day that was chosen before.
        updateDayLabel(dayOffset);

        return view;
    }

    private void updateFavoriteIcon(boolean isFavorite) {
        // Network callbacks can call this after the fragment has been removed; getResources would
        // throw once it is no longer attached.
        if (!isAdded()) {
            return;
        }
        // A favourite shows the icon in its own colours; otherwise the icon is tinted dark grey.
        if (isFavorite) {
            headerHolder.favoriteView.clearColorFilter();
        } else {
            headerHolder.favoriteView.setColorFilter(getResources().getColor(R.color.dark_grey));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A list that is already filled is kept rather than reloaded.
        if (adapter.programs.isEmpty()) {
            loadPrograms(dayOffset);
        }
        AnalyticsManager.getInstance().trackScreen(new ScreenName("Channel page"));
    }

    final void loadPrograms(int dayOffset) {
        // Clears the rows at once, so the progress bar shows over an empty list until the response
        // arrives.
        adapter.setPrograms(null, channel);
        progressBar.setVisibility(View.VISIBLE);
        Calendar dateFrom = Calendar.getInstance();
        Calendar dateTo = Calendar.getInstance();
        // For today the range starts now, leaving out past programmes; other days start at
        // midnight. HOUR 0 with AM_PM 0 gives 00:00, while seconds and milliseconds keep their
        // current values.
        if (this.dayOffset != 0) {
            dateFrom.set(Calendar.HOUR, 0);
            dateFrom.set(Calendar.MINUTE, 0);
            dateFrom.set(Calendar.AM_PM, 0);
        }
        dateFrom.add(Calendar.DATE, dayOffset);
        // PM with HOUR 11 is 23, so the range ends at 23:59 of the target day. Example: at 15:30,
        // offset 2 covers 00:00 to 23:59 two days later, and offset 0 covers 15:30 to 23:59 today.
        dateTo.set(Calendar.AM_PM, 1);
        dateTo.set(Calendar.HOUR, 11);
        dateTo.set(Calendar.MINUTE, 59);
        dateTo.add(Calendar.DATE, dayOffset);
        MediaListManager.getInstance().loadEpg(channelEpgId,
                dateFrom.getTimeInMillis(),
                dateTo.getTimeInMillis(),
                new EpgManager.ProgramsListener() {
                    @Override
                    public void onPrograms(String epgId, List<EPGProgram> programs, long fromTime, long toTime) {
                        // Results that arrive while the fragment is not added or not visible are
                        // dropped; the list then stays empty, so the next onStart loads again.
                        if (isAdded() && isVisible()) {
                            progressBar.setVisibility(View.GONE);
                            adapter.setPrograms(programs, channel);
                        }
                    }
                });
    }

    /**
     * Uses the same labels as DayPickerSource: 0 is today, 1 tomorrow, and any other value the
     * date that many days ahead, so the header matches the picker rows.
     */
    final void updateDayLabel(int offset) {
        final Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, offset);
        String title;
        if (offset == 0) {
            title = getString(R.string.epg_today);
        } else if (offset == 1) {
            title = getString(R.string.epg_tomorrow);
        } else {
            title = EpgDateFormatter.formatDayAndDate(getActivity(), today);
        }
        headerHolder.titleView.setText(title);
    }

    @Override
    public final void onNavigatorReady(SearchBarView actionBar) {
        // The title is the "Channel number" meta value followed by the name, so number 7 and name
        // X give "7 X".
        actionBar.setSection(NavigationSection.TV_GUIDE, String.format("%s %s",
                channel.getMeta("Channel number"), channel.getName()));
        actionBar.setStatusEnabled(false);
        ActionBarHelper.getOptions().detailMode = true;
        // The first argument is true only for channels that are not DVR channels.
        actionBar.setSearchClickListener(!channel.isDvrChannel(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (channel != null) {
                            if (!clickBlocked) {
                                clickBlocked = true;
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        clickBlocked = false;
                                    }
                                }, CLICK_DELAY_MS);
                                // Row 0 is passed as the programme; for today it is the first
                                // programme from now onward, and it is null while the list is
                                // empty.
                                mainActivity.playProgram(channel, adapter.getProgram(0), new ActionEvent("EPG", "Play from channel page",
                                        channel.getName()));
                            }
                        }
                    }
                }
        );
    }

    @Override
    public final void refreshContent() {
        // A null here means the list is empty, for example while a load is running or after its
        // result was dropped, and this leads to a new request.
        EPGProgram program = adapter.getProgram(0);
        // Only today's list starts with the programme on air; other days are not reloaded.
        if (program == null || (dayOffset == 0 && !program.isNow())) {
            loadPrograms(dayOffset);
        }
    }

    @Override
    public void onUpdated() {
        // Rebinding every row recomputes the recording overlays from the manager's new state.
        adapter.notifyDataSetChanged();
    }

}
