/*
 * Drives the home-screen action bar, whose search block expands in place into a full-width search
 * field. Clicks on tabs, gear, login, status and back pass through two listeners that turn them
 * into MenuAction codes for the SearchBarListener, and a click on the search block starts or
 * clears the search. Expanding runs a 200 ms fade of the bar's icons followed by a 300 ms slide
 * and widen of the block, and collapsing runs the same steps in reverse. expandAnimator and
 * searchToggling are shared by these steps, so option and tab clicks are ignored while an animator
 * runs and search-block clicks are ignored while a toggle is pending.
 */
package com.seldevel.kdg.actionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.resources.SearchListener;
import com.seldevel.kdg.util.ViewUtils;
import com.seldevel.kdg.widget.common.KDGTextView;

/**
 * The main action bar acts differently than the other action bars. On this one
 * the search is actually expanded upon hitting the magnifier button. As such,
 * we had to do something different.
 * 
 */
public final class MainActionBar extends SearchActionBar {

    /**
     * The animators responsible for expanding\collapsing the search toolbar
     */
    Animator expandAnimator = null;
    /**
     * The click guards test this together with expandAnimator, but the collapse started in
     * clearSearch is stored in expandAnimator.
     */
    Animator collapseAnimator = null;

    /**
     * Set by addTab for the RECORDING section; setBackVisible changes its visibility, so
     * addTab(RECORDING) must run before any setBackVisible call.
     */
    private View recordingTab = null;

    /**
     * X position of the collapsed search block: the left edge of the login button or status view,
     * minus its left margin, minus searchBarWidth, so the block ends where that view's margin
     * starts.
     */
    private int searchOffset = 0;
    /**
     * Collapsed width of the search block, read from the header_search_bar_width dimension in the
     * constructor.
     */
    private int searchBarWidth = 0;

    
    /**
     * Section last sent to the listener or passed to setSection; a tab click on this same section
     * sends nothing.
     */
    private NavigationSection currentTab = NavigationSection.HOME;
    
    /**
     * Set by a search block click and cleared when the expand animation ends or is cancelled, or
     * when the collapse animation ends.
     * onSearchStarted does nothing while it is set.
     */
    boolean searchToggling = false;

    /**
     * Does nothing while either animator runs, while a search is open, or when the clicked view is
     * not a TextView. Otherwise it maps the tab's section to HOME, EPG or RECORDING. The tab
     * highlight is not changed here; setSection does that.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            if ((collapseAnimator != null && collapseAnimator.isRunning())
                    || (expandAnimator != null && expandAnimator.isRunning())) {

            } else if (!isSearching() && (v instanceof TextView)) {
                // The tag is the NavigationSection that addTab stored on the tab.
                final NavigationSection section = (NavigationSection) v.getTag();
                if (section != currentTab) {
                    if (v.getTag() == NavigationSection.HOME) {
                        applyDeviceState(MenuAction.HOME);
                    } else if (v.getTag() == NavigationSection.TV_GUIDE) {
                        applyDeviceState(MenuAction.EPG);
                    } else if (v.getTag() == NavigationSection.RECORDING) {
                        applyDeviceState(MenuAction.RECORDING);
                    }
                    currentTab = section;

                }
            }

        }

    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Debounce in milliseconds: the nanoTime difference divided by 1,000,000. A click 600
            // ms after the last accepted one gives diff 600 and is dropped, while one 1,200 ms
            // later is accepted and resets lastClickTime. Because the constructor seeds
            // lastClickTime, clicks in the first second after construction are also dropped.
            long now = System.nanoTime();
            long diff = (now - lastClickTime) / 1000000;
            if (diff <= 1000) {                
            } else {
                lastClickTime = now;
                if (optionListener != null) {

                    // Option clicks are dropped while an expand or collapse animation is running,
                    // so the bar cannot navigate in the middle of a transition.
                    if ((collapseAnimator != null && collapseAnimator.isRunning())
                            || (expandAnimator != null && expandAnimator.isRunning())) {

                    } else {

                        if (v.equals(loginButton) && !isSearching()) {
                            optionListener.onOptionSelected(MenuAction.LOGIN);
                        } else if (v.equals(gearIcon) && !isSearching()) {
                            optionListener.onOptionSelected(MenuAction.SETTINGS);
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

                // The search block is handled outside the optionListener check, so it works even
                // without a listener. searchToggling is set only after the call, so the guard
                // inside onSearchStarted still lets this call through. The animation end handlers
                // clear the flag again.
                if (v.equals(searchBlock)) {
                    if (!searchToggling) {
                        if (isSearching()) {
                            clearSearch();
                        } else {
                            onSearchStarted("");
                        }

                        searchToggling = true;
                    }
                }
            }

        }
    };

    /**
     * The gear button
     */
    ImageView gearIcon = null;

    /**
     * Holds the tab views that addTab adds, in the order HOME, TV_GUIDE, RECORDING.
     */
    ViewGroup tabsLayout = null;

    Button loginButton = null;

    View searchBlock = null;

    private SearchBarListener optionListener = null;

    /**
     * System.nanoTime value of the last accepted click; it is used only for the debounce.
     */
    private long lastClickTime;

    /**
     * Looks up the views, connects every clickable view to actionClickListener, hides the search
     * input and icon so that only the search block shows, and adds the three tabs. It uses views,
     * backButton, statusView and resources from the superclass constructor, which runs first.
     */
    public MainActionBar(View rootView, SearchBarListener listener, SearchListener searchListener) {
        super(rootView, listener, searchListener);

        gearIcon = (ImageView) rootView.findViewById(R.id.imageView_actionbar_gear);
        gearIcon.setColorFilter(gearIcon.getResources().getColor(R.color.brand_icons_color),
                PorterDuff.Mode.SRC_ATOP);
        tabsLayout = (ViewGroup) rootView.findViewById(R.id.linearLayout_actionbar_tabs);
        loginButton = (Button) rootView.findViewById(R.id.button_login);

        searchBlock = rootView.findViewById(R.id.action_bar_search_block_stub);
        searchBlock.setClickable(true);
        searchBlock.setOnClickListener(actionClickListener);

        // last steps
        optionListener = listener;

        gearIcon.setOnClickListener(actionClickListener);
        loginButton.setOnClickListener(actionClickListener);
        backButton.setOnClickListener(actionClickListener);
        statusView.setOnClickListener(actionClickListener);

        searchBarWidth = (int) resources.getDimension(R.dimen.header_search_bar_width);

        lastClickTime = System.nanoTime();

        
        // The hint stays empty until the expand animation finishes and sets search_box_hint.
        views.searchInput.setHint("");
        views.searchInput.setText("");
        views.searchIcon.setVisibility(View.INVISIBLE);        
        views.searchContainer.setVisibility(View.INVISIBLE);

        
        addTab(NavigationSection.HOME);
        addTab(NavigationSection.TV_GUIDE);
        addTab(NavigationSection.RECORDING);

        // HOME was added first, so child 0 is the home tab.
        tabsLayout.getChildAt(0).setSelected(true);

        // A one-shot listener: on the first layout change the login and status views have real X
        // values, so updateSearchOffset can place the block, and then the listener unregisters
        // itself.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Let views update their position after rotation before we
                // apply
                // the new search animation offset
                updateSearchOffset();
                rootView.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Inflates a tab without attaching it, tags it with its section and gives it an upper-cased
     * label. Any section other than HOME or RECORDING gets the TV guide label. The recording tab
     * starts GONE until setBackVisible(true) shows it. attachTab then adds the tab to the layout.
     */
    private void addTab(NavigationSection section) {

        KDGTextView tab = (KDGTextView) LayoutInflater.from(getRootView().getContext()).inflate(
                R.layout.actionbar_menu_item, tabsLayout, false);

        tab.setTag(section);
        if (section == NavigationSection.HOME) {
            tab.setText(getRootView().getContext().getString(R.string.home_home_tab).toUpperCase());            
        } else if (section == NavigationSection.RECORDING) {
            tab.setText(getRootView().getContext().getString(R.string.home_recording_tab).toUpperCase());
            recordingTab = tab;
            recordingTab.setVisibility(View.GONE);

        } else {
            tab.setText(getRootView().getContext().getString(R.string.home_tv_guide_tab).toUpperCase());                        
        }

        attachTab(tab);
    }

    private void attachTab(View tab) {
        tabsLayout.addView(tab);
        tab.setSelected(false);
        tab.setOnClickListener(tabClickListener);
    }

    /**
     * Passes a menu action to the listener
     * 
     * @param state
     *            The selected menu action
     */
    protected void applyDeviceState(int state) {

        // The action is silently dropped when the constructor was given no listener.
        if (optionListener != null) {
            optionListener.onOptionSelected(state);
        }
    }

    /**
     * Ignored while the clear state is active or a search is open. true shows the recording tab
     * and checks the device status in place of the login button. false disables the status,
     * restores login, hides the recording tab and, if another tab is current, switches back to
     * HOME. The switch is posted to the recording tab, so it runs after this call returns. The
     * collapsed search offset is recomputed afterwards because the anchor view may have changed.
     */
    @Override
    public void setBackVisible(boolean visible) {

        if (!active && !searching) {

            if (visible) {
                loginButton.setVisibility(View.INVISIBLE);
                recordingTab.setVisibility(View.VISIBLE);
                checkDeviceStatus();
            } else {
                setStatusEnabled(false);
                loginButton.setVisibility(View.VISIBLE);
                recordingTab.setVisibility(View.GONE);
                final Runnable resetToHome = new Runnable() {

                    @Override
                    public void run() {
                        applyDeviceState(MenuAction.HOME);
                        currentTab = NavigationSection.HOME;
                    }
                };
                if (currentTab != NavigationSection.HOME) {
                    recordingTab.post(resetToHome);
                }

            }

            updateSearchOffset();
            views.searchContainer.invalidate();
        }

    }

    /**
     * Records the section and marks its tab selected with brand_color, while every other tab gets
     * sub_text_color. Tags are compared with equals, so every TextView child needs a non-null tag.
     */
    @Override
    public void setSection(NavigationSection section, String sectionTitle) {
        currentTab = section;

        // highlight the selected tab
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            View v = tabsLayout.getChildAt(i);

            if (v instanceof TextView) {

                if (v.getTag().equals(section)) {
                    v.setSelected(true);
                    ((TextView) v).setTextColor(resources.getColor(R.color.brand_color));
                } else {
                    v.setSelected(false);
                    ((TextView) v).setTextColor(resources.getColor(R.color.sub_text_color));
                }
            }
        }

        // Silently assume that titleView was already initialized by child
        // classes
        if (titleView != null) {
            titleView.setText(sectionTitle != null ? sectionTitle.trim().toUpperCase() : "");
        }
    }

    /**
     * Stores active, which is the guard in setBackVisible. When active, the title, tabs, gear and
     * login are hidden, back fades in and the search block fades out. When inactive,
     * setBackVisible restores login or status based on the inside-network state.
     */
    @Override
    public void setClearVisible(boolean active) {
        this.active = active;

        int mainVisibility = View.VISIBLE;

        if (active) {
            mainVisibility = View.INVISIBLE;
        }

        titleView.setVisibility(mainVisibility);
        tabsLayout.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
        gearIcon.setVisibility(active ? View.INVISIBLE : View.VISIBLE);

        if (active) {
            loginButton.setVisibility(View.INVISIBLE);
        } else {
            setBackVisible(InsideNetworkManager.shouldShowInsideNetwork());
        }

        ViewUtils.setFadeAlpha(backButton, active ? 1f : 0f);
        ViewUtils.setFadeAlpha(searchBlock, active ? 0f : 1f);
    }

    @Override
    public void setTitleText(String text) {
        // A null title gives an empty string; otherwise the text is trimmed and upper-cased.
        titleView.setText(text != null ? text.trim().toUpperCase() : "");
    }

    @Override
    public void onSearchStarted(String term) {

        // Runs only when no search is open and no toggle is pending. Phase one fades out the icons
        // over 200 ms, and its end listener starts phase two, the slide and widen of the search
        // block.
        if (!searching && !searchToggling) {
            super.onSearchStarted(term);

            // Lets merge all the animations together
            AnimatorSet expandAs = new AnimatorSet();

            // Fades whichever of the login button and the status view is shown, judged by the
            // login button's visibility.
            expandAs.playTogether(
                    ObjectAnimator.ofFloat(tabsLayout, View.ALPHA, new float[] { 1f, 0f }),
                    ObjectAnimator.ofFloat(gearIcon, View.ALPHA, new float[] { 1f, 0f }),
                    ObjectAnimator
                            .ofFloat(loginButton.getVisibility() == View.VISIBLE ? loginButton
                                    : statusView.view,
                                    View.ALPHA, new float[] { 1f, 0f }),
                    ObjectAnimator.ofFloat(backButton, View.ALPHA, new float[] { 0f, 1f }));
            expandAs.setDuration(200);
            expandAs.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // Move the search block next to the back button
                    int width = backButton.getWidth() + backButton.getPaddingRight();

                    searchBlock.setPivotX(searchBlock.getWidth());
                    // Stores the current X before the block moves; clearSearch and
                    // updateSearchOffset later recompute the offset themselves.
                    searchOffset = (int) searchBlock.getX();

                    PropertyValuesHolder startPosition = PropertyValuesHolder.ofFloat("x",
                            searchBlock.getX(), width);
                    PropertyValuesHolder endPosition = PropertyValuesHolder.ofFloat("width",
                            searchBlock.getWidth(), views.searchContainer.getWidth());

                    ValueAnimator slide = ValueAnimator.ofPropertyValuesHolder(startPosition);
                    slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            float x = (Float) animation.getAnimatedValue("x");
                            searchBlock.setX(x);

                        }
                    });

                    ValueAnimator expand = ValueAnimator.ofPropertyValuesHolder(endPosition);
                    expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            float x = (Float) animation.getAnimatedValue("width");
                            // The cast assumes the search block's parent is a RelativeLayout; any
                            // other parent would throw ClassCastException on the first frame.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchBlock.getLayoutParams();
                            lp.width = (int) x;
                            searchBlock.setLayoutParams(lp);

                        }
                    });

                    slide.setDuration(300);
                    expand.setDuration(300);

                    // play is called for each animator with no ordering, so slide and expand start
                    // together and both run for 300 ms.
                    AnimatorSet as = new AnimatorSet();
                    as.play(slide);
                    as.play(expand);
                    as.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            collapseAnimator = null;

                            views.searchInput.setHint(resources
                                    .getString(R.string.search_box_hint));

                            // Swaps the block for the real search container, now showing its hint,
                            // then gives it focus and the keyboard. Only after this can a new
                            // toggle start.
                            ViewUtils.setFadeAlpha(searchBlock, 0);
                            ViewUtils.setFadeAlpha(views.searchContainer, 1);

                            views.searchInput.requestFocus();
                            showKeyboard();

                            searchToggling = false;

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                            expandAnimator = null;
                            searchToggling = false;

                        }
                    });

                    expandAnimator = as;
                    expandAnimator.start();

                    // Applies the final alpha values of phase one again through
                    // ViewUtils.setFadeAlpha once phase two has started.
                    ViewUtils
                            .setFadeAlpha(loginButton.getVisibility() == View.VISIBLE ? loginButton
                                    : statusView.view,
                                    0);
                    ViewUtils.setFadeAlpha(gearIcon, 0);
                    ViewUtils.setFadeAlpha(tabsLayout, 0);
                    ViewUtils.setFadeAlpha(backButton, 1);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            expandAs.start();
        }

    }

    /**
     * Uses the same formula as clearSearch. For example, a login button at x 900 with a left
     * margin of 16 and a searchBarWidth of 300 gives an offset of 584, so the block's right edge
     * sits at 884, where the margin begins.
     */
    private void updateSearchOffset() {

        if (InsideNetworkManager.shouldShowInsideNetwork()) {

            searchOffset = (int) (statusView.view.getX() - statusView.getLayoutParams().leftMargin)
                    - searchBarWidth;
        } else {
            searchOffset = (int) (loginButton.getX() - ((RelativeLayout.LayoutParams) loginButton
                    .getLayoutParams()).leftMargin)
                    - searchBarWidth;
        }

        searchBlock.setX(searchOffset);

    }

    @Override
    public void clearSearch() {
        // Skipped entirely while an expand or collapse is running, because both are stored in
        // expandAnimator.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            return;
        }

        super.clearSearch();
        views.searchInput.setHint("");
        views.searchInput.setText("");
        views.searchIcon.setVisibility(View.INVISIBLE);

        if (expandAnimator == null || !expandAnimator.isRunning()) {

            if (InsideNetworkManager.shouldShowInsideNetwork()) {
                searchOffset = (int) (statusView.view.getX() - statusView.getLayoutParams().leftMargin)
                        - searchBarWidth;
            } else {
                searchOffset = (int) (loginButton.getX() - ((RelativeLayout.LayoutParams) loginButton
                        .getLayoutParams()).leftMargin)
                        - searchBarWidth;
            }

            // One animator drives both x and width, from the search container's current bounds
            // back to the collapsed offset and searchBarWidth, over 300 ms.
            PropertyValuesHolder startPosition = PropertyValuesHolder.ofFloat("x",
                    views.searchContainer.getX(), searchOffset);
            PropertyValuesHolder endPosition = PropertyValuesHolder.ofFloat("width",
                    views.searchContainer.getWidth(), searchBarWidth);

            final ValueAnimator slide = ValueAnimator.ofPropertyValuesHolder(startPosition,
                    endPosition);

            slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float x = (Float) animation.getAnimatedValue("x");
                    float width = (Float) animation.getAnimatedValue("width");
                    searchBlock.setX(x);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchBlock.getLayoutParams();
                    lp.width = (int) width;
                    searchBlock.setLayoutParams(lp);

                }
            });
            slide.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                    // At the start the container is hidden and the search block is shown in its
                    // place, so the block is the view that shrinks.
                    ViewUtils.setFadeAlpha(views.searchContainer, 0);
                    ViewUtils.setFadeAlpha(searchBlock, 1);

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // When the slide ends, a 200 ms fade brings back the tabs, the gear and either
                    // login or status (chosen by the inside-network state), and fades out back.
                    expandAnimator = null;

                    AnimatorSet as = new AnimatorSet();
                    as.playTogether(
                            ObjectAnimator.ofFloat(tabsLayout, View.ALPHA, new float[] { 0f, 1f }),
                            ObjectAnimator.ofFloat(gearIcon, View.ALPHA, new float[] { 0f, 1f }),
                            ObjectAnimator.ofFloat(
                                    !InsideNetworkManager.shouldShowInsideNetwork() ? loginButton : statusView.view,
                                    View.ALPHA, new float[] { 0f, 1f }), ObjectAnimator.ofFloat(
                                    backButton, View.ALPHA,
                                    new float[] { 1f, 0f }));

                    as.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A new toggle can start only at the end of this fade. setBackVisible
                            // then settles the login, status and recording tab visibility.
                            expandAnimator = null;
                            searchToggling = false;
                            setBackVisible(InsideNetworkManager.shouldShowInsideNetwork());

                            ViewUtils.setFadeAlpha(gearIcon, 1);
                            ViewUtils.setFadeAlpha(tabsLayout, 1);
                            ViewUtils.setFadeAlpha(backButton, 0);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    });

                    as.setDuration(200);
                    as.start();
                    expandAnimator = animation;

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });

            slide.setDuration(300);
            slide.start();
            // Stored in expandAnimator so that the click listeners and the guard at the top of
            // this method treat the collapse as running.
            expandAnimator = slide;
        }

    }

    @Override
    public View getCustomView() {
        // The gear icon is returned as this bar's custom view.
        return gearIcon;
    }

    /**
     * Does nothing here; on this bar the search opens only through the search block.
     */
    @Override
    public void setSearchClickListener(boolean show, View.OnClickListener listener) {
        
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        // No search enable on this menu
    }

}
