/*
 * Keeps one receiver per process that, once registered, listens for connectivity and Wi-Fi network
 * id broadcasts and passes the network type read by NetworkUtils, one of the NetworkState values,
 * to listener. register records the current type and time before subscribing, and unregister
 * resets them and unsubscribes.
 */
package com.seldevel.kdg.logic.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldevel.kdg.util.NetworkUtils;

public class KDGNetworkStateReceiver extends BroadcastReceiver
{
    private static KDGNetworkStateReceiver instance;
    private Context context;
    NetworkChangeListener listener;

    // Duration of wait
    private final long throttleMillis = 300;
    private boolean pendingNotify = false;
    private long lastChangeTime = 0;
    private int lastNetworkState = NetworkState.STATE_OTHER;

    private KDGNetworkStateReceiver(Context context)
    {
        this.context = context;
    }

    /**
     * The context from the first call is kept; later calls return that instance and ignore their
     * argument.
     */
    public synchronized static KDGNetworkStateReceiver getInstance(Context context)
    {
        if (instance == null) instance = new KDGNetworkStateReceiver(context);
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int networkState = NetworkUtils.getNetworkType(this.context);
        long now = System.currentTimeMillis();

        // After register, a broadcast within throttleMillis that shows the recorded type is
        // dropped; any other is forwarded and sets pendingNotify, after which every broadcast is
        // forwarded until register runs again.
        if (pendingNotify || lastNetworkState != networkState || (now - lastChangeTime) >= throttleMillis)
        {
            pendingNotify = true;
            if (listener != null) listener.onNetworkChanged(networkState);
        }
    }

    public final void register()
    {
        this.pendingNotify = false;
        lastNetworkState = NetworkUtils.getNetworkType(context);
        lastChangeTime = System.currentTimeMillis();

        IntentFilter networkIntent = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkIntent.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        context.registerReceiver(this, networkIntent);
    }

    public final void unregister()
    {
        this.pendingNotify = true;
        lastNetworkState = NetworkState.STATE_OTHER;
        lastChangeTime = 0;
        try
        {
            // Android throws IllegalArgumentException for a receiver that is not registered, so a
            // second unregister is ignored.
            context.unregisterReceiver(this);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    public interface NetworkChangeListener
    {
        void onNetworkChanged(int state);
    }

    public static final class NetworkState
    {
        public static final int STATE_NONE = 1;
        public static final int STATE_WIFI = 2;
        public static final int STATE_MOBILE = 3;
        public static final int STATE_OTHER = 4;
        private static final int[] STATE_VALUES = {STATE_NONE, STATE_WIFI, STATE_MOBILE, STATE_OTHER};

        protected NetworkState() {}
    }

}
