/*
 * Abstract fragment that calls refreshContent when it starts and again every 60 seconds for as
 * long as it stays started. refresh first re-arms a single delayed MSG_REFRESH on the handler and
 * then calls the subclass's refreshContent; when that message arrives the handler calls refresh
 * again, which keeps the loop going. onStop removes the pending message and so ends the loop. The
 * handler is created in onCreate and holds the fragment only weakly, so a queued message does not
 * keep a destroyed fragment alive.
 */
package com.seldevel.kdg.fragments.epg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seldevel.kdg.fragments.abs.AbstractKalturaFragment;

import java.lang.ref.WeakReference;

public abstract class AbstractEPGFragment extends AbstractKalturaFragment {

    private static final int MSG_REFRESH = 100;

    private RefreshHandler refreshHandler;

    public AbstractEPGFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart; without it the null checks let refresh skip scheduling and
        // only call refreshContent.
        refreshHandler = new RefreshHandler(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRefresh();
    }

    /**
     * Cancelling first keeps at most one refresh message pending, so extra refresh calls restart
     * the one-minute wait rather than adding more timers.
     */
    private void onStatusRefresh() {
        // Start the refresh timer
        cancelRefresh();
        if (refreshHandler != null) {
            // 60 * 1000 ms is one minute between refreshes.
            refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 60 * 1000);
        }
    }

    private void cancelRefresh() {
        if (refreshHandler != null) {
            if (refreshHandler.hasMessages(MSG_REFRESH)) {
                refreshHandler.removeMessages(MSG_REFRESH);
            }
        }
    }

    private void refresh() {
        onStatusRefresh();
        refreshContent();
    }

    public abstract void refreshContent();

    /**
     * A static nested class, so it holds no implicit reference to the fragment; the only link is
     * the weak reference.
     */
    static final class RefreshHandler extends Handler {

        private final WeakReference<AbstractEPGFragment> fragmentRef;

        RefreshHandler(AbstractEPGFragment parentFragment) {
            fragmentRef = new WeakReference<AbstractEPGFragment>(parentFragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            final AbstractEPGFragment fragment = fragmentRef.get();
            // If the fragment has been collected, the message is dropped and no further refresh is
            // scheduled.
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_REFRESH:
                        fragment.refresh();
                        break;
                }
            }
        }
    }
}
