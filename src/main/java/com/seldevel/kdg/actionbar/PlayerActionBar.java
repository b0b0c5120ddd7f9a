/*
 * Drives the player screen's action bar, where the search field is simply shown or hidden with no
 * animation. Clicks on menu, search, status and back go to one listener that maps them to
 * MenuAction codes; the search icon only reports SEARCH. onSearchStarted and clearSearch swap the
 * title and icons for the search field and back button, and back again. The status view is locked
 * during a search and afterwards re-enabled only if its state was applied. setSearchClickListener
 * shows or hides a play button beside the title.
 */
package com.seldevel.kdg.actionbar;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.resources.SearchListener;
import com.seldevel.kdg.widget.common.KDGTextView;

/**
 * The player action bar
 * 
 */
public final class PlayerActionBar extends SearchActionBar {

    
    private ImageView menuIcon = null;
    
    /**
     * Maps each click directly, with no debounce and no animation check. The status view reacts
     * only when not searching and after its state is applied. Back is reported as clear-search
     * while a search is open.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if (optionListener != null) {

                if (v.equals(menuIcon)) {
                    optionListener.onOptionSelected(MenuAction.PHONE_MENU);
                } else if (v.equals(searchIcon)) {
                    optionListener.onOptionSelected(MenuAction.SEARCH);
                } else if (v.equals(statusView.view) && !isSearching() && statusView.stateApplied) {
                    optionListener.onOptionSelected(MenuAction.DEVICE_PICKER);
                } else if (v.equals(backButton)) {
                    if (searching) {
                        optionListener.onOptionSelected(MenuAction.CLEAR_SEARCH);
                    } else {
                        optionListener.onOptionSelected(MenuAction.BACK);

                    }
                }
            }
        }
    };
    private ImageView searchIcon = null;

    private View playButton = null;
    private View playButtonLayout = null;
    private SearchBarListener optionListener = null;

    public PlayerActionBar(View rootView, SearchBarListener listener, SearchListener searchListener) {
        super(rootView, listener, searchListener);

        titleView = (KDGTextView) rootView.findViewById(R.id.textView_actionbar_title);
        menuIcon = (ImageView) rootView.findViewById(R.id.imageView_actionbar_menu);
        menuIcon.setColorFilter(menuIcon.getResources().getColor(R.color.brand_icons_color),
                PorterDuff.Mode.SRC_ATOP);
        searchIcon = (ImageView) rootView.findViewById(R.id.imageView_actionbar_search);
        // The search icon uses the same brand_icons_color tint as the menu icon.
        searchIcon.setColorFilter(menuIcon.getResources().getColor(R.color.brand_icons_color),
                PorterDuff.Mode.SRC_ATOP);
        
        playButton = rootView.findViewById(R.id.buttonPlay);
        playButtonLayout = rootView.findViewById(R.id.layoutButtonPlay);

        // set action listeners
        menuIcon.setOnClickListener(actionClickListener);
        searchIcon.setOnClickListener(actionClickListener);
        backButton.setOnClickListener(actionClickListener);
        statusView.setOnClickListener(actionClickListener);

        // last steps
        this.optionListener = listener;
        // The search field stays hidden until onSearchStarted.
        setSearchHidden(true);
    }

    /**
     * true checks the device status. false clears stateApplied and disables the status, so a later
     * clearSearch will not re-enable it.
     */
    @Override
    public void setBackVisible(boolean visible) {

        if (visible) {
            checkDeviceStatus();
        } else {
            statusView.stateApplied = false;
            setStatusEnabled(false);
        }

    }   

    @Override
    public void setSection(NavigationSection section, String sectionTitle) {
        // A null or empty title becomes an empty string.
        titleView.setText(TextUtils.isEmpty(sectionTitle) ? "" : sectionTitle.trim()
                .toUpperCase());
    }

    private void setSearchHidden(boolean hidden) {
        // Uses INVISIBLE rather than GONE, so the search views keep their space in the layout.
        int visibility = View.VISIBLE;
        if (hidden) {
            visibility = View.INVISIBLE;
        }
        views.searchContainer.setVisibility(visibility);
        views.searchInput.setVisibility(visibility);
    }

    @Override
    public void setClearVisible(boolean active) {
        // Back and menu icons swap in the same place, and the title stays visible either way
        // outside a search.
        if (active) {
            backButton.setVisibility(View.VISIBLE);
            menuIcon.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            menuIcon.setVisibility(View.VISIBLE);
        }

        // Title visibility follows the searching flag, not the active argument.
        titleView.setVisibility(searching ? View.INVISIBLE : View.VISIBLE);
    }    

    @Override
    public void onSearchStarted(String term) {
        // Hides the search icon and title, disables and locks the status view, swaps menu for
        // back, then shows the search field with focus and the keyboard.
        super.onSearchStarted(term);

        searchIcon.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);

        // Hide the status view and notify the view that search was opened
        setStatusEnabled(false);
        // locked stays true until clearSearch unlocks it, and that happens only when stateApplied
        // is set.
        getStatusView().locked = true;

        // Show the back button in place of the menu icon
        setClearVisible(true);

        setSearchHidden(false);

        views.searchInput.requestFocus();
        showKeyboard();
    }

    @Override
    public void clearSearch() {
        // Reverses onSearchStarted. If stateApplied is false, the status view stays locked and
        // disabled.
        super.clearSearch();

        setSearchHidden(true);

        // show and hide relevant icons
        menuIcon.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.INVISIBLE);

        searchIcon.setVisibility(View.VISIBLE);

        titleView.setVisibility(View.VISIBLE);

        // If status was enabled
        if (statusView.stateApplied) {
                getStatusView().locked = false;
                setStatusEnabled(true);
        }
        hideKeyboard();
    }
    
    @Override
    public void setTitleText(String text) {
        titleView.setText(TextUtils.isEmpty(text) ? "" : text.trim().toUpperCase());        
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        
        if (enabled) {
            searchIcon.setVisibility(View.VISIBLE);            
        } else {
            searchIcon.setVisibility(View.INVISIBLE);
        }
        
    }

    @Override
    public void setSearchClickListener(boolean show, View.OnClickListener listener) {
        
        // Controls the play button despite its name. When show is true, the play layout is visible
        // and the title is padded by the epg_play_button dimensions; otherwise the layout is GONE
        // and the padding is cleared. The listener is set in both cases.
        if (show) {
            playButtonLayout.setVisibility(View.VISIBLE);
            titleView.setPadding((int)titleView.getResources().getDimension(R.dimen.epg_play_button_title_padding_left), 0, (int)titleView.getResources().getDimension(R.dimen.epg_play_button_title_padding_right), 0);
        } else {
            playButtonLayout.setVisibility(View.GONE);
            titleView.setPadding(0, 0, 0, 0);
        }
        playButton.setOnClickListener(listener);       
    }

}
