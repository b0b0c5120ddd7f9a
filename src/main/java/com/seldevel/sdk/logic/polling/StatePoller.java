/*
 * Polls device state every 60 seconds on its own handler thread until stopped. Each run chains
 * requests through callbacks: queue state, which updates KdspDeviceManager and passes the
 * connection state to every listener; then conflicts, when a default profile exists; then the
 * recording list. The first run after loading starts the chain directly when an active profile
 * exists, and later runs first request the default profile and start the same chain from its
 * response. Every request id is stored so that stop() can cancel them all, and the stopped flag
 * decides whether a run does work and reposts itself.
 */
package com.seldevel.sdk.logic.polling;

import android.os.Handler;
import android.os.HandlerThread;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.Conflict;
import com.seldevel.sdk.api.kdsp.responses.ConflictsResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.QueueStateResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StatePoller {

    public static final String TAG = "com.seldevel.sdk.logic.b.a";

    /**
     * Created when the class loads, which also starts the handler thread.
     */
    private static StatePoller instance = new StatePoller();
    private Handler handler;
    public volatile boolean active;
    /**
     * Cleared by the first run and never set back, so a later stop() and start() take the
     * default-profile branch.
     */
    private boolean initialPoll = true;
    /**
     * Ids are removed only by cancelRequests, so the list grows with each issued request until
     * stop().
     */
    ArrayList<Integer> requestIds;
    /**
     * Starts true so the first start() goes ahead; it is written by start() and stop() and read
     * inside the posted runnable on the handler thread.
     */
    private volatile boolean stopped = true;

    /**
     * A plain ArrayList walked with for-each in the callbacks, so adding or removing a listener
     * from inside onStateChanged would throw ConcurrentModificationException.
     */
    List<StateListener> listeners;

    private StatePoller() {
        requestIds = new ArrayList<>();
        // The handler runs on this dedicated thread's looper, so each poll and its request calls
        // happen off the thread that calls start().
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        listeners = new ArrayList<>();
    }

    public static StatePoller getInstance() {
        if (instance == null) {
            instance = new StatePoller();
        }
        return instance;
    }

    /**
     * Does nothing while already running. Otherwise it posts a runnable that, on each run, issues
     * its requests and then reposts itself 60 s later.
     */
    public final void start() {
        if (!stopped) {
            return;
        }
        stopped = false;
        active = false;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Checked when the run starts, so a run that is already executing when stop() is
                // called does no work and does not repost.
                if (!stopped) {
                    if (initialPoll) {
                        initialPoll = false;

                        // The first run skips the default-profile request and goes straight to
                        // queue state, but only when an active profile is set.
                        if (!KdspDeviceManager.getInstance().isActiveProfileEmpty()) {
                            int requestForQueueState = KdspDeviceManager.getInstance().requestForQueueState(
                                    new AbsKdspAPIResponse.SimpleKdspAPIResponse<QueueStateResponse>() {
                                        @Override
                                        public final void onData(final KdspAPIManager.APIResponse<QueueStateResponse> response) {

                                            // A null response or body skips the state update and
                                            // the listeners, but the conflicts step below still
                                            // runs.
                                            if (response != null && response.getResponse() != null) {

                                                KdspDeviceManager.getInstance().updateQueueStateResponse(response.getResponse());
                                                for (StateListener listener : listeners) {
                                                    listener.onStateChanged(response.getResponse().getConnectionState());
                                                }
                                            }

                                            // Conflicts are requested only with a default profile;
                                            // both the data and most error paths then go on to
                                            // request the recording list.
                                            if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
                                                int requestConflicts = KdspDeviceManager.getInstance().requestConflicts(
                                                        new AbsKdspAPIResponse.SimpleKdspAPIResponse<ConflictsResponse>() {
                                                            @Override
                                                            public final void onData(KdspAPIManager.APIResponse<ConflictsResponse> response) {
                                                                if (response != null && response.getResponse() != null && response.getResponse().getConflicts() != null) {
                                                                    new StringBuilder("onData: conflicts count: ").append(response.getResponse().getItemCount());
                                                                    for (Conflict conflict : response.getResponse().getConflicts()) {
                                                                        new StringBuilder("onData: ").append(conflict.getConflictId()).append(": ").append(conflict.getMessage());
                                                                    }
                                                                }
                                                                if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
                                                                    requestRecordingList();
                                                                }
                                                            }

                                                            @Override
                                                            public final void onError(ApiManager.ErrorType type) {

                                                                // No-connection and forbidden-auth errors end the
                                                                // chain without calling super.onError. Every other
                                                                // error goes to super, and the recording list is
                                                                // still requested unless the error is
                                                                // TOKEN_AUTH_ERROR.
                                                                if ((type == ApiManager.ErrorType.NO_CONNECTION_ERROR) || (type == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)) {
                                                                    new StringBuilder("onError: ").append(type);

                                                                    return;
                                                                }
                                                                super.onError(type);
                                                                new StringBuilder("onError: ").append(type);
                                                                if (type != ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR && type != ApiManager.ErrorType.TOKEN_AUTH_ERROR) {
                                                                    if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty())
                                                                        requestRecordingList();
                                                                }

                                                            }
                                                        });
                                                // Ids of follow-up requests are recorded from inside
                                                // the callbacks as well, so stop() cancels those
                                                // too.
                                                requestIds.add(requestConflicts);
                                            }
                                        }

                                        @Override
                                        public final void onError(ApiManager.ErrorType type) {
                                            /* no connection or forbidden auth errors are only logged */
                                            if ((type == ApiManager.ErrorType.NO_CONNECTION_ERROR) || (type == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)) {
                                                new StringBuilder("onError: ").append(type);
                                            } else {
                                                super.onError(type);
                                            }
                                        }
                                    }
                            );
                            requestIds.add(requestForQueueState);
                        }
                    }
                    else {
                        // Later runs ask for the default profile first; its onData does not read
                        // the response argument and relies on KdspDeviceManager's profile state to
                        // decide whether to continue.
                        int requestDefaultProfile = KdspDeviceManager.getInstance().requestDefaultProfile(
                                new AbsKdspAPIResponse.SimpleKdspAPIResponse<ProfileResponse>() {
                                    @Override
                                    public final void onData(final KdspAPIManager.APIResponse<ProfileResponse> data) {
                                        if (!KdspDeviceManager.getInstance().isActiveProfileEmpty()) {
                                            int i = KdspDeviceManager.getInstance().requestForQueueState(
                                                    new AbsKdspAPIResponse.SimpleKdspAPIResponse<QueueStateResponse>() {
                                                        @Override
                                                        public final void onData(KdspAPIManager.APIResponse<QueueStateResponse> response) {
                                                            if (response != null && response.getResponse() != null) {
                                                                KdspDeviceManager.getInstance().updateQueueStateResponse(response.getResponse());

                                                                for (StateListener listener : listeners) {
                                                                    listener.onStateChanged(response.getResponse().getConnectionState());
                                                                }
                                                            }
                                                            // Unlike the queue-state check above, this step runs
                                                            // even when the queue-state response was null.
                                                            if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
                                                                int requestConflicts = KdspDeviceManager.getInstance().requestConflicts(
                                                                        new AbsKdspAPIResponse.SimpleKdspAPIResponse<ConflictsResponse>() {
                                                                            @Override
                                                                            public final void onData(KdspAPIManager.APIResponse<ConflictsResponse> response) {
                                                                                if (response != null && response.getResponse() != null && response.getResponse().getConflicts() != null) {
                                                                                    new StringBuilder("onData: conflicts count: ").append(response.getResponse().getItemCount());
                                                                                    for (Conflict conflict : response.getResponse().getConflicts()) {
                                                                                        new StringBuilder("onData: ").append(conflict.getConflictId()).append(": ").append(conflict.getMessage());
                                                                                    }
                                                                                }
                                                                                if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
                                                                                    requestRecordingList();
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public final void onError(ApiManager.ErrorType type) {

                                                                                if ((type == ApiManager.ErrorType.NO_CONNECTION_ERROR) || (type == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)) {
                                                                                    new StringBuilder("onError: ").append(type);

                                                                                    return;
                                                                                }
                                                                                super.onError(type);
                                                                                new StringBuilder("onError: ").append(type);
                                                                                if (type != ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR && type != ApiManager.ErrorType.TOKEN_AUTH_ERROR) {
                                                                                    if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty())
                                                                                        requestRecordingList();
                                                                                }
                                                                            }
                                                                        }
                                                                );
                                                                requestIds.add(requestConflicts);
                                                            }
                                                        }
                                                        @Override public final void onError(ApiManager.ErrorType type) {
                                                            if ((type == ApiManager.ErrorType.NO_CONNECTION_ERROR) || (type == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)) {
                                                                new StringBuilder("onError: ").append(type);
                                                            }
                                                            else {
                                                                super.onError(type);
                                                            }
                                                        }
                                                    }
                                            );
                                            requestIds.add(i);
                                        }
                                    }
                                    @Override public final void onError(ApiManager.ErrorType type) {
                                        if ((type == ApiManager.ErrorType.NO_CONNECTION_ERROR) || (type == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR)) {
                                            new StringBuilder("onError: ").append(type);
                                        } else {
                                            super.onError(type);
                                        }
                                    }
                                }
                        );

                        requestIds.add(requestDefaultProfile);
                    }

                    // Reposted 60 s after this run issued its requests, not after they finish, so
                    // slow responses can overlap the next poll.
                    handler.postDelayed(this, 60000);
                }
            }
        });
    }

    /**
     * The flag is set and pending runs are removed before cancelling, so no scheduled run issues
     * requests or reposts.
     */
    public final void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        // Cancels every id collected since the last stop, including requests that have already
        // finished.
        cancelRequests();
    }

    /**
     * Public and also called from the conflicts callbacks; its id is recorded so stop() can cancel
     * it.
     */
    public final void requestRecordingList() {
        int updateRecordingList = KdspRecordingManager.getInstance().updateRecordingList();
        requestIds.add(updateRecordingList);
    }

    /**
     * Passes each stored id to KdspAPIManager.cancelJob and then empties the list.
     */
    private void cancelRequests() {
        Iterator it = this.requestIds.iterator();
        while (it.hasNext()) {
            KdspAPIManager.getInstance().cancelJob(((Integer) it.next()).intValue());
        }
        this.requestIds.clear();
    }

    public interface StateListener {
        /**
         * Receives the connection state from each queue-state response that arrives with a
         * non-null body.
         */
        void onStateChanged(int state);
    }

    public final void addListener(StateListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per state change.
        this.listeners.add(listener);
    }

    public final void removeListener(StateListener listener) {
        // List.remove drops only the first occurrence of a listener that was added more than once.
        this.listeners.remove(listener);
    }
}
