/*
 * Drives startup from configuration to a loaded main menu and reports progress through
 * MainMenuCallback. start registers this loader with the API client and requests the init object.
 * onConfigLoaded then turns on crash reporting if configured, marks the session logged in and
 * installs a token validator. That validator's refresh callback carries the rest of startup: the
 * refresh interval, tracking setup, a forced-update dialog, or resolving the main menu ID and then
 * either signing in to InsideNetworkManager or fetching the menu. A successful menu response
 * stores the root menu in AppSession and starts the EPG worker, and onInitialized then loads
 * either the EPG media list with favourite flags or the EPG channels before calling onMenuLoaded;
 * every failure reaches showErrorWithRetry with a Runnable that repeats the failed step.
 */
package com.seldevel.kdg.logic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.activities.abs.AbstractKalturaActivity;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.menu.MenuItemHelper;
import com.seldevel.kdg.util.DeviceUtils;
import com.seldevel.kdg.util.JsonUtils;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.ApiManager.ErrorType;
import com.seldevel.sdk.api.ApiManager.ResponseWrapper;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MenuItem;
import com.seldevel.sdk.logic.ConfigManager;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.TokenRefreshListener;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;
import com.seldevel.sdk.logic.epg.PopulateEpgChannelsTask;
import com.seldevel.sdk.logic.epg.ChannelsResponseListener;
import com.seldevel.sdk.logic.epg.ChannelMapListener;
import com.seldevel.sdk.logic.epg.ChannelMapTask;
import com.seldevel.sdk.utils.trace.Tracer;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainMenuLoader implements ConfigManager.ConfigListener, EpgManager.InitListener {
    /**
     * Supplies the context for the network manager, dialogs, string resources and the browser
     * intent, and receives onSessionChanged(false) when the token cannot be refreshed.
     */
    public AbstractKalturaActivity activity;
    /**
     * Stays -1 until a digit-only MainMenuID parameter is parsed; fetchMenu sends whatever value
     * it holds.
     */
    int mainMenuId = -1;
    /**
     * Set by start or startWithCallback; most paths below call it without a null check, so it must
     * be set before any response arrives.
     */
    MainMenuCallback callback;
    /**
     * Registered only when a network sign-in starts. A refresh that finds no connection clears the
     * stored device first, and the menu is fetched either way; fetchMenu removes this listener, so
     * each registration leads to one fetch.
     */
    public InsideNetworkManager.StatusRefreshListener networkListener = new InsideNetworkManager.StatusRefreshListener() {
        @Override
        public final void onStatusRefresh() {
            if (!InsideNetworkManager.isConnected()) {
                InsideNetworkManager.clearDevice();
            }
            fetchMenu();
        }
    };
    private ApiListener<MenuItem> menuCallback = new ApiListener<MenuItem>() {
        @Override
        public final void onError(ErrorType error) {
            // A missing connection is dropped with no retry prompt; any other error offers a retry
            // that calls fetchMenu again.
            if (error == ErrorType.NO_CONNECTION_ERROR) {
                return;
            } else {
                callback.showErrorWithRetry(new Runnable() {
                    @Override
                    public final void run() {
                        fetchMenu();
                    }
                }, error);
            }
        }

        @Override
        public final void onSuccess(ResponseWrapper<MenuItem> response) {
            MenuChannelState instance = MenuChannelState.getInstance();
            // The load time is kept in MenuChannelState for this run and in preferences for later
            // runs.
            instance.lastLoadTime = System.currentTimeMillis();
            AppPreferences.setLong(AppPreferences.PrefKey.MENU_CHANNEL_LOAD_TIME, instance.lastLoadTime);
            AppSession.getInstance().rootMenu = response.getResponse();
            // The init listener is set before the worker message is sent, so this loader is
            // already registered when the EPG worker handles the message.
            EpgManager.getInstance().initListener = MainMenuLoader.this;
            EpgManager.EPG_WORKER_HANDLER.sendEmptyMessage(4915);

            // look for a message node in the misc menu and show its text
            MenuItem miscItem = MenuItemHelper.findMiscItem(AppSession.getInstance().rootMenu);
            List<MenuItem> children = miscItem == null ? null : miscItem.getChildren();
            MenuItem message = null;
            if (children != null) {
                // Only the first child named messageAndroid is used.
                for (MenuItem child : children) {
                    if (TextUtils.equals("messageAndroid", child.getName())) {
                        message = child;
                        break;
                    }
                }
            }
            if (message != null) {
                // The text is the Msg value that JsonUtils reads from the node's url string; an
                // empty or missing value shows nothing.
                String messageText = JsonUtils.getJsonString(message.getUrl(), "Msg");
                if (!TextUtils.isEmpty(messageText) && callback != null) {
                    callback.showMessage(messageText);
                }
            }
        }
    };

    public MainMenuLoader(AbstractKalturaActivity activity) {
        this.activity = activity;
    }

    /**
     * Full startup: registers for configuration and requests the init object, and showLoading is
     * called once that request is issued.
     */
    public final void start(MainMenuCallback callback) {
        this.callback = callback;
        initSession();
    }

    /**
     * Skips the configuration step and uses the MainMenuID the API client already holds. For
     * example, 123 becomes menu 123, while a missing or non-digit value such as 12a does nothing
     * at all, not even a loading or error call. isEmpty is checked first because isDigitsOnly
     * accepts an empty string, and a digit string beyond int range makes parseInt throw.
     */
    public final void startWithCallback(MainMenuCallback callback) {
        this.callback = callback;
        String menuID = SeldevelSDK.getApiClient().getParam("MainMenuID");
        if (!TextUtils.isEmpty(menuID) && TextUtils.isDigitsOnly(menuID)) {
            mainMenuId = Integer.parseInt(menuID);
            fetchMenu();
        }
    }

    @Override
    public final void onConfigLoaded(final ConfigManager config) {
        // initialize crashlytics if needed
        String crashlytycsParam = config.getParam("Crashlytics");
        // parseBoolean is true only for the text true in any letter case; null or anything else
        // leaves crash reporting off.
        if (Boolean.parseBoolean(crashlytycsParam)) {
            Fabric.with(activity.getApplicationContext(), new Crashlytics());
        }

        // Everything after this waits on the validator: the rest of startup runs from
        // onTokenRefresh, and a failed refresh only tells the activity the session ended.
        SeldevelSDK.getClientSettings().session.setLoggedIn(true);
        SeldevelSDK.getClientSettings().session.setValidator(new TokenRefreshListener() {
            @Override
            public final void onTokenFailedToRefresh() {
                activity.onSessionChanged(false);
            }

            @Override
            public final void onTokenRefresh(String token) {
                String updateFrequency = config.getParam("app_refresh_frequency");
                // Only a non-empty digit string changes the interval. For example, 6 gives 6 *
                // 3600000 = 21600000 ms, which is also saved to preferences; any other value
                // leaves the interval as it was.
                if (updateFrequency != null && !updateFrequency.isEmpty() && TextUtils.isDigitsOnly(updateFrequency)) {
                    final MenuChannelState instance = MenuChannelState.getInstance();
                    // the refresh frequency is given in hours
                    instance.updateIntervalMillis = Long.parseLong(updateFrequency) * 3600000L;
                    AppPreferences.setLong(AppPreferences.PrefKey.MENU_CHANNEL_UPDATE_TIME, instance.updateIntervalMillis);
                }
                String mainMenuIDStr = config.getParam("MainMenuID");
                // Try to get rensarix config
                String infoQuestParams = SeldevelSDK.getApiClient().getParam("Rensarix");
                // Any exception here skips Rensarix tracking and startup continues, including
                // when the param is absent or not a JSON array.
                try {
                    JSONArray jsonArray = new JSONArray(infoQuestParams);
                    JSONObject ineoHost = JsonUtils.findObjectWithKey(jsonArray, "Host");

                    JSONObject ineoPort = JsonUtils.findObjectWithKey(jsonArray, "Port");
                    JSONObject ineoApiKey = JsonUtils.findObjectWithKey(jsonArray, "Api_key");
                    JSONObject ineoSsl = JsonUtils.findObjectWithKey(jsonArray, "DisableSSL");

                    // All four objects must be found, and host, port and key must also be
                    // non-empty. SSL is disabled only when DisableSSL is exactly Yes.
                    if (ineoHost != null && ineoPort != null && ineoApiKey != null && ineoSsl != null) {
                        String host = ineoHost.getString("Host");
                        String port = ineoPort.getString("Port");
                        String apiKey = ineoApiKey.getString("Api_key");
                        String disableSSL = ineoSsl.getString("DisableSSL");

                        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port) && !TextUtils.isEmpty(apiKey)) {
                            KdgApplication.startIqPegasus(host, port, apiKey, disableSSL.equals("Yes"));
                        }
                    }

                } catch (Exception ignored) {
                }

                // On this path the menu is never loaded, so a forced update blocks startup.
                boolean forceUpdate = config.versionInfo.isForceUpdate();
                if (forceUpdate) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    String forceUpdateDescription = activity.getString(R.string.force_update_description);
                    String forceUpdateTitle = activity.getString(R.string.force_update_title);
                    String forceUpdateDismissButton = activity.getString(R.string.force_update_button);

                    builder.setMessage(forceUpdateDescription);
                    builder.setTitle(forceUpdateTitle);
                    // The no-op listener makes the dialog create a positive button, which
                    // getButton needs below.
                    builder.setPositiveButton(forceUpdateDismissButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NOTHING
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();

                    // Replacing the button's listener after show keeps the dialog from dismissing
                    // itself, so each tap opens the update page and the prompt stays on screen.
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String forcedUpdateUrl = "http://google.com";

                                // The first entry with a non-empty Android value supplies the URL
                                // and clears the API client's configured flag; with no such entry,
                                // a fixed fallback URL is opened.
                                if (SeldevelSDK.getApiClient().getParam("ForcedUpdateURL") != null) {
                                    JSONArray jFUpdateArray = new JSONArray(SeldevelSDK.getApiClient().getParam("ForcedUpdateURL"));
                                    for (int k = 0; k < jFUpdateArray.length(); k++) {
                                        JSONObject jObj = jFUpdateArray.getJSONObject(k);
                                        if (!TextUtils.isEmpty(jObj.optString("Android"))) {
                                            SeldevelSDK.getApiClient().configured = false;
                                            forcedUpdateUrl = jObj.getString("Android");
                                            break;
                                        }
                                    }
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forcedUpdateUrl));
                                activity.startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    if (!TextUtils.isEmpty(mainMenuIDStr) && TextUtils.isDigitsOnly(mainMenuIDStr)) {
                        mainMenuId = Integer.parseInt(mainMenuIDStr);

                        final String deviceID = InsideNetworkManager.getDeviceId();
                        final String deviceBrand = InsideNetworkManager.getDeviceBrand();
                        // Sign-in is tried only with a known device ID and brand and no current
                        // connection, and networkListener then fetches the menu when the status
                        // refreshes. Otherwise the menu is fetched at once.
                        if (!TextUtils.isEmpty(deviceID) && !TextUtils.isEmpty(deviceBrand) && !InsideNetworkManager.isConnected()) {
                            InsideNetworkManager.getInstance(activity).addObserver(networkListener);
                            InsideNetworkManager.getInstance(activity).signIn(deviceID, deviceBrand, null);
                        } else {
                            fetchMenu();
                        }
                    } else {
                        // A missing or non-digit MainMenuID offers a retry that asks the API
                        // client for the init object again.
                        callback.showErrorWithRetry(new Runnable() {
                            @Override
                            public final void run() {
                                SeldevelSDK.getApiClient().requestInitObject();
                            }
                        }, ErrorType.REQUEST_ERROR);
                    }
                }
            }
        });
    }

    @Override
    public final void onError(ErrorType error) {
        // Every error except BE_DOWN_ERROR is shown as REQUEST_ERROR; for example,
        // NO_CONNECTION_ERROR reaches the callback as REQUEST_ERROR.
        if (error != ErrorType.BE_DOWN_ERROR) {
            error = ErrorType.REQUEST_ERROR;
        }
        final ErrorType errorType = error;
        callback.showErrorWithRetry(new Runnable() {
            @Override
            public final void run() {
                SeldevelSDK.getApiClient().requestInitObject();
            }
        }, errorType);
    }

    @Override
    public final void onInitialized() {
        MenuItem mediaListItem;
        MenuItem epgMenuItem = MenuItemHelper.findEpgItem(AppSession.getInstance().rootMenu);
        // The EPG item's child with Type All-EPG supplies the ChannelID; without one, channels are
        // loaded through EpgManager instead.
        mediaListItem = MenuItemHelper.findChildByValue("Type", "All-EPG", epgMenuItem);
        String id = MenuItemHelper.getStringValue("ChannelID", mediaListItem);
        if (!TextUtils.isEmpty(id)) {
            MediaListManager.getInstance().fetchMediaList(id, new ApiListener<List<Media>>() {
                @Override
                public final void onSuccess(ResponseWrapper<List<Media>> response) {
                    // The list is stored before favourites are fetched, so it is in place even
                    // when that request fails.
                    MediaListManager.getInstance().medias = response.getResponse();
                    final List<Media> list = response.getResponse();
                    if (InsideNetworkManager.isConnected()) {
                        // Every media item starts as not favourite, and IDs returned by the
                        // favourites call are set to true, including any that are not in the list.
                        // The request asks for as many items as the list holds.
                        final Map<String, Boolean> favoriteStateMap = new HashMap<>();
                        for (Media media : list) {
                            favoriteStateMap.put(media.getId(), false);
                        }
                        ApiManager.getInstance().getFavorites(list.size(), new ApiManager.TypedCallback<List<Media>>() {
                            @Override
                            public final void onSuccess(ResponseWrapper<List<Media>> response) {
                                for (Media media : response.getResponse()) {
                                    favoriteStateMap.put(media.getId(), true);
                                }
                                MediaListManager.getInstance().setFavoriteStates(favoriteStateMap);
                                callback.onMenuLoaded();
                            }

                            @Override
                            public final void onError(ErrorType error) {
                                // A favourites failure offers a retry that reruns this method,
                                // which fetches the media list again.
                                callback.showErrorWithRetry(new Runnable() {
                                    @Override
                                    public final void run() {
                                        onInitialized();
                                    }
                                }, error);
                            }
                        });
                    } else {
                        // Without a network connection, favourites are skipped and the menu counts
                        // as loaded.
                        callback.onMenuLoaded();
                    }
                }

                @Override
                public final void onError(ErrorType error) {
                    callback.showErrorWithRetry(new Runnable() {
                        @Override
                        public final void run() {
                            onInitialized();
                        }
                    }, error);
                }
            });
        } else {
            EpgManager manager = EpgManager.getInstance();
            ApiListener<Map<EPGChannel, Media>> channelsListener = new ApiListener<Map<EPGChannel, Media>>() {
                @Override
                public final void onError(ErrorType error) {
                    callback.showErrorWithRetry(new Runnable() {
                        @Override
                        public final void run() {
                            onInitialized();
                        }
                    }, error);
                }

                @Override
                public final void onSuccess(ResponseWrapper<Map<EPGChannel, Media>> response) {
                    callback.onMenuLoaded();
                }
            };
            // An empty channel map starts a traced load, while a filled map is turned into the
            // channel map straight away on the UI handler.
            if (manager.channels.size() == 0) {
                // trace the channel loading; listeners waiting for a running request share it
                ChannelMapListener tracedListener = new ChannelMapListener(manager, channelsListener);
                Tracer tracer = Tracer.getInstance();
                // A trace already running under this key only causes a warning, and its start time
                // is then overwritten.
                if (tracer.startTimes.containsKey("EpgManager.populateEpgChannels")) {
                    SeldevelSDK.getLogger();
                    Logger.warn(tracer.getClass().getName(),
                            "Starting a trace for " + "EpgManager.populateEpgChannels" + " while another already running");
                }
                tracer.startTimes.put("EpgManager.populateEpgChannels", System.currentTimeMillis());
                if (manager.channels.size() > 0) {
                    EpgManager.EPG_UI_HANDLER.post(new PopulateEpgChannelsTask(manager, tracedListener));
                } else if (!manager.loadingChannels) {
                    manager.loadingChannels = true;
                    manager.pendingCallbacks.add(tracedListener);
                    ApiManager.getInstance().getEpgChannels(APIConstants.MediaOrderByEnum.ABC.toString(), "70x52",
                            new ChannelsResponseListener(manager, tracedListener));
                } else {
                    manager.pendingCallbacks.add(tracedListener);
                }
            } else {
                EpgManager.EPG_UI_HANDLER.post(new ChannelMapTask(manager, channelsListener));
            }
        }
    }

    // --------------- helpers -------------------

    private void initSession() {
        // Registers this loader with the API client before the request is made, so the reply has a
        // listener when it arrives.
        SeldevelSDK.getApiClient().setListener(this);

        InsideNetworkManager.getInstance(activity);

        // The device class and its code select which init object is requested.
        if (DeviceUtils.isTablet())
            SeldevelSDK.getApiClient().requestInitObjectFor("Tablet", "31");
        else
            SeldevelSDK.getApiClient().requestInitObjectFor("Smart Phone", "32");
        callback.showLoading();
    }

    /**
     * Resumes the network manager and detaches networkListener before requesting the menu, so the
     * listener cannot start a second fetch.
     */
    final void fetchMenu() {
        InsideNetworkManager.getInstance(activity).onResume();
        InsideNetworkManager.getInstance(activity.getApplicationContext()).removeObserver(networkListener);
        ApiManager.getInstance().getMenu(mainMenuId, menuCallback);
    }

    /**
     * Implemented by the screen that starts loading; every failure passes a Runnable that repeats
     * the step that failed.
     */
    public interface MainMenuCallback {
        void showErrorWithRetry(Runnable onRetryClickRunnable, ErrorType error);

        void showLoading();

        void onMenuLoaded();

        void showMessage(String message);
    }
}
