/*
 * Hosts the app's main screen: a content container for the current section, a player container and
 * a search container that sits above the content. Action bar, phone menu and back key input all go
 * through one dispatcher, which swaps section fragments, records the previous section and keeps
 * the app-wide current screen and the action bar title in step. Playback, login, device picking
 * and recording requests are checked against network, session and device state first, and the
 * result is shown as an error dialog, a login dialog or a status banner. The fragment manager, the
 * current screen, the previous section and the dialogPending, stateSaved and popupShowing flags
 * are shared across these paths. Listeners are registered in onStart and removed in onStop.
 */
package com.seldevel.kdg.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.WebViewFragment;
import com.seldevel.kdg.actionbar.MainActionBar;
import com.seldevel.kdg.actionbar.MenuAction;
import com.seldevel.kdg.actionbar.PlayerActionBar;
import com.seldevel.kdg.actionbar.SearchActionBar;
import com.seldevel.kdg.actionbar.SearchBarListener;
import com.seldevel.kdg.devicepicker.DevicePickerPopup;
import com.seldevel.kdg.activities.abs.AbstractKalturaActivity;
import com.seldevel.kdg.activities.abs.ActivityDialogHost;
import com.seldevel.kdg.activities.abs.ProgramActionListener;
import com.seldevel.kdg.dialogs.ErrorDialogFragment;
import com.seldevel.kdg.dialogs.LoginDialogFragment;
import com.seldevel.kdg.dialogs.PhoneMenuDialogFragment;
import com.seldevel.kdg.dialogs.ProgramInfoDialogFragment;
import com.seldevel.kdg.dialogs.ToastStyle;
import com.seldevel.kdg.dialogs.WelcomeDialogFragment;
import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;
import com.seldevel.kdg.fragments.epg.EpgFragment;
import com.seldevel.kdg.fragments.epg.detail.EpgDetailFragment;
import com.seldevel.kdg.fragments.home.HomeFragment;
import com.seldevel.kdg.fragments.overlay.StatusOverlay;
import com.seldevel.kdg.fragments.overlay.StatusOverlayDismissListener;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import com.seldevel.kdg.fragments.player.PendingActionRunnable;
import com.seldevel.kdg.fragments.recording.RecordingFragment;
import com.seldevel.kdg.fragments.recording.actions.RecordingDeleteHandler;
import com.seldevel.kdg.fragments.recording.actions.RecordingPopupWindow;
import com.seldevel.kdg.fragments.recording.mapping.RecordingTypeMapper;
import com.seldevel.kdg.fragments.search.SearchResultFragment;
import com.seldevel.kdg.fragments.settings.SettingsActionHandler;
import com.seldevel.kdg.fragments.settings.SettingsFragment;
import com.seldevel.kdg.fragments.settings.SettingsPopup;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.MainMenuLoader;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.MenuChannelState;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.logic.api.KDGNetworkStateReceiver;
import com.seldevel.kdg.navigation.NavigationSection;
import com.seldevel.kdg.player.MediaProgramListener;
import com.seldevel.kdg.resources.SearchListener;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.analytics.AnalyticsManager;
import com.seldevel.kdg.util.analytics.event.ActionEvent;
import com.seldevel.kdg.util.analytics.event.FormattedEvent;
import com.seldevel.kdg.util.analytics.event.ScreenName;
import com.seldevel.kdg.widget.common.KDGTextView;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspLoginFlowManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.polling.StatePoller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the action bar's listener, the dialog host for status banners and recording results, the
 * program action listener, the search listener, the network status observer and the device session
 * callback, so most of the activity's work starts from these interface methods.
 */
public class MainActivity extends AbstractKalturaActivity implements SearchBarListener, ActivityDialogHost, ProgramActionListener, SearchListener, InsideNetworkManager.StatusRefreshListener, KdspDeviceManager.KdspSessionStatusCallback
{
    private static final String LOG_TAG = "MainActivity";
    /**
     * Time in milliseconds that blockDialogsBriefly keeps dialogPending set; with 700, a second
     * tap within 0.7 s on a program or on play-with-login opens no second dialog.
     */
    private final int menuDelayMillis = 700;
    /**
     * Cached in onCreate; every transaction on the content, player and search containers and every
     * dialog shown by tag goes through this manager.
     */
    public FragmentManager fragmentManager;
    /**
     * The screen that was current before the latest navigateTo call; onBackPressed on the settings
     * screen navigates back to it. Starts at HOME.
     */
    public NavigationSection currentSection = NavigationSection.HOME;
    /**
     * Set by blockDialogsBriefly and cleared by its delayed runnable; showProgramInfoDialog and
     * playWithLogin do nothing while it is true.
     */
    public boolean dialogPending;
    /**
     * Built in onCreate from the inflated action bar layout; its concrete class depends on the
     * layout's root view id, and it receives the title, search mode and visibility updates.
     */
    public SearchActionBar actionBarController;
    /**
     * Banner layout inflated once without a parent; updateMessagePopupParent moves it between the
     * activity window and a dialog window before each message.
     */
    private View popupView;
    /**
     * Looked up once in onCreate and used by playProgram, while the other methods call
     * getPlayerFragment each time for the current player.
     */
    private MediaProgramListener        playerFragment;
    /**
     * True from onSaveInstanceState until onStart or onRestoreInstanceState. While it is set,
     * onGotDefaultProfile and onGotErrorResponse show nothing, because showing a dialog fragment
     * after state is saved throws.
     */
    private boolean                     stateSaved;
    /**
     * Keeps onSessionChanged from stacking token-expired alerts; set when the alert is shown and
     * cleared only when its OK button is tapped.
     */
    private boolean                     tokenExpiredShown;
    /**
     * Status overlay whose banner, text and icon fields point into popupView; showDialog,
     * showDialogWithFragment and handleDialogResult show their messages through it.
     */
    private StatusOverlay               popupHelper;
    /**
     * Created in onCreate on the UI thread and used by blockDialogsBriefly to clear dialogPending
     * later.
     */
    private Handler handler;
    /**
     * Singleton taken at field initialization; the recording popup uses it to look up recordings
     * and send record requests.
     */
    KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();
    /**
     * True while the recording tooltip opened by showRecordingTooltip is considered visible;
     * cleared in onStatusRefresh. While true, onGotDefaultProfile opens no second tooltip.
     */
    private boolean popupShowing;

    /**
     * Setup runs in this order: content view, custom action bar, back stack listener, first
     * section fragment, orientation lock, status banner, and a welcome message from the launching
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Remember-me is switched off every time this activity is created, including recreation
        // after a configuration change.
        SeldevelSDK.getClientSettings().session.setRememberMe(false);
        this.fragmentManager = this.getFragmentManager();
        setContentView(R.layout.activity_main);

        // initialize ActionBar
        ActionBar actionBar = getActionBar();
        // Inflated with a null parent so the returned view is the layout's root, whose id tells
        // which action bar variant the device's layout provides.
        View root = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        // The tablet id gets a MainActionBar and the phone id a PlayerActionBar; this activity is
        // passed as both listener arguments.
        actionBarController = root.getId() == R.id.actionBarTablet ? new MainActionBar(root, this, this) : root.getId() == R.id.actionBarPhone ? new PlayerActionBar(root, this, this) : null;
        actionBar.setCustomView(actionBarController.getRootView());

        // Keeps the action bar in step with the back stack: with no entries a section fragment is
        // on top, so clear is hidden, search enabled and the screen reported to analytics; with
        // entries a pushed page is on top, so clear is shown and search disabled.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (MainActivity.this.fragmentManager.getBackStackEntryCount() == 0)
                {
                    actionBarController.setClearVisible(false);
                    actionBarController.setSearchEnabled(true);
                    sendCurrentMainScreen();
                }
                else
                {
                    actionBarController.setClearVisible(true);
                    actionBarController.setSearchEnabled(false);
                }
                // Runs after either branch, so each push or pop also refreshes the player's state
                // machine.
                onDataRefresh();
            }
        });
        // Set before the first-launch check, so updateTitle below reads HOME on a fresh start and
        // on recreation alike.
        KdgApplication.setCurrentScreen(NavigationSection.HOME);

        // populate home screen if initial launch
        if (savedInstanceState == null)
        {
            // On a fresh start only; on recreation the framework restores the content fragment
            // itself, and adding another here would replace it.
            Fragment fragment = HomeFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.main_content_container, fragment).commit();
            // The player fragment is looked up in its container in both branches; the cast expects
            // the player container to hold a PlayerFragment or nothing.
            playerFragment = (PlayerFragment) fragmentManager.findFragmentById(R.id.main_player_container);
            // Allows the player to auto-rotate from the start; showProgramInfoDialog turns this
            // off while its dialog is open.
            setPlayerFlag(true);
        }
        else
        {
            playerFragment = (PlayerFragment) fragmentManager.findFragmentById(R.id.main_player_container);
        }
        // Runs the replace committed above right away, so the content container holds its fragment
        // before the title is set and before later lookups by id.
        fragmentManager.executePendingTransactions();
        this.updateTitle();
        // Tablets are locked to sensor landscape and phones to portrait; updatePopupTopMargin
        // chooses how to measure the banner's top margin from this requested orientation.
        setRequestedOrientation(DeviceUtils.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force screen orientation for device

        // initialize popupView
        LayoutInflater popupInflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to a window only when a message is shown.
        popupView = popupInflater.inflate(R.layout.callback_popup, null);

        StatusOverlay overlay = new StatusOverlay();
        // A weak reference, so the overlay does not keep this activity from being garbage
        // collected; handleDialogResult checks it before use.
        overlay.activityRef = new WeakReference<>(this);
        overlay.banner = (LinearLayout)popupView.findViewById(R.id.popup_layout);
        overlay.messageText = (KDGTextView)popupView.findViewById(R.id.popup_text);
        overlay.icon = (ImageView)popupView.findViewById(R.id.popup_close);
        // The close icon is optional in the layout; when present, tapping it dismisses the
        // overlay.
        if (overlay.icon != null)
        {
            overlay.icon.setOnClickListener(new StatusOverlayDismissListener(overlay));
        }
        popupHelper = overlay;

        // A Handler created with no arguments posts to the thread that creates it, here the UI
        // thread, so the runnable in blockDialogsBriefly touches dialogPending on that thread.
        handler = new Handler();
        // TextUtils.isEmpty is true for both null and the empty string, so the welcome dialog
        // opens only when the extra carries text.
        if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("SHOW_WELCOME_MESSAGE_FROM_BE_EXTRA")))
        {
            showWelcomeMessage(getIntent().getExtras().getString("SHOW_WELCOME_MESSAGE_FROM_BE_EXTRA"));
        }
    }

    /**
     * The empty-default-profile flag set during login is consumed once and reset before the
     * tooltip opens, so a second attach does not reopen it. At this point the action bar anchor
     * used by the picker popup is attached to a window.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (KdspLoginFlowManager.getInstance().isGotEmptyDefaultProfile())
        {
            KdspLoginFlowManager.getInstance().setGotEmptyDefaultProfile(false);
            showRecordingTooltip(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * The persistable overload sets the flag too, so dialogs stay suppressed whichever overload
     * the framework calls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        stateSaved = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Cleared after the base class restores state; onStart clears it as well.
        this.stateSaved = false;
    }

    /**
     * Key handling applies only while a player fragment is present; otherwise the key goes
     * straight to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        PlayerFragment playerFragment = this.getPlayerFragment();
        if (playerFragment != null)
        {
            boolean handled = false;
            boolean show = false;

            // Media play and pause keys toggle playback only when the player is fullscreen or the
            // multitask player is visible, and then show the docks.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
            {
                if (playerFragment.isFullscreen || playerFragment.isMultitaskVisible())
                {
                    // A playing player is paused; any other state calls restartPlayback.
                    if(playerFragment.playerController.isPlaying())
                    {
                        playerFragment.playerController.pausePlayback();
                    }
                    else
                    {
                        playerFragment.playerController.restartPlayback();
                    }
                    show = true;
                }
                // Media keys count as handled even when nothing was toggled, so the base class
                // never receives them while a player exists.
                handled = true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE)
            {
                // In fullscreen with hidden docks, a PendingActionRunnable is posted after the
                // platform's short animation time; outside fullscreen the docks are shown at once.
                if (playerFragment.isFullscreen)
                {
                    if (!playerFragment.playerControls.docksVisible)
                    {
                        SeldevelSDK.getMainHandler().postDelayed(new PendingActionRunnable(playerFragment), playerFragment.getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
                    }
                }
                else
                {
                    show = true;
                }

                // For volume keys the controls manager decides whether the key is consumed; when
                // it returns false the key falls through to the base class and the system volume
                // handling.
                handled = playerFragment.controlsManager.handleKeyEvent(event);
            }

            // Both arguments true; used after a playback toggle and after a volume key outside
            // fullscreen.
            if (show)
                playerFragment.playerControls.animateDocks(true, true);

            if (handled)
            {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Action bar entry point; it adds nothing and forwards to the same dispatcher the phone menu
     * uses.
     */
    @Override
    public final void onOptionSelected(int action)
    {
        handleMenuAction(action);
    }

    /**
     * Dispatches on MenuAction codes; a code that matches no branch does nothing.
     */
    private void handleMenuAction(int action)
    {
        if (action == MenuAction.PHONE_MENU)
        {
            showPhoneMenu();
        }
        else if (action == MenuAction.HOME)
        {
            // The analytics event is sent before navigating, for each of the four actions that
            // reportPageOpened knows.
            reportPageOpened(action);
            navigateTo(action);
        }
        else if (action == MenuAction.EPG)
        {
            reportPageOpened(action);
            navigateTo(action);
        }
        else if (action == MenuAction.LOGIN)
        {
            // Opens login with no media; after a successful login loadChannelsThen ends in
            // playProgram(null, null, null), which returns at its null check, so only the login
            // and favorites refresh take effect.
            playWithLogin(null, null, null);
        }
        else if (action == MenuAction.SEARCH)
        {
            reportPageOpened(action);
            showSearchResults();
        }
        else if (action == MenuAction.CLEAR_SEARCH)
        {
            clearSearch();
        }
        else if (action == MenuAction.BACK)
        {
            // Pops one pushed page at most and refreshes a recording list that comes back on top.
            popBackStackAndRefresh();
        }
        else if (action == MenuAction.SETTINGS)
        {
            reportPageOpened(action);
            // Tablets get a popup anchored to the action bar, phones a full settings fragment that
            // replaces the current section.
            if (DeviceUtils.isTablet())
            {
                showSettingsPopup();
            }
            else
            {
                navigateTo(action);
            }
        }
        else if (action == MenuAction.RECORDING)
        {
            // reconnect first if needed; the action is repeated once the profile arrives
            if (tryReconnect(createProfileCallback(action)))
            {
                return;
            }
            // The remaining checks run in this order and the first match wins: a device error
            // response, then an empty device list, then an empty default profile, then plain
            // navigation.
            if (KdspDeviceManager.getInstance().isGotErrorResponse())
            {
                // The error dialogs in this activity share the "outofhome" tag.
                ErrorDialogFragment.showRecordingFailedWithReconnect(fragmentManager, "outofhome");
                dismissPhoneMenu();
                return;
            }
            // With no devices the recording screen still opens; only the phone menu is closed in
            // addition.
            if (KdspDeviceManager.getInstance().getFilteredDevices().isEmpty())
            {
                navigateTo(MenuAction.RECORDING);
                dismissPhoneMenu();
                return;
            }
            // default profile is empty: show the error dialog and the tooltip when it is pressed
            if (KdspDeviceManager.getInstance().isDefaultProfileEmpty())
            {
                ErrorDialogFragment.showWithDismissAction(getFragmentManager(), "outofhome", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showRecordingTooltip(true);
                    }
                });
                dismissPhoneMenu();
                return;
            }
            // in all other cases just navigate to recording
            navigateTo(MenuAction.RECORDING);
        }
        else if (action == MenuAction.DEVICE_PICKER)
        {
            // reconnect first if needed, otherwise show the device picker
            if (!tryReconnect((AbsKdspAPIResponse)null))
            {
                // createDevicePopup shows the picker or an error dialog by itself, so its return
                // value is not needed here.
                createDevicePopup(false);
            }
        }
    }

    /**
     * Callback for a reconnect started from a menu action. On data it replays the same action;
     * tryReconnect has already cleared the reconnect flag, so the replay goes on to the device
     * checks instead of reconnecting again.
     */
    private AbsKdspAPIResponse<ProfileResponse> createProfileCallback(final int action)
    {
        return new AbsKdspAPIResponse<ProfileResponse>()
        {
            @Override
            public void onData(KdspAPIManager.APIResponse<ProfileResponse> response)
            {
                // runOnUiThread moves the fragment work onto the UI thread whatever thread
                // delivers the response.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleMenuAction(action);
                    }
                });
            }

            @Override
            public void onError(ApiManager.ErrorType errorType)
            {
                // A missing connection is dropped silently, so neither the phone menu nor an error
                // dialog changes.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR)
                {
                    return;
                }
                // Any other error closes the phone menu and shows the reconnect error dialog.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissPhoneMenu();
                        ErrorDialogFragment.showRecordingFailedWithReconnect(fragmentManager, "outofhome");
                    }
                });
            }
        };
    }

    /**
     * Returns true only when the device manager asks for a reconnect; the request is started and
     * the flag cleared, so the next call returns false until the manager sets it again.
     */
    private static boolean tryReconnect(AbsKdspAPIResponse<ProfileResponse> requestProfileCallback)
    {
        if (KdspDeviceManager.getInstance().shouldTryToReconnect())
        {
            KdspLoginFlowManager.getInstance().requestKdspDeviceWithEndCallback(requestProfileCallback);
            KdspDeviceManager.getInstance().setTryToReconnect(false);
            return true;
        }
        return false;
    }

    /**
     * Maps HOME, EPG, SEARCH and SETTINGS to their page labels; any other action leaves the value
     * null and sends no event.
     */
    private static void reportPageOpened(int action)
    {
        String eventValue = null;

        if (action == MenuAction.HOME)
        {
            eventValue = "Home Page";
        }
        else if (action == MenuAction.EPG)
        {
            eventValue = "EPG";
        }
        else if (action == MenuAction.SEARCH)
        {
            eventValue = "Search";
        }
        else if (action == MenuAction.SETTINGS)
        {
            eventValue = "Settings page";
        }
        if (eventValue != null)
        {
            AnalyticsManager.getInstance().trackEvent(new ActionEvent("Menu", "Open page", eventValue));
        }
    }

    /**
     * No-op when the phone menu is not shown; the instanceof test also covers a null lookup.
     */
    private void dismissPhoneMenu()
    {
        Fragment fragment = fragmentManager.findFragmentByTag(PhoneMenuDialogFragment.TAG);
        if (fragment instanceof PhoneMenuDialogFragment)
        {
            ((PhoneMenuDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Back is consumed by the first match in this chain: phone menu, search mode, fullscreen
     * player, pushed page, EPG or settings section. Only when none matches does the activity
     * finish.
     */
    @Override
    public void onBackPressed()
    {
        // is phone menu open?
        Fragment menu = fragmentManager.findFragmentByTag(PhoneMenuDialogFragment.TAG);
        if (menu != null)
        {
            dismissPhoneMenu();
            return;
        }

        // are we searching?
        if (actionBarController.isSearching())
        {
            clearSearch();
            return;
        }

        // is player full screen?
        boolean handled = false;
        PlayerFragment player = this.getPlayerFragment();
        if (player != null)
        {
            if (player.isFullscreen)
            {
                // Fullscreen is left instead of navigating, so a second back press is needed to
                // leave the screen.
                player.minimizePlayer(false);
                handled = true;
            }
        }

        if (handled)
            return;

        // do we have something to remove
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            popBackStackAndRefresh();
            return;
        }

        // is this not the home tab?
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_content_container);
        // EPG always returns to home. Settings returns to the section stored in currentSection;
        // for example home, then EPG, then settings stores TV_GUIDE, and back reopens the EPG.
        // Home and recording fall through to finishing.
        if (fragment instanceof EpgFragment)
        {
            navigateTo(MenuAction.HOME);
            handled = true;
        }
        else if (fragment instanceof SettingsFragment)
        {
            if (currentSection == NavigationSection.HOME)
            {
                navigateTo(MenuAction.HOME);
            }
            else if (currentSection == NavigationSection.TV_GUIDE)
            {
                navigateTo(MenuAction.EPG);
            }
            else if (currentSection == NavigationSection.RECORDING)
            {
                navigateTo(MenuAction.RECORDING);
            }
            handled = true;
        }

        if (handled)
            return;

        // if we got all the way here, then quit the app...
        if (SeldevelSDK.getApiClient() != null && SeldevelSDK.getApiClient().configured)
        {
            SeldevelSDK.getApiClient().configured = false;
        }
        super.onBackPressed();
    }

    /**
     * Each resume refreshes favorite flags while connected, then reloads the channel menu if the
     * stored interval has passed since the last load.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (InsideNetworkManager.isConnected())
        {
            // refresh favorite-data
            final Map<String, Boolean> favoriteMap = new HashMap<>();
            // Read through an unmodifiable view of the shared list, which stops this loop from
            // changing it.
            for (Media media : Collections.unmodifiableList(MediaListManager.getInstance().medias))
            {
                favoriteMap.put(media.getId(), false);
            }
            // Asks for as many favorites as there are known media.
            ApiManager.getInstance().getFavorites(Collections.unmodifiableList(MediaListManager.getInstance().medias).size(), new ApiManager.TypedCallback<List<Media>>()
            {

                // Errors leave the favorite flags as they were.
                @Override
                public void onError(ApiManager.ErrorType type)
                {
                }

                @Override
                public void onSuccess(ApiManager.ResponseWrapper<List<Media>> response)
                {
                    // A finishing activity skips the update, so no fragment work runs while the
                    // activity is being torn down.
                    if (isFinishing())
                        return;

                    for (Media fav : response.getResponse())
                    {
                        favoriteMap.put(fav.getId(), true);
                    }
                    MediaListManager.getInstance().setFavoriteStates(favoriteMap);

                    // Home refreshes its adapter later rather than at once; the player refreshes
                    // its channels.
                    Fragment fragment = fragmentManager.findFragmentById(R.id.main_content_container);
                    if (fragment instanceof HomeFragment)
                    {
                        ((HomeFragment) fragment).refreshAdapterLater();
                    }
                    PlayerFragment player = getPlayerFragment();
                    if (player != null)
                    {
                        player.refreshChannels();
                    }
                }
            });
        }

        // update channels menu?
        final MenuChannelState state = MenuChannelState.getInstance();
        // Zero means the value was not loaded yet, so the stored value is read once and then kept
        // in the shared state.
        if (state.lastLoadTime == 0)
            state.lastLoadTime = AppPreferences.getLong(AppPreferences.PrefKey.MENU_CHANNEL_LOAD_TIME, 0L);
        // When nothing is stored, the default interval is 43200000 ms, which is 12 hours.
        if (state.updateIntervalMillis == 0)
            state.updateIntervalMillis = AppPreferences.getLong(AppPreferences.PrefKey.MENU_CHANNEL_UPDATE_TIME, 43200000L);

        // A last load time of zero means no load is recorded, so no refresh is started here. With
        // a last load at t and the default interval, a refresh starts only once the clock passes t
        // plus 43200000 ms.
        boolean needRefresh = state.lastLoadTime != 0 && System.currentTimeMillis() > state.lastLoadTime + state.updateIntervalMillis;

        if (needRefresh)
        {
            refreshMenuChannels();
        }

    }

    /**
     * Starts a menu load whose error and loading callbacks are ignored. Messages from the loader
     * appear as the welcome dialog, and when the menu arrives a visible EPG or home screen is
     * rebuilt by navigating to it again, which creates a fresh fragment.
     */
    public final void refreshMenuChannels()
    {
        new MainMenuLoader(this).startWithCallback(new MainMenuLoader.MainMenuCallback()
        {

            @Override
            public final void showErrorWithRetry(Runnable _retryRunnable, ApiManager.ErrorType errorType)
            {
                // ignore
            }

            @Override
            public final void showLoading()
            {
                // ignore
            }

            @Override
            public final void showMessage(String s)
            {
                // Skipped while finishing, because showing a dialog fragment then is pointless.
                if (!isFinishing())
                {
                    showWelcomeMessage(s);
                }
            }


            @Override
            public final void onMenuLoaded()
            {
                Fragment fragment = fragmentManager.findFragmentById(R.id.main_content_container);

                if (fragment instanceof EpgFragment)
                {
                    navigateTo(MenuAction.EPG);
                }
                else if (fragment instanceof HomeFragment)
                {
                    navigateTo(MenuAction.HOME);
                }
            }
        });
        // Checked right after the loader starts, not in its callback. The extra is removed before
        // onSessionChanged(true), so the token-expired alert appears once per launch intent.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("RELOGIN_HAPPENDS_EXTRA"))
        {
            getIntent().removeExtra("RELOGIN_HAPPENDS_EXTRA");
            onSessionChanged(true);
        }
    }

    /**
     * Records where the user came from, sets the app-wide current screen, swaps the section
     * fragment, updates the title, refreshes the player and closes the phone menu. Codes other
     * than HOME, EPG and RECORDING all select SETTINGS.
     */
    protected final void navigateTo(int menuItem_ID)
    {
        // The previous section is kept when settings is opened again from settings, so back from
        // settings still returns to the section before it. For example EPG then settings stores
        // TV_GUIDE, and a second settings tap keeps it.
        if (menuItem_ID != MenuAction.SETTINGS || KdgApplication.getCurrentScreen() != NavigationSection.SETTINGS)
            this.currentSection = KdgApplication.getCurrentScreen();

        // set the current screen
        if (menuItem_ID == MenuAction.HOME)
            KdgApplication.setCurrentScreen(NavigationSection.HOME);
        else if (menuItem_ID == MenuAction.EPG)
            KdgApplication.setCurrentScreen(NavigationSection.TV_GUIDE);
        else if (menuItem_ID == MenuAction.RECORDING)
            KdgApplication.setCurrentScreen(NavigationSection.RECORDING);
        else
            KdgApplication.setCurrentScreen(NavigationSection.SETTINGS);

        // display fragment
        showCurrentSectionFragment();
        // The title is read from the current screen set above, so it must run after the screen
        // update.
        this.updateTitle();
        onDataRefresh();
        dismissPhoneMenu();
    }

    /**
     * Called after each back stack change and after each navigation, so the player's state machine
     * sees each screen switch.
     */
    @Override
    public final void onDataRefresh()
    {
        PlayerFragment player = getPlayerFragment();
        if (player != null)
        {
            player.playerStateMachine.refresh();
        }
    }

    /**
     * A new fragment is created on every call; an unmatched screen leaves it null, and
     * showFragment then does nothing.
     */
    private void showCurrentSectionFragment()
    {
        AbstractKalturaFragment fragment = null;
        switch (KdgApplication.getCurrentScreen())
        {
            case HOME:
                fragment = HomeFragment.newInstance();
                break;
            case TV_GUIDE:
                EpgFragment epgFrag = EpgFragment.newInstance();
                fragment = epgFrag;
                break;
            case SETTINGS:
                fragment = SettingsFragment.newInstance();
                break;
            case RECORDING:
                RecordingFragment recordingFragment = RecordingFragment.newInstance();
                fragment = recordingFragment;
                break;
            default:
                break;
        }
        showFragment(fragment);
    }

    /**
     * Null does nothing. Otherwise all pushed pages are removed and the content fragment replaced,
     * with each step executed at once so the new fragment is in place when this returns.
     */
    public final void showFragment(Fragment fragment)
    {
        if (fragment != null)
        {
            // remove any previously loaded fragments from Backstack, if we had any
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.executePendingTransactions();

            // switch
            fragmentManager.beginTransaction().replace(R.id.main_content_container, fragment).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Adds the removal of the "login" dialog to the caller's transaction, so the dialog and the
     * page that replaces it change in one step; with no such dialog the transaction is left
     * unchanged.
     */
    public final void removeLoginDialog(FragmentTransaction transaction)
    {
        Fragment fragment = fragmentManager.findFragmentByTag("login");
        if (fragment != null && fragment instanceof DialogFragment)
        {
            transaction.remove(fragment);
        }
    }

    /**
     * Pushes a page over the current section with a back stack entry, removing the login dialog in
     * the same transaction; the back stack listener then shows clear and disables search.
     */
    public final void addFragmentToBackStack(Fragment fragment)
    {
        if (fragment != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.main_content_container, fragment);
            removeLoginDialog(transaction);

            transaction.addToBackStack(null);
            // A plain commit, unlike showFragment, so this throws if called after state is saved.
            transaction.commit();

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Safe to call on an empty back stack, where it only runs pending transactions and the
     * recording refresh.
     */
    public final void popBackStackAndRefresh()
    {
        // do we have something to remove
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_content_container);
        // The recording list is refreshed on return, since a page pushed over it may have changed
        // recordings.
        if (fragment instanceof RecordingFragment)
        {
            ((RecordingFragment) fragment).refresh();
        }
    }

    /**
     * Looked up on each call, so it reflects the player container's current content; null when the
     * container is empty or holds another fragment type.
     */
    final PlayerFragment getPlayerFragment()
    {
        PlayerFragment fragment = null;

        Fragment playerFrag = fragmentManager.findFragmentById(R.id.main_player_container);
        if (playerFrag != null && playerFrag instanceof PlayerFragment)
        {
            fragment = (PlayerFragment) playerFrag;
        }

        return fragment;
    }

    /**
     * assigns a title to the ActionBar based on the currently visible content window
     */
    private void updateTitle()
    {
        String title = null;
        switch (KdgApplication.getCurrentScreen())
        {
            case HOME:
                title = getString(R.string.home_home_tab);
                break;
            case TV_GUIDE:
                title = getString(R.string.home_tv_guide_tab);
                break;
            case SETTINGS:
                title = getString(R.string.settings);
                break;
            case RECORDING:
                title = getString(R.string.home_recording_tab);
                break;
            default:
                break;
        }
        this.setTitle(title);
    }

    /**
     * Routes every title change into the action bar together with the current screen instead of
     * the activity's own title.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        this.actionBarController.setSection(KdgApplication.getCurrentScreen(), title.toString());
    }

    /**
     * Resolves the string resource and goes through the CharSequence overload.
     */
    @Override
    public void setTitle(int titleId)
    {
        this.setTitle(this.getString(titleId));
    }

    /**
     * Nothing happens without media or an analytics event. When the network manager reports no
     * connection, login runs first and playback is retried after it.
     */
    @Override
    public final void playProgram(Media media, EPGProgram program, ActionEvent event)
    {
        if (media == null || event == null)
            return;

        // play requested program
        if (InsideNetworkManager.isConnected())
        {
            // In state STATE_OTHER playback starts directly; any other state is blocked by the
            // out-of-network dialog unless that check is disabled.
            if (InsideNetworkManager.getNetworkState() == KDGNetworkStateReceiver.NetworkState.STATE_OTHER)
            {
                if (playerFragment != null)
                {
                    // The caller's event is tracked only when playback really starts; a missing
                    // player fragment means neither tracking nor playback.
                    AnalyticsManager.getInstance().trackEvent(event);
                    playerFragment.onMediaProgramSelected(media, program);
                }
            }
            else
            {
                if (!InsideNetworkManager.isOutOfNetworkCheckDisabled())
                {
                    DialogFragment dialog = new ErrorDialogFragment();
                    dialog.show(fragmentManager, "outofhome");
                    // The blocked case tracks its own player error event instead of the caller's.
                    AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Player error : %s", "Out of home"));
                }
                else if (playerFragment != null)
                {
                    AnalyticsManager.getInstance().trackEvent(event);
                    playerFragment.onMediaProgramSelected(media, program);
                }
            }
        }
        else
        {
            playWithLogin(media, program, event);
        }
    }

    /**
     * Clears stateSaved so dialogs may show again, and registers with the device manager and the
     * network manager; onStop undoes both in reverse order.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        stateSaved = false;
        KdspDeviceManager.getInstance().addListener(this);
        InsideNetworkManager.getInstance(this).onResume();
        InsideNetworkManager.getInstance(this).addObserver(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        InsideNetworkManager.getInstance(this).removeObserver(this);
        InsideNetworkManager.getInstance(this).onPause();
        KdspDeviceManager.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The action bar built in onCreate goes with this activity, so its listeners go too.
        KdspDeviceManager.getInstance().removeListener(actionBarController);
        KdspLoginFlowManager.getInstance().removeListener(actionBarController);
        StatePoller.getInstance().removeListener(actionBarController);
    }

    /**
     * Passes the status change to the player, shows the action bar's back control only when the
     * network manager says to, and clears popupShowing so a later default-profile callback may
     * open the tooltip again.
     */
    @Override
    public final void onStatusRefresh()
    {
        PlayerFragment player = getPlayerFragment();
        if (player != null)
        {
            player.playerStateMachine.onStatusRefresh();
        }

        this.actionBarController.setBackVisible(InsideNetworkManager.shouldShowInsideNetwork());
        this.popupShowing = false;
    }

    /**
     * With forceLogin the player is minimized and a token-expired alert precedes login; without it
     * the login dialog opens at once.
     */
    @Override
    public final void onSessionChanged(boolean forceLogin)
    {
        if (forceLogin)
        {
            // While one alert is open, further forced session changes are ignored.
            if (!tokenExpiredShown)
            {
                PlayerFragment player = getPlayerFragment();
                if (player != null)
                    player.minimizePlayer(true);

                tokenExpiredShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setMessage(this.getString(R.string.token_expired_title));
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int which)
                    {
                        showLoginDialog();
                        tokenExpiredShown = false;
                    }
                });

                // Display dialog
                Dialog dialog = builder.create();
                // Requested before show, as a window feature must be requested before the dialog's
                // content is added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the OK button is the only way to close it, and that button is
                // what resets tokenExpiredShown.
                dialog.setCancelable(false);
                dialog.show();
            }
        }
        else
        {
            this.showLoginDialog();
        }
    }

    /**
     * Refreshes the network domain when needed and marks the session logged out before showing
     * login. A successful login opens the welcome dialog; an opened page is pushed with the login
     * dialog removed in the same transaction.
     */
    private void showLoginDialog()
    {
        InsideNetworkManager.getInstance(MainActivity.this).refreshDomainIfNeeded();
        SeldevelSDK.getClientSettings().setLoggedIn(false);
        LoginDialogFragment dialog = LoginDialogFragment.newInstance();
        dialog.loginListener = new LoginDialogFragment.LoginListener()
        {

            @Override
            public void onDismiss(boolean success)
            {
                if (success)
                {
                    showWelcomeDialog();
                }
            }

            @Override
            public void onOpenPage(String user, String password)
            {
                addFragmentToBackStack(WebViewFragment.newInstance(user, password));
            }
        };
        dialog.show(this.getFragmentManager(), "login");
    }

    /**
     * clears a search term, removes the search fragment and clears suggestions and resets search mode for ActionBar
     */
    private void clearSearch()
    {
        this.actionBarController.clearSearch();
        this.removeSearchFragment();
        this.sendCurrentMainScreen();
    }

    /**
     * Enters search mode with an empty query and adds the results fragment only when none is
     * present, so repeated taps do not stack fragments in the search container.
     */
    private void showSearchResults()
    {
        this.actionBarController.onSearchStarted("");
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_search_container);
        if (fragment == null || !(fragment instanceof SearchResultFragment))
        {
            SearchResultFragment searchFragment = new SearchResultFragment();
            fragmentManager.beginTransaction().add(R.id.main_search_container, searchFragment).commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Opens program info with play enabled, record disabled and no extra dismiss listener.
     */
    public final void showProgramInfo(Media media, EPGProgram program)
    {
        showProgramInfoDialog(media, program, null, false, true);
    }

    /**
     * Ignored while dialogPending is set or without a program. While the dialog is open the player
     * may not auto-rotate; dismissing it re-enables rotation, reports the screen and then calls
     * the caller's listener if one was given.
     */
    public final void showProgramInfoDialog(final Media media, final EPGProgram program, final ProgramInfoDialogFragment.DismissListener listener, boolean disablePlay, boolean disableRecord)
    {
        if (!dialogPending && program != null)
        {
            // Blocks a second program info or login dialog for the next 700 ms, which covers a
            // double tap on the same item.
            blockDialogsBriefly();
            final ProgramInfoDialogFragment dialog = ProgramInfoDialogFragment.newInstance(media, program, disablePlay, disableRecord);
            dialog.show(fragmentManager, "");
            dialog.dismissListener = new ProgramInfoDialogFragment.DismissListener()
            {
                @Override
                public void onDismissed()
                {
                    setPlayerFlag(true);
                    sendCurrentMainScreen();
                    // forward this event if requested
                    if (listener != null)
                        listener.onDismissed();
                }
            };
            setPlayerFlag(false);
        }
    }

    /**
     * Removes the search-fragment if it's currently being shown
     */
    private void removeSearchFragment()
    {
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_search_container);
        if (fragment != null)
        {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Puts the action bar into search mode if needed, mirrors the query into its text, makes sure
     * a results fragment exists and passes the query on.
     */
    @Override
    public final void onQueryChanged(String query)
    {
        if (!actionBarController.isSearching())
        {
            actionBarController.onSearchStarted(query);
        }
        actionBarController.setSearchText(query);

        Fragment fragment = fragmentManager.findFragmentById(R.id.main_search_container);
        if (fragment == null || !(fragment instanceof SearchResultFragment))
        {
            fragment = new SearchResultFragment();
            // Executed at once so the new fragment is in the container before the query is passed
            // to it.
            fragmentManager.beginTransaction().replace(R.id.main_search_container, fragment).commit();
            fragmentManager.executePendingTransactions();
        }
        ((SearchResultFragment) fragment).onQueryChanged(query);
    }

    /**
     * Same flow as onQueryChanged except that the action bar text is not set; the suggestion token
     * goes straight to the results fragment.
     */
    @Override
    public final void onSuggestionSelected(String token)
    {
        if (!actionBarController.isSearching())
        {
            actionBarController.onSearchStarted(token);
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.main_search_container);
        if (fragment == null || !(fragment instanceof SearchResultFragment))
        {
            fragment = new SearchResultFragment();
            fragmentManager.beginTransaction().replace(R.id.main_search_container, fragment).commit();
            fragmentManager.executePendingTransactions();
        }
        ((SearchResultFragment) fragment).onSuggestionSelected(token);
    }

    /**
     * Phone menu entries go through the same dispatcher as action bar actions; an item that
     * matches no branch does nothing.
     */
    private void showPhoneMenu()
    {
        PhoneMenuDialogFragment dialog = PhoneMenuDialogFragment.newInstance();
        dialog.listener = new PhoneMenuDialogFragment.PhoneMenuListener()
        {

            @Override
            public void onMenuItemSelected(PhoneMenuDialogFragment.PhoneMenuItem item)
            {
                if (item == PhoneMenuDialogFragment.PhoneMenuItem.HOME)
                {
                    handleMenuAction(MenuAction.HOME);
                }
                else if (item == PhoneMenuDialogFragment.PhoneMenuItem.LOGIN)
                {
                    handleMenuAction(MenuAction.LOGIN);
                }
                else if (item == PhoneMenuDialogFragment.PhoneMenuItem.EPG)
                {
                    handleMenuAction(MenuAction.EPG);
                }
                else if (item == PhoneMenuDialogFragment.PhoneMenuItem.SEARCH)
                {
                    handleMenuAction(MenuAction.SEARCH);
                }
                else if (item == PhoneMenuDialogFragment.PhoneMenuItem.SETTINGS)
                {
                    handleMenuAction(MenuAction.SETTINGS);
                }
                else if (item == PhoneMenuDialogFragment.PhoneMenuItem.RECORDING)
                {
                    handleMenuAction(MenuAction.RECORDING);
                }
            }
        };
        // Shown under PhoneMenuDialogFragment.TAG, which dismissPhoneMenu and onBackPressed look
        // up.
        dialog.show(fragmentManager, PhoneMenuDialogFragment.TAG);
    }

    /**
     * Ignored while dialogPending is set. A successful login reloads favorites and then retries
     * playProgram with the same arguments; a failed or closed login and a cancelled reload end
     * silently.
     */
    private void playWithLogin(final Media media, final EPGProgram program, final ActionEvent event)
    {
        if (!dialogPending)
        {
            blockDialogsBriefly();
            LoginDialogFragment dialog = LoginDialogFragment.newInstance();
            dialog.loginListener = new LoginDialogFragment.LoginListener()
            {
                @Override
                public void onDismiss(boolean success)
                {
                    if (success)
                    {
                        loadChannelsThen(new ResultCallback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                playProgram(media, program, event);
                            }

                            @Override
                            public void onCancel()
                            {
                                // silently ignore
                            }
                        });
                    }
                }

                @Override
                public void onOpenPage(String user, String password)
                {
                    addFragmentToBackStack(WebViewFragment.newInstance(user, password));
                }
            };
            dialog.show(fragmentManager, "login");
        }
    }

    /**
     * Each selected entry is handled by a new SettingsActionHandler; closing the popup reports the
     * visible screen to analytics.
     */
    private void showSettingsPopup()
    {
        SettingsPopup popup = new SettingsPopup(this);
        popup.listener = new SettingsPopup.OnItemSelectListener()
        {
            @Override
            public void onItemSelected(MenuItem item)
            {
                new SettingsActionHandler(MainActivity.this).handleItem(item);
            }
        };
        popup.dismissListener = new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                sendCurrentMainScreen();
            }
        };
        popup.showAt(this.actionBarController.getCustomView());
    }

    /**
     * Returns null after showing an error dialog when the device manager has an error response or
     * no devices; otherwise shows the picker and returns it for callers that attach more popups to
     * it.
     */
    private DevicePickerPopup createDevicePopup(final boolean forceRefresh)
    {
        if (KdspDeviceManager.getInstance().isGotErrorResponse())
        {
            ErrorDialogFragment.showRecordingFailedWithReconnect(fragmentManager, "outofhome");
            return null;
        }
        if (KdspDeviceManager.getInstance().getFilteredDevices().isEmpty())
        {
            ErrorDialogFragment.showNoInternetError(fragmentManager, "outofhome");
            return null;
        }
        DevicePickerPopup popup = new DevicePickerPopup(this);
        popup.deviceSelectedListener = new DevicePickerPopup.OnDeviceSelectedListener()
        {
            @Override
            public void onDeviceSelected(DevicePickerPopup pickerPopup, DeviceEntity deviceEntity)
            {
                String profileID = deviceEntity.getProfileId();
                String UDID = deviceEntity.getSerialNumber();
                // A device missing its profile id or serial number is not sent; the picker just
                // closes.
                if (!TextUtils.isEmpty(profileID) && !TextUtils.isEmpty(UDID))
                {
                    KdspDeviceManager.getInstance().requestUpdateActiveDevice(UDID, profileID, new AbsKdspAPIResponse<ProfileResponse>()
                    {
                        @Override
                        public void onData(KdspAPIManager.APIResponse<ProfileResponse> response)
                        {
                            // The active device is changed first, then the default profile is
                            // updated from it, passing forceRefresh through.
                            KdspLoginFlowManager.getInstance().updateDefaultProfileFromActive(forceRefresh);
                        }

                        @Override
                        public void onError(ApiManager.ErrorType errorType)
                        {
                            // Only an authorization error is shown, through onGotErrorResponse,
                            // which also respects stateSaved; other errors are dropped.
                            if (errorType == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)
                            {
                                onGotErrorResponse();
                            }
                        }
                    });
                }
                pickerPopup.dismiss();
            }
        };
        popup.dismissListener = new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                sendCurrentMainScreen();
            }
        };
        // The action bar's status view is the anchor when it exists, otherwise the action bar
        // root.
        View anchorView = this.actionBarController != null && this.actionBarController.getStatusView() != null ?
                this.actionBarController.getStatusView().view : this.actionBarController.getRootView();
        popup.show(anchorView);
        return popup;
    }

    /**
     * Shows the device picker with the recording tooltip on top. When the picker cannot be
     * created, only its error dialog shows and popupShowing stays unchanged.
     */
    public final void showRecordingTooltip(boolean forceRefresh)
    {
        DevicePickerPopup pickerPopup = createDevicePopup(forceRefresh);
        if (pickerPopup == null)
        {
            return;
        }
        ArrayList<RecordingPopupWindow.PopupItem> popups = new ArrayList<>();
        popups.add(RecordingPopupWindow.PopupItem.Tooltip);
        RecordingPopupWindow.Builder builder = new RecordingPopupWindow.Builder();
        builder.context = this;
        builder.items = popups;
        // Anchored to the picker's content view so the tooltip points into the open picker.
        builder.build().show(pickerPopup.popup.getContentView());
        popupShowing = true;
    }

    /**
     * Pads the visible content by the small player's height, or by zero when the player is not
     * small, so the player does not cover the last items; then moves the banner's top margin.
     */
    public final void resizeContentForPlayer(boolean smallPlayer)
    {
        final Fragment frag = fragmentManager.findFragmentById(R.id.main_content_container);

        if (frag != null)
        {
            final int padding = smallPlayer ? getResources().getDimensionPixelSize(R.dimen.player_multtask_player_height) : 0;

            // pad the content so the small player does not cover it
            if (frag instanceof HomeFragment)
            {
                ((HomeFragment) frag).setPlayerOffset(padding);
            }
            else if (frag instanceof EpgFragment)
            {
                EpgFragment epgFragment = (EpgFragment) frag;
                if (epgFragment.contentView != null)
                {
                    epgFragment.contentView.setDisplayMode(padding);
                    // Phone filter lists get the padding per item; they are redrawn only when the
                    // last row is visible, for example 20 rows with the last visible position 19,
                    // since otherwise the padding is applied as rows scroll into view.
                    if (DeviceUtils.isPhone() && epgFragment.filterAdapter != null)
                    {
                        epgFragment.filterAdapter.itemBottomPadding = padding;
                        // redraw only when the last row is visible
                        if (epgFragment.filterList != null && epgFragment.filterList.getLastVisiblePosition() == epgFragment.filterList.getCount() - 1)
                        {
                            epgFragment.filterAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (frag instanceof EpgDetailFragment)
            {
                EpgDetailFragment detailFragment = (EpgDetailFragment) frag;
                detailFragment.itemDecoration.setExtraBottom(padding);
                if (detailFragment.adapter != null)
                {
                    // Only the last item is redrawn, because the extra bottom space applies to it;
                    // with 10 items the range starts at position 9 with length 1.
                    detailFragment.adapter.notifyItemRangeChanged(detailFragment.adapter.getItemCount() - 1, 1);
                }
            }
        }

        updatePopupTopMargin();
    }

    /**
     * True only when a player exists and its bottom panel is visible.
     */
    @Override
    public final boolean isPlaybackAvailable()
    {
        PlayerFragment player = getPlayerFragment();
        return player != null && player.isBottomPanelVisible();
    }

    /**
     * Like playWithLogin but without the dialogPending guard, and the caller learns the outcome: a
     * successful login goes on to loadChannelsThen, anything else calls onCancel.
     */
    public final void showLoginThen(final ResultCallback listener)
    {
        LoginDialogFragment dialog = LoginDialogFragment.newInstance();
        dialog.loginListener = new LoginDialogFragment.LoginListener()
        {
            @Override
            public void onOpenPage(String user, String password)
            {
                addFragmentToBackStack(WebViewFragment.newInstance(user, password));
            }


            @Override
            public void onDismiss(boolean success)
            {
                if (success)
                {
                    loadChannelsThen(listener);
                }
                else
                {
                    listener.onCancel();
                }
            }
        };
        dialog.show(fragmentManager, "login");
    }

    /**
     * Opens the welcome dialog at once, then reloads favorite flags in the same way as onResume.
     * Success stores the flags before calling onSuccess; a missing connection calls neither method
     * of the listener; any other error calls onCancel.
     */
    public final void loadChannelsThen(final ResultCallback listener)
    {
        showWelcomeDialog();

        // refresh favorite-data
        final Map<String, Boolean> favoriteMap = new HashMap<>();
        List<Media> mediaList = Collections.unmodifiableList(MediaListManager.getInstance().medias);
        for (Media media : mediaList)
        {
            favoriteMap.put(media.getId(), false);
        }
        ApiManager.getInstance().getFavorites(mediaList.size(), new ApiManager.TypedCallback<List<Media>>()
        {
            @Override
            public void onError(ApiManager.ErrorType type)
            {
                if (type == ApiManager.ErrorType.NO_CONNECTION_ERROR)
                {
                    return;
                }
                listener.onCancel();
            }

            @Override
            public void onSuccess(ApiManager.ResponseWrapper<List<Media>> response)
            {
                for (Media fav : response.getResponse())
                {
                    favoriteMap.put(fav.getId(), true);
                }
                MediaListManager.getInstance().setFavoriteStates(favoriteMap);
                listener.onSuccess();
            }
        });
    }

    /**
     * Result of a login followed by a favorites reload. At most one method is called per request,
     * and neither on a missing connection.
     */
    public interface ResultCallback
    {
        void onSuccess();

        void onCancel();
    }

    /**
     * Left empty, as are the next two; of the device callbacks this activity acts only on the
     * default profile and on error responses.
     */
    @Override
    public void onGotActiveProfile()
    {

    }

    @Override
    public void onGotConnectionErrorResponse()
    {
    }

    @Override
    public void onGotDevicesList(boolean forceRefresh)
    {
    }

    /**
     * The tooltip opens only when the default profile is empty, no tooltip is open and state has
     * not been saved.
     */
    @Override
    public void onGotDefaultProfile()
    {
        if (KdspDeviceManager.getInstance().isDefaultProfileEmpty() && !popupShowing && !stateSaved)
        {
            showRecordingTooltip(true);
        }
    }

    @Override
    public void onGotErrorResponse()
    {
        if (!stateSaved)
        {
            ErrorDialogFragment.showRecordingFailedWithReconnect(fragmentManager, "outofhome");
        }
    }

    /**
     * Shows the given text under the on-screen message title and tracks it; it uses the same
     * fragment tag as showWelcomeDialog.
     */
    protected final void showWelcomeMessage(String welcomeMessage)
    {
        WelcomeDialogFragment welcomeDialogFragment = new WelcomeDialogFragment();
        welcomeDialogFragment.description = welcomeMessage;
        welcomeDialogFragment.title = getString(R.string.on_screen_message_title);
        welcomeDialogFragment.show(getFragmentManager(), "fragment_tag_welcome_dialog\u00a8");
        AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Open page", "Welcome message"));
    }

    /**
     * Shows the welcome dialog with no text or title set here, under the same tag as
     * showWelcomeMessage.
     */
    public final void showWelcomeDialog()
    {
        WelcomeDialogFragment dialog = new WelcomeDialogFragment();
        dialog.show(this.getFragmentManager(), "fragment_tag_welcome_dialog\u00a8");
        AnalyticsManager.getInstance().trackEvent(new FormattedEvent("Open page", "Welcome dialog"));
    }

    @Override
    public final void showDialog(ToastStyle type, String message)
    {
        // No dialog is given, so the banner is attached to the activity window.
        this.updateMessagePopupParent((DialogFragment) null);
        this.popupHelper.show(type, message);
    }

    /**
     * Update Dialog and Activity messages parent view
     *
     * @param dialog DialogFragment to be used as parent
     */
    private void updateMessagePopupParent(DialogFragment dialog)
    {
        // The banner is detached first because a view may have only one parent, and adding it to a
        // second one throws.
        if (popupView.getParent() != null)
        {
            ((ViewGroup) popupView.getParent()).removeView(popupView);
        }

        // The margin is set before the banner is re-attached, so it appears at its new position.
        updatePopupTopMargin();

        // Falls back to the activity window when no dialog, no dialog window or no decor view is
        // available.
        if (dialog == null || dialog.getDialog() == null || dialog.getDialog().getWindow().getDecorView() == null)
        {
            ((ViewGroup) getWindow().getDecorView().getRootView()).addView(popupView);
        }
        else
        {
            ((ViewGroup) dialog.getDialog().getWindow().getDecorView()).addView(popupView);
        }
    }

    /**
     * Orientations other than portrait and sensor, such as the tablets' sensor landscape, use the
     * top of the window's visible display frame; portrait and sensor use the system status bar
     * height.
     */
    private void updatePopupTopMargin()
    {
        int topMargin = 0;

        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            topMargin = rect.top;
        }
        else
        {
            // getIdentifier returns 0 when the dimension is not found, so the margin then stays 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
                topMargin = getResources().getDimensionPixelSize(resourceId);
            }
        }

        if (this.popupHelper != null && this.popupHelper.banner != null)
        {
            // The cast requires the banner's layout parameters to be LinearLayout parameters,
            // which the callback_popup layout has to keep.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.popupHelper.banner.getLayoutParams();
            lp.topMargin = topMargin;
            this.popupHelper.banner.setLayoutParams(lp);
            this.popupHelper.banner.invalidate();
        }
    }

    /**
     * The banner is hosted in the given dialog's window, so it is drawn above that dialog rather
     * than behind it.
     */
    @Override
    public final void showDialogWithFragment(ToastStyle type, String message, DialogFragment dialog)
    {
        this.updateMessagePopupParent(dialog);
        popupHelper.show(type, message);
    }

    /**
     * Shows the device-busy message for a recording action
     *
     * @param errorType Type of error, required to differ device busy error
     * @param item      Popupitem with info about this recording item
     * @param name      Recording item name used in dialog message
     * @return true if the message was shown
     */
    @Override
    public final boolean handleDialogResult(ApiManager.ErrorType errorType, RecordingPopupWindow.PopupItem item, String name, DialogFragment fragmentToClose)
    {
        // The banner is moved to the dialog's window even when no message follows.
        updateMessagePopupParent(fragmentToClose);
        StatusOverlay helper = this.popupHelper;
        if (errorType == ApiManager.ErrorType.DEVICE_BUSY_ERROR)
        {
            // Returns false when the activity behind the weak reference is gone, since its strings
            // cannot be loaded.
            if (helper.activityRef == null || helper.activityRef.get() == null)
            {
                return false;
            }
            Activity activity = helper.activityRef.get();
            int textId = StatusOverlay.getErrorMessageResId(item);
            // The item's message resource takes two arguments: the recording name and the
            // device-busy text.
            helper.show(ToastStyle.Fail, String.format(activity.getString(textId), name, activity.getString(R.string.device_is_busy)));
            return true;
        }
        return false;
    }

    @Override
    public final int getRecordingPosition(RecordingPopupWindow.PopupItem item)
    {
        // Gives the same message resource id that handleDialogResult uses for the item.
        return StatusOverlay.getErrorMessageResId(item);
    }

    /**
     * No-op without a player; otherwise sets whether the player may rotate on its own.
     */
    private void setPlayerFlag(boolean enable)
    {
        PlayerFragment player = getPlayerFragment();
        if (player != null)
        {
            player.autoRotateEnabled = enable;
        }
    }

    @Override
    public final void refreshPrograms()
    {
        sendCurrentMainScreen();
    }

    /**
     * Reports the visible screen to analytics. A search results fragment wins over the content
     * below it; content other than home, EPG, EPG detail and settings, such as recordings, sends
     * nothing.
     */
    public final void sendCurrentMainScreen()
    {
        // is it search?
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_search_container);
        if (fragment != null && fragment instanceof SearchResultFragment)
        {
            AnalyticsManager.getInstance().trackScreen(new ScreenName("Search"));
            return; // search fragment is on top
        }
        fragment = fragmentManager.findFragmentById(R.id.main_content_container);
        // No content fragment is logged as an error and nothing is tracked.
        if (fragment == null)
        {
            SeldevelSDK.getInstance();
            Logger.error(MainActivity.class.getName(), "sendCurrentMainScreen() main fragment not found");
            return; // something is wrong...
        }
        if (fragment instanceof HomeFragment)
        {
            AnalyticsManager.getInstance().trackScreen(new ScreenName("Home Page"));
        }
        else if (fragment instanceof EpgFragment)
        {
            AnalyticsManager.getInstance().trackScreen(new ScreenName("EPG"));
        }
        else if (fragment instanceof EpgDetailFragment)
        {
            AnalyticsManager.getInstance().trackScreen(new ScreenName("Channel page"));
        }
        else if (fragment instanceof SettingsFragment)
        {
            AnalyticsManager.getInstance().trackScreen(new ScreenName("Settings page"));
        }
    }

    /**
     * Sets dialogPending and clears it 700 ms later. Each call posts its own clear, so calls at 0
     * ms and 500 ms leave the flag cleared at 700 ms, not at 1200 ms.
     */
    public final void blockDialogsBriefly()
    {
        dialogPending = true;
        // add buffer to pending dialog
        if (dialogPending)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dialogPending = false;
                }
            }, menuDelayMillis);
        }
    }

    /**
     * Uses anchor type -1 and no offsets.
     */
    public final RecordingPopupWindow createRecordingPopupDefault(View view, DialogFragment dialog, ArrayList<RecordingPopupWindow.PopupItem> items, EPGProgram program, final Media media, AbsKdspAPIResponse response, RecordingPopupWindow.OnItemSelectedListener listener)
    {
        return createRecordingPopup(view, dialog, items, -1, 0, 0, program, media, response, listener);
    }

    /**
     * Builds a recording popup anchored to the given view. The wrapped listener runs the chosen
     * recording action itself; the caller's listener is told only about RecordSeries.
     */
    public final RecordingPopupWindow createRecordingPopup(View view, final DialogFragment fragment, ArrayList<RecordingPopupWindow.PopupItem> items, int anchor, int x, int y, final EPGProgram program, final Media media, final AbsKdspAPIResponse response, final RecordingPopupWindow.OnItemSelectedListener listener)
    {
        RecordingPopupWindow.Builder builder = new RecordingPopupWindow.Builder();
        builder.context = this;
        builder.atBottom = false;
        builder.anchorType = anchor;
        builder.items = items;
        builder.yOffset = y;
        builder.xOffset = x;
        RecordingPopupWindow window = builder.build();
        window.listener = new RecordingPopupWindow.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(RecordingPopupWindow recordingPopupWindow, RecordingPopupWindow.PopupItem item)
            {
                // Declared once for the switch; each case that needs it assigns it exactly once,
                // which the final modifier permits.
                final String seasonId;
                switch (item)
                {
                    case RecordSeries:
                        if (listener != null)
                        {
                            listener.onItemSelected(recordingPopupWindow, item);
                        }
                        // The season id is the first "season_id" value, or empty when missing;
                        // lookups use it with the "tvtv:" prefix, so ["123"] becomes the key
                        // "tvtv:123".
                        if (program.getMeta("season_id") == null)
                        {
                            seasonId = "";
                        }
                        else
                        {
                            seasonId = program.getMeta("season_id").get(0);
                        }
                        RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity = recordingManager.getRecordingEntityBySeasonId("tvtv:".concat(String.valueOf(seasonId)));
                        // A series that already has a recording definition is recorded through its
                        // folder id; otherwise a new series is created from program name, season
                        // id and the media's "KDSP_ID" value, or empty when that is missing.
                        if (recordingEntity != null && recordingEntity.getRecordingDefinition() != null)
                        {
                            recordingManager.recordSeries(recordingEntity.getRecordingFolder().getId(), response);
                        }
                        else
                        {
                            final String name = program.getProgramName();
                            String seriesId = media.getMeta("KDSP_ID") == null ? "" : media.getMeta("KDSP_ID");
                            recordingManager.recordSeries(name, seasonId, seriesId, response);
                        }
                        break;
                    case RecordEpisode:
                        // When the device is not connected and the program is not in the future, a
                        // warning depends on the device type and the method returns before the
                        // dismiss below, leaving the popup open. U3A shows one of two texts, or
                        // none when the program can neither be scheduled nor is running; U4 shows
                        // the off-device text; other types show nothing.
                        if (!KdspDeviceManager.getInstance().isDeviceConnected() && !program.isFutureProgram())
                        {
                            if (KdspDeviceManager.getInstance().isActiveDeviceU3A())
                            {
                                if (program.canBeScheduled())
                                {
                                    String message = getString(R.string.request_sent_but_dvr_not_connected);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                                else if (program.isNow())
                                {
                                    String message = getString(R.string.dvr_must_be_connected_to_record);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                            }
                            else if (KdspDeviceManager.getInstance().isActiveDeviceU4())
                            {
                                String message = getString(R.string.can_not_record_off_device);
                                showDialogWithFragment(ToastStyle.Warning, message, fragment);
                            }
                            return;
                        }
                        // Only reached when the device is connected or the program lies in the
                        // future.
                        recordingManager.recordProgram(program, media, response);
                        break;
                    case DeleteEpisode:
                        // Same connection gate and warnings as RecordEpisode.
                        if (!KdspDeviceManager.getInstance().isDeviceConnected() && !program.isFutureProgram())
                        {
                            if (KdspDeviceManager.getInstance().isActiveDeviceU3A())
                            {
                                if (program.canBeScheduled())
                                {
                                    String message = getString(R.string.request_sent_but_dvr_not_connected);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                                else if (program.isNow())
                                {
                                    String message = getString(R.string.dvr_must_be_connected_to_record);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                            }
                            else if (KdspDeviceManager.getInstance().isActiveDeviceU4())
                            {
                                String message = getString(R.string.can_not_record_off_device);
                                showDialogWithFragment(ToastStyle.Warning, message, fragment);
                            }
                            return;
                        }
                        // Entity and recording are looked up by the program's identifier string;
                        // the handler is shown through the fragment manager, whereas the cancel
                        // cases call execute directly.
                        final RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntityDelete = recordingManager.getRecordingEntityById(program.getEPGProgramIdentifierStr());
                        RecordingResponse.RecordingEntityContainer.Recording recordingDelete = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());
                        RecordingDeleteHandler deleteHandler = new RecordingDeleteHandler();
                        deleteHandler.dialogType = RecordingTypeMapper.map(item);
                        deleteHandler.recording = recordingDelete;
                        deleteHandler.recordingEntity = recordingEntityDelete;
                        deleteHandler.response = response;
                        deleteHandler.show(getFragmentManager());
                        break;
                    // Unlike the episode cases, deleting a series is not gated on the device
                    // connection.
                    case DeleteSeries:
                        final RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntityDeleteSeries = recordingManager.getRecordingEntityById(program.getEPGProgramIdentifierStr());
                        RecordingResponse.RecordingEntityContainer.Recording recordingDeleteSeries = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());
                        RecordingDeleteHandler deleteSeriesHandler = new RecordingDeleteHandler();
                        deleteSeriesHandler.dialogType = RecordingTypeMapper.map(item);
                        deleteSeriesHandler.recording = recordingDeleteSeries;
                        deleteSeriesHandler.recordingEntity = recordingEntityDeleteSeries;
                        deleteSeriesHandler.response = response;
                        deleteSeriesHandler.show(getFragmentManager());
                        break;
                    case CancelEpisode:
                        if (!KdspDeviceManager.getInstance().isDeviceConnected() && !program.isFutureProgram())
                        {
                            if (KdspDeviceManager.getInstance().isActiveDeviceU3A())
                            {
                                if (program.canBeScheduled())
                                {
                                    String message = getString(R.string.request_sent_but_dvr_not_connected);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                                else if (program.isNow())
                                {
                                    String message = getString(R.string.dvr_must_be_connected_to_record);
                                    showDialogWithFragment(ToastStyle.Warning, message, fragment);
                                }
                            }
                            else if (KdspDeviceManager.getInstance().isActiveDeviceU4())
                            {
                                String message = getString(R.string.can_not_record_off_device);
                                showDialogWithFragment(ToastStyle.Warning, message, fragment);
                            }
                            return;
                        }
                        // An entity not found by program id is looked up by the season key, built
                        // in the same way as for RecordSeries.
                        RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntityCancel = recordingManager.getRecordingEntityById(program.getEPGProgramIdentifierStr());
                        if (recordingEntityCancel == null)
                        {
                            if (program.getMeta("season_id") == null)
                            {
                                seasonId = "";
                            }
                            else
                            {
                                seasonId = program.getMeta("season_id").get(0);
                            }
                            recordingEntityCancel = recordingManager.getRecordingEntityBySeasonId("tvtv:".concat(String.valueOf(seasonId)));
                        }
                        RecordingResponse.RecordingEntityContainer.Recording recording = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());
                        RecordingDeleteHandler cancelHandler = new RecordingDeleteHandler();
                        cancelHandler.dialogType = RecordingTypeMapper.map(item);
                        cancelHandler.recording = recording;
                        cancelHandler.recordingEntity = recordingEntityCancel;
                        cancelHandler.response = response;
                        cancelHandler.execute();
                        break;
                    // Uses the same season-key fallback as CancelEpisode, but without the
                    // connection gate.
                    case CancelSeries:
                        RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntityCancelSeries = recordingManager.getRecordingEntityById(program.getEPGProgramIdentifierStr());
                        if (recordingEntityCancelSeries == null)
                        {
                            if (program.getMeta("season_id") == null)
                            {
                                seasonId = "";
                            }
                            else
                            {
                                seasonId = program.getMeta("season_id").get(0);
                            }
                            recordingEntityCancelSeries = recordingManager.getRecordingEntityBySeasonId("tvtv:".concat(String.valueOf(seasonId)));
                        }
                        RecordingResponse.RecordingEntityContainer.Recording recordingCancelSeries = recordingManager.getRecordingById(program.getEPGProgramIdentifierStr());
                        RecordingDeleteHandler cancelSeriesHandler = new RecordingDeleteHandler();
                        cancelSeriesHandler.dialogType = RecordingTypeMapper.map(item);
                        cancelSeriesHandler.recording = recordingCancelSeries;
                        cancelSeriesHandler.recordingEntity = recordingEntityCancelSeries;
                        cancelSeriesHandler.response = response;
                        cancelSeriesHandler.execute();
                        break;
                    default:
                        break;
                }
                // Reached after each case except the early returns of the episode gates, which
                // leave the popup open.
                recordingPopupWindow.dismiss();
            }
        };
        window.show(view);
        return window;
    }
}
