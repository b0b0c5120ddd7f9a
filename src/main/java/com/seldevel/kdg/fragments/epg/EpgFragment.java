/*
 * Runs the TV guide screen: it builds a programme view, keeps a start date and time, and lets the
 * user filter channels by the EPG menu categories. On tablets contentView is an EpgGuide grid with
 * a horizontal filter bar and a DVR switch. On phones it is an EpgListPresenter with header tabs,
 * day and time pickers, and a filter list that replaces the programme list while open. nowTime,
 * startTime, dayOffset and selectedFilter are shared by all these handlers, and every change ends
 * in a contentView call such as updateTime or selectCategory. onAttach must run before
 * onCreateView, which reads mainActivity, and setupFilters runs only after contentView exists.
 */
package com.seldevel.kdg.fragments.epg;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.actionbar.SearchBarView;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.dialogs.picker.PickerViewDialog;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.epg.adapters.EpgFilterAdapter;
import com.seldevel.kdg.fragments.epg.detail.DayPickerSource;
import com.seldevel.kdg.fragments.epg.guide.EPGViewBinder;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;
import com.seldevel.kdg.fragments.epg.guide.EpgListPresenter;
import com.seldevel.kdg.fragments.epg.guide.EpgListView;
import com.seldevel.kdg.logic.AppSession;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.kdg.util.TypefaceCache;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.ListenedHorizontalScrollView;
import com.seldevel.kdg.widget.checkable.EPGDateFilterView;
import com.seldevel.kdg.widget.checkable.EPGTimeLineView;
import com.seldevel.kdg.widget.checkable.HorizontalListView;
import com.seldevel.kdg.widget.common.KDGSwitch;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.catalog.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as a network status observer between onStart and onStop, so onStatusRefresh only
 * arrives while the fragment is started.
 */
public class EpgFragment extends AbstractEPGFragment implements InsideNetworkManager.StatusRefreshListener
{
    /**
     * Phone filter list, assigned in setupFilters. It stays null on tablets and when no EPG menu
     * item exists.
     */
    public ListView filterList;

    /**
     * Plain int constants for the mode field. setMode treats FILTER as a toggle, and EMPTY shows
     * the no-favorites view in place of the programme list.
     */
    static final class ViewMode
    {
        public static final int LIST = 1;
        public static final int FILTER = 2;
        public static final int EMPTY = 3;

        protected ViewMode()
        {
        };
    }

    /**
     * Starts as LIST, so the first setMode(LIST) changes no visibility and the inflated layout
     * stays as it is.
     */
    private int mode = ViewMode.LIST;
    private ListView epgList;
    View dayContainer;
    View timeSpinner;
    private View filterButton;
    private View emptyFavoritesView;
    private View channelBackView;
    /**
     * Days after today chosen in the day picker. 0 is today and 1 is tomorrow. The header tabs
     * reset it to 0, and the time picker clamps to the current time only while it is 0.
     */
    int dayOffset;

    /**
     * Set in onCreateView and refreshed in refreshContent. It is the lower bound used whenever a
     * start time for today is clamped.
     */
    Calendar nowTime;
    /**
     * Created in onCreate, not onCreateView, so the same instance survives view recreation.
     * onCreateView moves it forward to now if it lies in the past.
     */
    Calendar startTime;
    /**
     * Index into the EPG menu children, not into the phone adapter rows. Index 1 is treated as the
     * favorites filter by selectFilter and onDvrToggled.
     */
    private int selectedFilter;

    /**
     * An EpgGuide on tablets and an EpgListPresenter on phones. setMode casts it back to EpgGuide
     * on tablets.
     */
    public EpgListView contentView;
    private MainActivity mainActivity;
    /**
     * Null when the root menu has no EPG item. Its row 0 is the DVR label, so its rows are the
     * menu children shifted by one.
     */
    public EpgFilterAdapter filterAdapter;

    /**
     * Tablet filter item currently highlighted. Its Integer tag holds the child index used for
     * comparison in the click handler.
     */
    private KDGTextView selectedFilterView;

    /**
     * Phone header tabs. The tapped tab gets text_color and the other two get sub_text_color.
     */
    TextView liveNowView, nextView, tonightView;

    /**
     * Listener for the DVR toggle in the filter list
     */
    public interface FilterChangeListener

    {

        /**
         * Receives the new DVR switch state. On phones it is forwarded to onDvrToggled.
         */
        void onChanged(boolean available);
    }

    public static EpgFragment newInstance()
    {
        final EpgFragment fragment = new EpgFragment();
        return fragment;
    }

    // ////////////////////////////////////////
    // LifeCycle
    // ////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the phone filter labels with one extra leading entry for the DVR toggle. For
        // example, 3 EPG children give 4 names: the DVR label at 0 and the children at 1 to 3.
        super.onCreate(savedInstanceState);
        MenuItem epgItem = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu);
        if (epgItem != null)
        {
            List<MenuItem> epgChildrens = epgItem.getChildren();
            String[] epgNames = new String[epgChildrens.size() + 1];
            epgNames[0] = getString(R.string.show_dvr_channels);
            for (int i = 0; i < epgChildrens.size(); i++)
            {
                epgNames[i + 1] = epgChildrens.get(i).getName();
            }
            filterAdapter = new EpgFilterAdapter(getActivity(), epgNames);
        }
        // Initialised once per fragment instance. Later view creations only move it forward, never
        // back.
        startTime = Calendar.getInstance();
    }

    @Override
    public void onTrimMemory(int nLevel)
    {
        // Only delegates to the superclass.
        super.onTrimMemory(nLevel);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with removeObserver in onStop so the observer is not left registered after the
        // fragment stops.
        InsideNetworkManager.getInstance(getActivity()).addObserver(this);
        AnalyticsManager.getInstance().trackScreen(new ScreenName("EPG"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        InsideNetworkManager.getInstance(getActivity()).removeObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Example: a start time of 10:00 kept from an earlier view and a current time of 11:15
        // move startTime to 11:15.
        nowTime = Calendar.getInstance();
        if (startTime.before(nowTime))
        {
            startTime.setTime(nowTime.getTime());
        }

        View rootView = inflater.inflate(R.layout.fragment_epg, viewGroup, false);

        epgList = (ListView) rootView.findViewById(R.id.listView_epg);
        emptyFavoritesView = rootView.findViewById(R.id.layout_no_favorite);
        // On tablets the binder receives the horizontal list, the timeline and the vertical list
        // before initialize. The date filter, activity, progress bar and reload button are set
        // after it.
        if (DeviceUtils.isTablet())
        {
            EPGViewBinder epg = new EpgGuide(getActivity().getApplicationContext());
            epg.setListView((HorizontalListView) rootView.findViewById(R.id.horizontalListView));
            epg.setTimeLineView((EPGTimeLineView) rootView.findViewById(R.id.timeLine));
            epg.setListView((ListView) rootView.findViewById(R.id.listView_epg));
            epg.initialize();
            epg.setDateFilterView((EPGDateFilterView) rootView.findViewById(R.id.epg_date_filter));
            epg.setActivity(getActivity());
            epg.setProgressBar((ProgressBar) rootView.findViewById(R.id.progress_bar));
            epg.setReloadButton(rootView.findViewById(R.id.epg_reload_button));
            contentView = epg;
        }
        else
        {
            // On phones initialize runs after setListView, and the day, time and filter controls
            // are captured for the handlers below.
            contentView = new EpgListPresenter(getActivity().getApplicationContext());
            contentView.setListView((ListView) rootView.findViewById(R.id.listView_epg));
            contentView.initialize();
            contentView.setActivity(getActivity());
            this.dayContainer = rootView.findViewById(R.id.linearLayout_day);
            this.timeSpinner = rootView.findViewById(R.id.timeSpinner);
            this.filterButton = rootView.findViewById(R.id.button_filter);

            // The subheader holding the tabs and pickers is made visible only in the phone branch.
            rootView.findViewById(R.id.subheader).setVisibility(View.VISIBLE);

            // One listener shared by the three header tabs. It highlights the tapped tab, resets
            // the date to today with dayOffset 0, picks the start time, updates both labels, and
            // then notifies contentView.
            View.OnClickListener listener = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    switch (view.getId())
                    {
                        case R.id.epg_header_live_now:
                            liveNowView.setTextColor(getResources().getColor(R.color.text_color));
                            nextView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            tonightView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            break;
                        case R.id.epg_header_next:
                            liveNowView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            nextView.setTextColor(getResources().getColor(R.color.text_color));
                            tonightView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            break;
                        case R.id.epg_header_tonight:
                            liveNowView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            nextView.setTextColor(getResources().getColor(R.color.sub_text_color));
                            tonightView.setTextColor(getResources().getColor(R.color.text_color));
                            break;
                    }

                    // Live now and Next use the current hour and minute. Tonight uses 20:30. For
                    // example, at 14:07 Live now gives 14:07 and Tonight gives 20:30 today.
                    int startHour;
                    int startMinute = -1;
                    startTime.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
                    startTime.set(Calendar.MONTH, nowTime.get(Calendar.MONTH));
                    startTime.set(Calendar.DAY_OF_MONTH, nowTime.get(Calendar.DAY_OF_MONTH));
                    dayOffset = 0;
                    switch (view.getId())
                    {
                        case R.id.epg_header_live_now:
                        case R.id.epg_header_next:
                            startHour = nowTime.get(Calendar.HOUR_OF_DAY);
                            break;
                        case R.id.epg_header_tonight:
                            startHour = 20;
                            break;
                        default:
                            startHour = -1;
                            break;
                    }

                    // The date fields were copied from nowTime just above, so the chosen hour and
                    // minute always apply to today.
                    startTime.set(Calendar.HOUR_OF_DAY, startHour);

                    switch (view.getId())
                    {
                        case R.id.epg_header_live_now:
                        case R.id.epg_header_next:
                            startMinute = nowTime.get(Calendar.MINUTE);
                            break;
                        case R.id.epg_header_tonight:
                            startMinute = 30;
                            break;
                    }

                    startTime.set(Calendar.MINUTE, startMinute);

                    TextView title = (TextView) dayContainer.findViewById(R.id.textView_title);
                    // dayOffset was just reset, so the title is always the "today" string here.
                    title.setText(getDayTitle(0));
                    String startStr = String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + ":"
                            + String.format("%02d", startTime.get(Calendar.MINUTE));
                    ((TextView) timeSpinner.findViewById(R.id.textView_time)).setText(startStr);

                    // Live now and Tonight call updateTime. Next calls reloadTime with the same
                    // computed time.
                    switch (view.getId())
                    {
                        case R.id.epg_header_live_now:
                        case R.id.epg_header_tonight:
                            contentView.updateTime(startTime.getTimeInMillis());
                            break;
                        case R.id.epg_header_next:
                            contentView.reloadTime(startTime.getTimeInMillis());
                            break;
                    }

                }
            };

            this.liveNowView = (TextView) rootView.findViewById(R.id.epg_header_live_now);
            this.liveNowView.setOnClickListener(listener);
            this.nextView = (TextView) rootView.findViewById(R.id.epg_header_next);
            this.nextView.setOnClickListener(listener);
            this.tonightView = (TextView) rootView.findViewById(R.id.epg_header_tonight);
            this.tonightView.setOnClickListener(listener);

            // Runs the tab listener at once, so on phones each view creation resets startTime and
            // dayOffset to today at the current time and loads that time.
            liveNowView.performClick();

            // Day picker. The dialogPending check and blockDialogsBriefly keep a second picker
            // from opening while one is pending.
            this.dayContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!mainActivity.dialogPending)
                    {
                        // Block dialogs for a while
                        mainActivity.blockDialogsBriefly();

                        final PickerViewDialog dialog = new PickerViewDialog();
                        ArrayList<Integer> initialValues = new ArrayList<Integer>();
                        // The day wheel starts at the current dayOffset.
                        initialValues.add(dayOffset);
                        dialog.setInitialValues(initialValues);
                        dialog.dataSource = new DayPickerSource(getActivity());
                        dialog.useCancelButton();
                        dialog.setPositiveListener(new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                int day = dialog.getValue(0);
                                // Rebuilds the date as today plus the chosen offset and keeps the
                                // chosen time of day.
                                dayOffset = day;
                                startTime.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
                                startTime.set(Calendar.MONTH, nowTime.get(Calendar.MONTH));
                                startTime.set(Calendar.DAY_OF_MONTH, nowTime.get(Calendar.DAY_OF_MONTH));
                                // startTime must be updated before getDayTitle, because for
                                // offsets of 2 or more the title is formatted from startTime.
                                startTime.add(Calendar.DAY_OF_MONTH, day);
                                // Only today needs clamping. Example: at 14:07 with 09:00 stored,
                                // picking day 0 moves the start to 14:07 and rewrites the time
                                // label, while picking day 2 keeps 09:00 two days ahead.
                                if (day == 0)
                                {
                                    if (startTime.before(nowTime))
                                    {
                                        // AM_PM plus HOUR gives the same hour of day as
                                        // HOUR_OF_DAY.
                                        startTime.set(Calendar.AM_PM, nowTime.get(Calendar.AM_PM));
                                        startTime.set(Calendar.HOUR, nowTime.get(Calendar.HOUR));
                                        startTime.set(Calendar.MINUTE, nowTime.get(Calendar.MINUTE));
                                        String startStr = String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + ":"
                                                + String.format("%02d", startTime.get(Calendar.MINUTE));
                                        ((TextView) timeSpinner.findViewById(R.id.textView_time)).setText(startStr);
                                    }
                                }
                                TextView title = (TextView) dayContainer.findViewById(R.id.textView_title);
                                title.setText(getDayTitle(day));
                                contentView.updateTime(startTime.getTimeInMillis());
                            }

                        });
                        dialog.show(getActivity().getFragmentManager(), null);
                    }
                }

            });
            // Time picker, guarded against repeated dialogs in the same way as the day picker.
            this.timeSpinner.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!mainActivity.dialogPending)
                    {
                        // Block dialogs for a while
                        mainActivity.blockDialogsBriefly();

                        final PickerViewDialog dialog = new PickerViewDialog();
                        ArrayList<Integer> initialValues = new ArrayList<Integer>();

                        // Wheel 0 is the hour from 0 to 23 and wheel 1 is the minute, the same
                        // order read back through getValue.
                        initialValues.add(startTime.get(Calendar.HOUR_OF_DAY));
                        initialValues.add(startTime.get(Calendar.MINUTE));
                        dialog.setInitialValues(initialValues);
                        dialog.dataSource = new TimePickerAdapter(getActivity());
                        dialog.useCancelButton();
                        dialog.setPositiveListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The label and startTime take the wheel values. The date part of
                                // startTime is left unchanged, then the new time is loaded.
                                int hour = dialog.getValue(0);
                                int min = dialog.getValue(1);
                                ((TextView) timeSpinner.findViewById(R.id.textView_time)).setText(String.format("%02d", hour) + ":"
                                        + String.format("%02d", min));
                                startTime.set(Calendar.HOUR_OF_DAY, dialog.getValue(0));
                                startTime.set(Calendar.MINUTE, dialog.getValue(1));
                                contentView.updateTime(startTime.getTimeInMillis());
                            }

                        });

                        // While the wheels move and the chosen day is today, startTime follows
                        // them. Any time before now snaps the wheels back to the current time.
                        // Example: at 14:07, scrolling to 13:30 resets the wheels to 14:07. On
                        // other days no clamp applies.
                        dialog.changeListener = new PickerViewDialog.ValueChangeListener()
                        {
                            @Override
                            public void onValueChanged()
                            {
                                if (dayOffset == 0)
                                {
                                    startTime.set(Calendar.HOUR_OF_DAY, dialog.getValue(0));
                                    startTime.set(Calendar.MINUTE, dialog.getValue(1));

                                    if (startTime.before(nowTime))
                                    {
                                        startTime.set(Calendar.HOUR_OF_DAY, nowTime.get(Calendar.HOUR_OF_DAY));
                                        startTime.set(Calendar.MINUTE, nowTime.get(Calendar.MINUTE));

                                        ArrayList<Integer> values = new ArrayList<Integer>();
                                        values.add(startTime.get(Calendar.HOUR_OF_DAY));
                                        values.add(startTime.get(Calendar.MINUTE));
                                        dialog.setValues(values);
                                    }
                                }
                            }
                        };
                        dialog.show(getActivity().getFragmentManager(), null);
                    }
                }
            });

            // A second tap while the filter list is open returns to LIST, because setMode toggles
            // FILTER.
            this.filterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Toggle view mode
                    setMode(ViewMode.FILTER);
                }
            });

            new SimpleDateFormat("hh:mm");
            // The labels are written again from dayOffset and startTime, which performClick has
            // just set to today and the current time.
            TextView title = (TextView) dayContainer.findViewById(R.id.textView_title);
            title.setText(getDayTitle(dayOffset));
            String startStr = String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + ":"
                    + String.format("%02d", startTime.get(Calendar.MINUTE));
            ((TextView) timeSpinner.findViewById(R.id.textView_time)).setText(startStr);
            // Only found on phones. setMode touches it only in the phone branch.
            channelBackView = rootView.findViewById(R.id.channel_image_back_view);
            contentView.updateTime(startTime.getTimeInMillis());
        }

        // Must follow contentView creation, because setupFilters calls selectFilter or
        // onDvrToggled, which use contentView.
        setupFilters(rootView);

        // When the player is available, contentView gets the player height as its display mode. On
        // phones the filter rows get the same bottom padding so the player does not cover the last
        // rows.
        if (mainActivity.isPlaybackAvailable())
        {
            contentView.setDisplayMode(getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height));
            if (DeviceUtils.isPhone() && filterAdapter != null)
            {
                filterAdapter.itemBottomPadding = getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height);
            }
        }

        return rootView;
    }

    /**
     * Builds the filter UI for the device type from the EPG menu children. These names have no DVR
     * entry, so name i is child i. With no EPG menu item it returns and builds nothing.
     */
    private void setupFilters(View rootView)
    {
        final MenuItem epgItem = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu);
        if (epgItem == null)
        {
            return;
        }
        final List<MenuItem> epgChildrens = epgItem.getChildren();
        String[] epgNames = new String[epgChildrens.size()];
        for (int i = 0; i < epgChildrens.size(); i++)
        {
            epgNames[i] = epgChildrens.get(i).getName();
        }

        if (DeviceUtils.isPhone())
        {
            this.filterList = (ListView) rootView.findViewById(R.id.listView_filter);

            // Uses the adapter built in onCreate, whose extra row 0 holds the DVR toggle.
            this.filterList.setAdapter(filterAdapter);

            filterAdapter.onToggleListener = new FilterChangeListener()
            {
                @Override
                public void onChanged(boolean available)
                {
                    onDvrToggled(available);
                }
            };
            this.filterList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // The first row of the filter list is the DVR toggle, so list positions are shifted by one
                    final int index = i - 1;
                    // The DVR toggle row is no filter; its switch reports through onToggleListener.
                    if (index < 0)
                    {
                        return;
                    }

                    boolean showDialog = false;
                    // Index 1 while not connected goes through showLoginThen first, and is
                    // selected only if that succeeds.
                    if (index == 1 && !InsideNetworkManager.isConnected())
                    {
                        if (mainActivity == null || mainActivity.dialogPending)
                        {
                            return;
                        }
                        showDialog = true;
                    }

                    if (!showDialog)
                    {
                        // selectFilter switches to LIST or EMPTY, which also hides the filter
                        // list, so picking a row closes it.
                        selectCategoryOnFrontend(index);
                    }
                    else
                    {
                        mainActivity.blockDialogsBriefly();
                        mainActivity.showLoginThen(new MainActivity.ResultCallback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                selectCategoryOnFrontend(index);

                                trackGenreOpened(index);

                                TextView selectedFilter = (TextView) filterButton.findViewById(R.id.textView_filter);
                                selectedFilter.setText(epgChildrens.get(index).getName());
                            }

                            @Override
                            public void onCancel()
                            {
                            }
                        });
                        return;
                    }

                    // The filter button caption shows the chosen child name. The login path above
                    // does the same only after onSuccess.
                    trackGenreOpened(index);

                    TextView selectedFilter = (TextView) filterButton.findViewById(R.id.textView_filter);
                    selectedFilter.setText(epgChildrens.get(index).getName());
                }
            });

            // Restores the selection kept in the fragment across view recreation. The caption
            // lookup needs at least one EPG child.
            selectFilter(selectedFilter);

            TextView filterTitle = (TextView) filterButton.findViewById(R.id.textView_filter);
            filterTitle.setText(epgChildrens.get(selectedFilter).getName());
        }
        else
        {
            // Tablet DVR switch. It shows the login state and is disabled when logged out, and
            // onDvrToggled applies the initial state straight away.
            final KDGSwitch kdgSwitch = (KDGSwitch) rootView.findViewById(R.id.show_dvr_toggle);
            final boolean isLoggedIn = MediaListManager.getInstance().isLoggedIn();
            kdgSwitch.setOn(isLoggedIn);
            kdgSwitch.setEnabled(isLoggedIn);
            onDvrToggled(kdgSwitch.on);
            kdgSwitch.setOnValueChangeListener(new KDGSwitch.OnValueChangeListener()
            {
                @Override
                public void onValueChanged(boolean state)
                {
                    // A manual toggle is stored as loggedInOverride in MediaListManager before the
                    // category is reapplied.
                    MediaListManager.getInstance().loggedInOverride = state;
                    onDvrToggled(state);
                }
            });

            final LinearLayout filterBar = (LinearLayout) rootView.findViewById(R.id.filter_bar);
            final ListenedHorizontalScrollView horizontalFilterBar = (ListenedHorizontalScrollView) rootView
                    .findViewById(R.id.filter_horizontal_bar);
            final ImageView leftArrow = (ImageView) rootView.findViewById(R.id.filter_arrow_left);
            leftArrow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    horizontalFilterBar.arrowScroll(View.FOCUS_LEFT);
                }
            });
            // The bar starts scrolled to the left, so the left arrow starts dimmed.
            leftArrow.setAlpha(0.5f);
            final ImageView rightArrow = (ImageView) rootView.findViewById(R.id.filter_arrow_right);
            rightArrow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    horizontalFilterBar.arrowScroll(View.FOCUS_RIGHT);
                }
            });
            // Dims the arrow on the side the bar has reached. NORMAL restores both arrows to full
            // opacity.
            horizontalFilterBar.setOnScrolledToEndListener(new ListenedHorizontalScrollView.ScrollListener()
            {
                @Override
                public void onScrollStateChanged(ListenedHorizontalScrollView.ScrollState scrollState)
                {
                    switch (scrollState)
                    {
                        case SCROLLED_TO_RIGHT:
                            rightArrow.setAlpha(0.5f);
                            break;
                        case SCROLLED_TO_LEFT:
                            leftArrow.setAlpha(0.5f);
                            break;
                        case NORMAL:
                            rightArrow.setAlpha(1f);
                            leftArrow.setAlpha(1f);
                            break;
                    }

                }
            });

            // Tablet filter items. The Integer tag gives the child index.
            View.OnClickListener onFilterClickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(final View view)
                {
                    final int index = (Integer) view.getTag();

                    boolean showDialog = false;
                    if (index == 1 && !InsideNetworkManager.isConnected())
                    {
                        if (mainActivity == null || mainActivity.dialogPending)
                        {
                            return;
                        }
                        showDialog = true;
                    }

                    // Only a different item changes the highlight and the selection. Tapping the
                    // current item still records a genre event.
                    if (!showDialog)
                    {
                        if (index != (Integer) selectedFilterView.getTag())
                        {
                            // Style 1 in white marks the selected item, and style 0 in grayscale_4
                            // marks the rest.
                            selectedFilterView.setTypeface(TypefaceCache.getTypeface(view.getContext(), 0));
                            selectedFilterView.setTextColor(getResources().getColor(R.color.grayscale_4));
                            selectedFilterView = (KDGTextView) view;
                            selectedFilterView.setTypeface(TypefaceCache.getTypeface(view.getContext(), 1));
                            selectedFilterView.setTextColor(getResources().getColor(R.color.white));
                            selectFilter(index);
                        }
                        trackGenreOpened(index);
                    }
                    else
                    {
                        // Same offline gate as on phones. Nothing changes until
                        // showLoginThen succeeds.
                        mainActivity.blockDialogsBriefly();
                        mainActivity.showLoginThen(new MainActivity.ResultCallback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                if (index != (Integer) selectedFilterView.getTag())
                                {
                                    selectedFilterView.setTypeface(TypefaceCache.getTypeface(view.getContext(), 0));
                                    selectedFilterView.setTextColor(getResources().getColor(R.color.grayscale_4));
                                    selectedFilterView = (KDGTextView) view;
                                    selectedFilterView.setTypeface(TypefaceCache.getTypeface(view.getContext(), 1));
                                    selectedFilterView.setTextColor(getResources().getColor(R.color.white));
                                    selectFilter(index);
                                }
                                trackGenreOpened(index);
                            }

                            @Override
                            public void onCancel()
                            {
                            }
                        });
                    }
                }
            };

            // One text item per EPG child, tagged with its index so the click handler can compare
            // it with selectedFilterView.
            for (int i = 0; i < epgChildrens.size(); i++)
            {
                KDGTextView item = new KDGTextView(rootView.getContext());
                item.setTypeface(TypefaceCache.getTypeface(rootView.getContext(), 0));
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.epg_filter_item_name_text_size));
                item.setGravity(Gravity.CENTER);
                item.setText(epgNames[i]);
                item.setTag(i);
                item.setTextColor(getResources().getColor(R.color.grayscale_4));
                item.setOnClickListener(onFilterClickListener);
                // The first item has no left padding and the last has no right padding. A single
                // item only gets the first-item padding. The stored filter's item starts highlighted.
                if (i == 0)
                {
                    item.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.epg_filter_item_name_padding_right), 0);
                }
                else if (i == epgChildrens.size() - 1)
                {
                    item.setPadding(getResources().getDimensionPixelSize(R.dimen.epg_filter_item_name_padding_left), 0, 0, 0);
                }
                else
                {
                    item.setPadding(getResources().getDimensionPixelSize(R.dimen.epg_filter_item_name_padding_left), 0,
                            getResources().getDimensionPixelSize(R.dimen.epg_filter_item_name_padding_right), 0);
                }
                if (i == selectedFilter)
                {
                    selectedFilterView = item;
                    selectedFilterView.setTypeface(TypefaceCache.getTypeface(rootView.getContext(), 1));
                    selectedFilterView.setTextColor(getResources().getColor(R.color.white));
                }
                filterBar.addView(item);
            }

            // Runs on every layout. When all items fit and the bar cannot scroll either way, both
            // arrows are hidden. Nothing here shows them again.
            horizontalFilterBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (!horizontalFilterBar.canScrollHorizontally(1) && !horizontalFilterBar.canScrollHorizontally(-1))
                    {
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    // Open or close DVR items view
    private void onDvrToggled(boolean available)
    {
        // Favorites filter without any favorites shows the empty view
        if (selectedFilter == 1 && MediaListManager.getInstance().isFavoritesEmpty())
        {
            setMode(ViewMode.EMPTY);
        }
        else
        {
            setMode(ViewMode.LIST);

            if (available)
            {
                contentView.selectCategory(selectedFilter);
            }
            else
            {
                contentView.selectCategory(-1);
            }
        }

    }

    /**
     * The cast requires the host to be MainActivity. onCreateView and the click handlers rely on
     * this field.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mainActivity = (MainActivity) activity;
    }

    /**
     * Checks the new position, not the stored one, for the empty favorites case. It then scrolls
     * the programme list to the top and only afterwards stores the position.
     */
    private void selectFilter(int position)
    {
        if (position == 1 && MediaListManager.getInstance().isFavoritesEmpty())
        {
            setMode(ViewMode.EMPTY);
        }
        else
        {
            setMode(ViewMode.LIST);
            contentView.selectCategory(position);
        }

        epgList.setSelection(0);
        selectedFilter = position;
    }

    /**
     * Adapter rows are shifted by one for the DVR row. Example: child index 2 marks row 3 in the
     * adapter, then selects filter 2.
     */
    private void selectCategoryOnFrontend(int index)
    {
        filterAdapter.selectedIndex = index + 1;
        filterAdapter.notifyDataSetInvalidated();
        selectFilter(index);
    }

    /**
     * Looks up the EPG menu again and reports the child name. An index past the child count sends
     * no event.
     */
    private static void trackGenreOpened(final int index)
    {
        final MenuItem epgItem = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu);
        final List<MenuItem> epgChildrens = epgItem.getChildren();
        if (index < epgChildrens.size())
        {
            final MenuItem selected = epgChildrens.get(index);

            AnalyticsManager.getInstance().trackEvent(new ActionEvent("EPG", "Opening genre", selected.getName()));
        }
    }

    /**
     * Applies a mode and its visibility changes only when the mode actually changes.
     */
    private void setMode(int mode)
    {
        // Toggle filter mode
        if (this.mode == mode && this.mode == ViewMode.FILTER)
        {
            mode = ViewMode.LIST;
        }

        // In case mode was changed
        if (this.mode != mode)
        {
            this.mode = mode;

            // Tablets handle only LIST and EMPTY here. A FILTER request still stores the mode but
            // changes no views.
            if (DeviceUtils.isTablet())
            {
                // The cast holds because onCreateView creates an EpgGuide in the tablet branch.
                EpgGuide epgGuide = (EpgGuide) contentView;
                if (mode == ViewMode.LIST)
                {
                    epgList.setVisibility(View.VISIBLE);
                    this.emptyFavoritesView.setVisibility(View.INVISIBLE);
                    epgGuide.setTimeLineVisible(true);
                }
                else if (mode == ViewMode.EMPTY)
                {
                    epgList.setVisibility(View.INVISIBLE);
                    this.emptyFavoritesView.setVisibility(View.VISIBLE);
                    epgGuide.setTimeLineVisible(false);
                }
            }
            else
            {
                // Phones switch among the programme list, the filter list and the empty view. The
                // filter button background is marked selected only in FILTER.
                if (mode == ViewMode.FILTER)
                {
                    epgList.setVisibility(View.INVISIBLE);
                    channelBackView.setVisibility(View.INVISIBLE);

                    filterList.setVisibility(View.VISIBLE);

                    filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_background_selected));

                    emptyFavoritesView.setVisibility(View.INVISIBLE);
                }
                else if (mode == ViewMode.LIST)
                {
                    epgList.setVisibility(View.VISIBLE);
                    channelBackView.setVisibility(View.VISIBLE);

                    filterList.setVisibility(View.INVISIBLE);

                    filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.epg_spinner_background));

                    emptyFavoritesView.setVisibility(View.INVISIBLE);
                }
                else if (mode == ViewMode.EMPTY)
                {
                    epgList.setVisibility(View.INVISIBLE);
                    channelBackView.setVisibility(View.INVISIBLE);

                    filterList.setVisibility(View.INVISIBLE);

                    filterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.epg_spinner_background));

                    emptyFavoritesView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sets the TV guide section and turns the search click off. The status view is enabled only
     * when connected, and it is left as it is otherwise.
     */
    @Override
    public void onNavigatorReady(SearchBarView searchBarView)
    {
        searchBarView.setSection(NavigationSection.TV_GUIDE, getString(R.string.home_tv_guide_tab));

        searchBarView.setSearchClickListener(false, null);

        if (InsideNetworkManager.isConnected())
        {
            searchBarView.setStatusEnabled(true);
        }
    }

    /**
     * Offsets 0 and 1 return fixed strings. Any other value formats startTime, not the argument,
     * so startTime must already hold the chosen date.
     */
    final String getDayTitle(int dayOffset)
    {
        if (dayOffset == 0)
        {
            return getString(R.string.epg_today);
        }
        else if (dayOffset == 1)
        {
            return getString(R.string.epg_tomorrow);
        }
        else
        {
            return EpgDateFormatter.formatDayAndDate(getActivity(), startTime);
        }
    }

    /**
     * Reloads contentView only when the status refresh finds no connection.
     */
    @Override
    public void onStatusRefresh()
    {
        if (!InsideNetworkManager.isConnected())
        {
            contentView.refresh();
        }
    }

    /**
     * Only phones refresh contentView on resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (DeviceUtils.isPhone())
        {
            contentView.refresh();
        }
    }

    /**
     * Resumes contentView, then moves nowTime to the current time. A startTime that has fallen
     * into the past is moved up to now, and on phones the time label is rewritten. Example:
     * startTime 13:00 at 13:40 becomes 13:40.
     */
    @Override
    public final void refreshContent()
    {
        if (contentView != null)
        {
            contentView.resume();
        }

        // Sync time
        nowTime.setTimeInMillis(System.currentTimeMillis());
        if (startTime.getTimeInMillis() < System.currentTimeMillis())
        {
            startTime.setTimeInMillis(System.currentTimeMillis());

            // timeSpinner exists only on phones, so tablets skip the label update.
            if (timeSpinner != null && startTime != null)
            {
                String startStr = String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + ":"
                        + String.format("%02d", startTime.get(Calendar.MINUTE));
                ((TextView) timeSpinner.findViewById(R.id.textView_time)).setText(startStr);
            }
        }
    }
}
