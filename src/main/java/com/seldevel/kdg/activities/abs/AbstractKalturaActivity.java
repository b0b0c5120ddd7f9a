/*
 * Base activity for the app's screens: it logs lifecycle transitions, tracks whether it is
 * started, and registers itself as the application's current activity between onStart and onStop.
 * In onStart it installs callbacks on the SDK client settings' session and device store. These
 * callbacks route refresh results into two abstract hooks, onSessionChanged and onDataRefresh,
 * which subclasses implement. onResume restarts the shared StatePoller when its active flag is set
 * and the network is connected. onStop stops the poller and sets that flag again while a profile
 * is active, so the next resume restarts polling.
 */
package com.seldevel.kdg.activities.abs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.RefreshCallback;
import com.seldevel.sdk.logic.TokenRefreshListener;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.polling.StatePoller;

/**
 * <p>A base activity class with extended functionality</p>
 *
 */
public abstract class AbstractKalturaActivity extends FragmentActivity {

    /**
     * Indicates that this activity is currently started.
     */
    public boolean started = false;

    @Override
    public void finish() {
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> finish", new Exception());
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts only when both conditions hold; otherwise it stays stopped from the
        // last onStop.
        if (StatePoller.getInstance().active && InsideNetworkManager.isConnected()) {
            StatePoller.getInstance().start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> onSaveInstanceState .,-`*****************************`-,. ");
    }

    @Override
    public void onStart() {
        // add this as a refresh listener

        SeldevelSDK.getClientSettings().session.setError(new RefreshCallback() {

            @Override
            public void onRefreshComplete(boolean success) {
                // The result is inverted, so a failed session refresh passes true to
                // onSessionChanged and a successful one passes false.
                onSessionChanged(!success);
            }
        });

        // add this as a data refresh listener

        SeldevelSDK.getClientSettings().session.reportError(new RefreshCallback() {

            @Override
            public void onRefreshComplete(boolean success) {
                // The success flag is ignored; every completed data refresh reaches onDataRefresh.
                onDataRefresh();
            }
        });

        SeldevelSDK.getClientSettings().deviceStore.setCallback(new RefreshCallback() {

            @Override
            public void onRefreshComplete(final boolean success) {
                String deviceId = InsideNetworkManager.getDeviceId(), deviceBrand = InsideNetworkManager.getDeviceBrand();
                // When the device store allows a retry and both device id and brand are non-empty,
                // the event is logged again and subclasses are not told yet. Otherwise the result
                // goes to onSessionChanged on the UI thread, whichever thread delivered the
                // callback.
                if (SeldevelSDK.getClientSettings().deviceStore.canRetry() &&
                        !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceBrand)) {
                    SeldevelSDK.getClientSettings().deviceStore.logEvent(deviceId, deviceBrand);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSessionChanged(!success);
                        }
                    });
                }

            }
        });

        if (SeldevelSDK.getApiClient().configured && SeldevelSDK.getClientSettings().loggedIn) {
            // A token validator is installed only for a configured client with a logged-in user. A
            // successful token refresh does nothing, while a failed one forces
            // onSessionChanged(true).
            SeldevelSDK.getClientSettings().session.setValidator(new TokenRefreshListener() {

                @Override
                public void onTokenRefresh(String newToken) {
                }

                @Override
                public void onTokenFailedToRefresh() {
                    onSessionChanged(true);
                }
            });
        }

        super.onStart();

        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> onStart");

        // Set true here and back to false in onStop, so it reflects the span between the two.
        started = true;

        KdgApplication.setCurrentActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        SeldevelSDK.getLogger();
        Logger.info(getClass().getName(), getClass().getName() + " >>> onStop");

        started = false;

        KdgApplication.clearCurrentActivity(this);
        // Stop polling while the activity is not visible
        StatePoller.getInstance().stop();

        // Re-arm the poller for the next resume while a profile is active
        if (!KdspDeviceManager.getInstance().isActiveProfileEmpty())
            StatePoller.getInstance().active = true;

    }

    protected abstract void onDataRefresh();

    /**
     * Receives true when a session refresh failed, a device refresh reported failure with no
     * retry, or a token refresh failed.
     */
    public abstract void onSessionChanged(boolean forceBrandChange);

}
