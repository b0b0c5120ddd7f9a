/*
 * Search screen with two panels that replace each other: a list of autocomplete suggestions and a
 * grid of EPG program results, both over a blurred, dimmed capture of the current activity. The
 * host drives it through SearchListener. onSuggestionSelected updates the stored query and
 * requests suggestions, while onQueryChanged switches to the results panel and starts an EPG
 * search. Both loaders report back through callbacks that fill their adapters. The results
 * callback keeps only programs whose channel is known, sorts them by start time and shows a
 * no-results message when none are left. The query field is shared by both flows.
 */
package com.seldevel.kdg.fragments.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.resources.AutocompleteAdapter;
import com.seldevel.kdg.resources.AutocompleteRequestLoader;
import com.seldevel.kdg.resources.EpgSearchLoader;
import com.seldevel.kdg.resources.SearchGridSpacingDecoration;
import com.seldevel.kdg.resources.SearchListener;
import com.seldevel.kdg.resources.SearchResultsAdapter;
import com.seldevel.kdg.types.Size;
import com.seldevel.kdg.util.AnalyticsTracker;
import com.seldevel.kdg.util.BitmapBlur;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.ViewUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.comparators.ProgramStartTimeComparator;
import com.seldevel.kdg.widget.ItemClickListener;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.Collections;
import java.util.List;

public class SearchResultFragment extends AbstractKalturaFragment implements SearchListener {

    private com.seldevel.kdg.fragments.home.GridSpacingDecoration itemDecoration;
    RecyclerView recyclerView;
    MainActivity mainActivity;
    SearchResultsAdapter epgAdapter;
    private AutocompleteRequestLoader autocompleteLoader;
    private EpgSearchLoader epgLoader;
    /**
     * Starts empty, so the first onViewCreated neither requests suggestions nor starts a search.
     */
    private String query = "";
    private String noSearchResultsText;
    private ListView autocompleteList;
    private View searchResultContainer;
    private View autocompleteContainer;
    private TextView noAutocompleteResult;
    private TextView noSearchResult;
    private View searchNoFoundContainer;
    private AutocompleteAdapter autocompleteAdapter;
    /**
     * Ignores results for any query other than the current one, so a slow response for an older
     * prefix cannot overwrite newer suggestions. The no-suggestions label shown here is hidden
     * again at the start of runAutocomplete.
     */
    private AutocompleteRequestLoader.Listener autocompleteListener = new AutocompleteRequestLoader.Listener() {
        @Override
        public void onSuggestionsLoaded(String query, List<String> suggestions) {
            if (SearchResultFragment.this.query.equals(query)) {
                autocompleteAdapter.suggestions.clear();
                autocompleteAdapter.suggestions.addAll(suggestions);
                autocompleteAdapter.query = query;
                autocompleteAdapter.notifyDataSetChanged();
                if (autocompleteAdapter.isEmpty()) {
                    noAutocompleteResult.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    private ProgressBar progressBar;
    private AdapterView.OnItemClickListener autocompleteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The chosen suggestion goes to the activity's onQueryChanged instead of being
            // searched here directly.
            String query = (String) autocompleteAdapter.getItem(position);
            AnalyticsManager.getInstance().trackEvent(new ActionEvent("Search", "Autocomplete result chosen", query));
            mainActivity.onQueryChanged(query);
        }
    };
    private EpgSearchLoader.Callback epgCallback = new EpgSearchLoader.Callback() {

        @Override
        public void onResults(final String query, final List<EPGProgram> programs) {

            // Old results are always cleared, and a null program list is treated as empty.
            progressBar.setVisibility(View.GONE);
            epgAdapter.query = query;
            epgAdapter.programs.clear();
            epgAdapter.channels.clear();
            if (programs != null) {
                epgAdapter.programs.addAll(programs);
            }
            // Filters the programs in place and caches each channel's Media by id. The index
            // advances only when a program is kept, because remove shifts the next program into
            // its place. Example: for programs A(ch1), B(ch2), C(ch1) with ch2 unknown, A caches
            // ch1, B is removed, and C moves to index 1 and finds ch1 cached, leaving [A, C].
            int index = 0;
            while (index < epgAdapter.programs.size()) {
                final String channelId = epgAdapter.programs.get(index).getEPGChannelIdStr();
                if (epgAdapter.channels.get(channelId) == null) {
                    final Media media = MediaListManager.getInstance().findByExternalId(channelId);
                    if (media == null) {
                        // programs whose channel is unknown are dropped
                        epgAdapter.programs.remove(index);
                        continue;
                    }
                    epgAdapter.channels.put(channelId, media);
                }
                index++;
            }
            // Sorting happens after filtering, so only kept programs are ordered by start time.
            Collections.sort(epgAdapter.programs, new ProgramStartTimeComparator());
            epgAdapter.notifyDataSetChanged();
            if (epgAdapter.programs.isEmpty()) {
                searchNoFoundContainer.setVisibility(View.VISIBLE);
                // The message is the no-results text, then the quoted query, then the search
                // string.
                noSearchResult.setText(noSearchResultsText + " \"" + query + "\" " + getString(R.string.search_search));
                AnalyticsManager.getInstance().trackEvent(new ActionEvent("Search", "No results found", query));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaders are created once per fragment instance. Their callbacks touch views that exist
        // only after onCreateView.
        epgLoader = new EpgSearchLoader(epgCallback);
        autocompleteLoader = new AutocompleteRequestLoader(autocompleteListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().trackScreen(new ScreenName("Search"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_layout, container, false);

        if (rootView != null) {

            int radius = getResources().getInteger(R.integer.dialog_blur_radius);

            // The capture starts below the status bar and header, and the integer resource sets
            // the blur radius.
            int top = DeviceUtils.getStatusBarHeight(getActivity()) + (int) getResources().getDimension(R.dimen.header_height);
            Bitmap bitmap = ViewUtils.captureDimmedScreen(KdgApplication.getCurrentActivity(), new Rect(0, top, 0, 0));
            bitmap = BitmapBlur.blurBitmap(bitmap, radius);

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            // setBackground exists only from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (AnalyticsTracker.isJellyBeanOrLater()) {
                rootView.setBackground(drawable);
            } else {
                rootView.setBackgroundDrawable(drawable);
            }
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_home);

        autocompleteContainer = rootView.findViewById(R.id.autocompl_result_container);
        searchResultContainer = rootView.findViewById(R.id.search_result_container);
        noSearchResult = (TextView) rootView.findViewById(R.id.no_search_result);
        searchNoFoundContainer = rootView.findViewById(R.id.search_no_found_container);
        noAutocompleteResult = (TextView) rootView.findViewById(R.id.no_autocompl_result);
        autocompleteList = (ListView) rootView.findViewById(R.id.autocompl_list);
        autocompleteList.setDivider(null);
        // Hides the keyboard when a touch begins on the suggestions. It returns false, so the list
        // still scrolls and handles clicks.
        autocompleteList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    navigator.hideKeyboard();
                }
                return false;
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(com.google.android.gms.R.id.progressBar);

        autocompleteAdapter = new AutocompleteAdapter(getActivity());
        autocompleteList.setAdapter(autocompleteAdapter);
        autocompleteList.setOnItemClickListener(autocompleteItemClickListener);
        final int verticalSpace = (int) getResources().getDimension(R.dimen.home_recycler_view_item_vertical_spacing);
        final int horizontalSpace = (int) getResources().getDimension(R.dimen.home_recycler_view_item_horizontal_spacing);
        final int columnCount = getResources().getInteger(R.integer.home_span_count);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), columnCount);
        // Position 0 spans the full row and every other item takes one column. With three columns,
        // item 0 fills a row and items 1 to 3 share the next one.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                if (position == 0) {
                    return columnCount;
                }
                return 1;
            }
        });
        itemDecoration = new SearchGridSpacingDecoration(horizontalSpace, verticalSpace, columnCount);
        // Adds extra space at the bottom equal to the multitask player height.
        itemDecoration.setBottomExtra(getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(manager);

        recyclerView.addOnItemTouchListener(new ItemClickListener(getActivity(), new ItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // Clicks are ignored while no MainActivity is attached, since onDetach clears the
                // field.
                if (mainActivity != null) {
                    EPGProgram program = epgAdapter.getProgramAt(position);
                    Media media = epgAdapter.getMediaForProgram(program);
                    AnalyticsManager.getInstance().trackEvent(new ActionEvent("Search", "Clicking on program", String.format("channel = %s , program = %s", media.getName(), program.getProgramName())));
                    mainActivity.showProgramInfo(media, program);
                }
            }
        }));

        // The results adapter needs a real item size, so it is built on the first layout with a
        // non-zero size; the listener then unregisters itself. Item width subtracts two horizontal
        // spaces per column and splits the rest. For example, a 1080 px view with 8 px spacing and
        // 3 columns gives (1080 - 48) / 3 = 344 px.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                final int width = right - left;
                final int height = bottom - top;
                if (width > 0 && height > 0) {
                    int itemWidth = width - (horizontalSpace * columnCount * 2);
                    final int thumbHeight = (int) getResources().getDimension(R.dimen.home_item_thumb_height);
                    final Size size = new Size(itemWidth / columnCount, thumbHeight);

                    // An adapter from an earlier view of this fragment is reused, keeping its size
                    // and results.
                    if (epgAdapter == null) {
                        epgAdapter = new SearchResultsAdapter(size);
                    }

                    recyclerView.removeOnLayoutChangeListener(this);
                    recyclerView.setAdapter(epgAdapter);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores whichever panel is visible by rerunning it with the stored query. An empty
        // query loads nothing.
        if (autocompleteContainer.getVisibility() == View.VISIBLE) {
            runAutocomplete(query);
        } else if (searchResultContainer.getVisibility() == View.VISIBLE) {
            performSearch(query);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mainActivity is set only for hosts that implement ProgramActionListener, and it is cast
        // to MainActivity.
        if (activity instanceof ProgramActionListener) {
            mainActivity = (MainActivity) activity;
        }
        // Cached on attach for the no-results message built in epgCallback.
        noSearchResultsText = activity.getString(R.string.search_no_search_results);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onSuggestionSelected(String query) {
        // Suggestions use a lower-cased query, and null becomes empty. The null checks let this
        // run before the view exists, in which case only the query is stored.
        if (query != null) {
            this.query = query.toLowerCase();
        } else {
            this.query = "";
        }
        if (autocompleteContainer != null && autocompleteContainer.getVisibility() != View.VISIBLE) {
            showAutocomplete();
        }
        if (autocompleteAdapter != null) {
            runAutocomplete(this.query);
        }
    }

    private void showAutocomplete() {
        autocompleteContainer.setVisibility(View.VISIBLE);
        searchResultContainer.setVisibility(View.GONE);
    }

    private void runAutocomplete(String query) {
        noAutocompleteResult.setVisibility(View.GONE);
        // Under three characters the suggestion list is emptied without a request: "ab" clears the
        // list, while "abc" asks the loader.
        if (query.length() < 3) {
            autocompleteAdapter.suggestions.clear();
            autocompleteAdapter.notifyDataSetChanged();
        } else {
            autocompleteLoader.search(query);
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // Null or empty queries are ignored and leave the current panel as it is. Unlike
        // suggestions, the search query keeps its case.
        if (query != null && !query.isEmpty()) {
            this.query = query;
            if (searchResultContainer.getVisibility() != View.VISIBLE) {
                showSearchResults();
            }
            performSearch(query);
        }
    }

    private void showSearchResults() {
        searchResultContainer.setVisibility(View.VISIBLE);
        autocompleteContainer.setVisibility(View.GONE);
    }

    private void performSearch(String query) {
        if (!query.isEmpty()) {
            // Searches the stored field; both callers pass that same value.
            epgLoader.search(SearchResultFragment.this.query);
            // Previous results are cleared, and the progress bar stays visible until epgCallback
            // hides it.
            if (epgAdapter != null) {
                epgAdapter.clear();
            }
            noAutocompleteResult.setVisibility(View.INVISIBLE);
            searchNoFoundContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            AnalyticsManager.getInstance().trackEvent(new ActionEvent("Search", "Performing a search", query));
        }
    }
}
