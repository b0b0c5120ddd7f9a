/*
 * Reports the device's connectivity through the Android ConnectivityManager in two ways.
 * getNetworkType maps the active network's type to one of the KDGNetworkStateReceiver state
 * constants, and isOnline tells whether the Wi-Fi or mobile network is connected. Both methods are
 * static and keep no state, so they can be called in any order.
 */
package com.seldevel.kdg.util;

import static com.seldevel.kdg.logic.api.KDGNetworkStateReceiver.NetworkState.STATE_MOBILE;
import static com.seldevel.kdg.logic.api.KDGNetworkStateReceiver.NetworkState.STATE_NONE;
import static com.seldevel.kdg.logic.api.KDGNetworkStateReceiver.NetworkState.STATE_OTHER;
import static com.seldevel.kdg.logic.api.KDGNetworkStateReceiver.NetworkState.STATE_WIFI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    public static int getNetworkType(Context context) {

        // Starts as STATE_NONE, so a missing network, a disconnected one or an unlisted type all
        // return STATE_NONE.
        int _Connection_Status = STATE_NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // isConnectedOrConnecting counts a network that is still coming up, so a device joining
        // Wi-Fi already reports STATE_WIFI.
        if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
            switch (networkInfo.getType()){
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    _Connection_Status = STATE_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is grouped with Wi-Fi, not with mobile.
                case ConnectivityManager.TYPE_WIMAX:
                    _Connection_Status = STATE_WIFI;
                    break;
                // Bluetooth and Ethernet both map to STATE_OTHER.
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    _Connection_Status = STATE_OTHER;
                    break;
                default:
                    _Connection_Status = STATE_NONE;
                    break;
            }
        }
        return _Connection_Status;
    }
	
	public static boolean isOnline(Context activity) {
        // A null context gives false instead of throwing.
        if (activity == null){
            return false;
        }

        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo netInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfoWifi != null) {
            haveConnectedWifi = netInfoWifi.isConnected();
        }
        // Mobile is only read when Wi-Fi is not connected, since either one is enough.
        if (netInfoMobile != null && !haveConnectedWifi) {
            haveConnectedMobile = netInfoMobile.isConnected();
        }
        // True when Wi-Fi is connected, otherwise the mobile result. Unlike getNetworkType, a
        // network that is still connecting counts as offline here, and an Ethernet-only or
        // Bluetooth-only device returns false.
        return !haveConnectedWifi ? haveConnectedMobile : true;
    }
}
