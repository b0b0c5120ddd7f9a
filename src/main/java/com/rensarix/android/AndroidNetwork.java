/*
 * Classifies the device's active network as cellular, Wi-Fi or unknown by asking
 * ConnectivityManager, and reports changes of that type on a Guava EventBus. The constructor
 * builds a broadcast receiver. start() registers it for connectivity broadcasts and stop() removes
 * it. On each broadcast it compares the current type with the last one stored in connectionType.
 * It posts a ResolvedAddress carrying the type and the Wi-Fi IPv4 address only when the two differ
 * and a bus is set. setEventBus resets the stored type and posts the current state at once, so
 * subscribers get a starting point before any change arrives.
 */
package com.rensarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.metrics.network.Connectivity;
import com.rensarix.metrics.network.NetworkType;
import com.rensarix.metrics.net.ResolvedAddress;

import com.google.common.eventbus.EventBus;
import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * Class that identifies various connection details, and provides notifications to allow other components to detect on connection type changes
 *
 * <ul>
 *   <li>Detects transition between Wi-Fi and cellular.</li>
 </ul>
 * */
public class AndroidNetwork implements Connectivity {

    /**
     * The application context.
     * We need this context to register a broadcast receiver.
     */
    private final Context context;
    private LoggerFactory.Logger log = LoggerFactory.getLogger(AndroidNetwork.class.getName());
    private BroadcastReceiver receiver;
    /**
     * Last type seen. It starts as UNKNOWN, so the first broadcast that finds an active cellular
     * or Wi-Fi link counts as a change and is posted.
     */
    private NetworkType connectionType = NetworkType.UNKNOWN;
    /**
     * Null until setEventBus runs; while null, changes are still tracked in connectionType but
     * nothing is posted.
     */
    private EventBus eventBus;


    /**
     * The receiver reads the context field only when a broadcast arrives, and that can only happen
     * after start() registers it. By then the constructor has already assigned context.
     */
    public AndroidNetwork(Context context, boolean startPassiveMonitoringNow) {
        receiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context context, Intent intent) {
                NetworkType currentConnType = getCurrentConnectionType();
                if (currentConnType != connectionType) {
                    if (eventBus != null) {
                        ResolvedAddress eventData = new ResolvedAddress(true, currentConnType, getCurrentIpV4Address());
                        eventBus.post(eventData);
                    }
                    // Updated even when no bus is set, so a bus attached later does not replay
                    // older changes; setEventBus posts the current state instead.
                    connectionType = currentConnType;
                }
            }
        };

        this.context = context;

        // With false, callers must call start() themselves; the builder in IQPegasus does so only
        // when network detection is enabled.
        if(startPassiveMonitoringNow) {
            start();       
        }

    }

    public void start() {
        IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }


    public void stop() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so stop() needs a prior start().
        context.unregisterReceiver(receiver);
    }


	public NetworkType getCurrentConnectionType() {

	    NetworkType connectionStatus = NetworkType.UNKNOWN;
	    // Mobile is tested first, and each check queries ConnectivityManager afresh. Any other
	    // active type, or no connection, gives UNKNOWN; for example, a connected TYPE_WIFI network
	    // yields WIFI.
	    if (isConnectedMobile(context)) {
	        connectionStatus = NetworkType.CELLULAR;
	    } else if (isConnectedWifi(context)) {
	        connectionStatus = NetworkType.WIFI;
	    }
	    
	    return connectionStatus;
	}
	
	
	public NetworkInfo getNetworkInfo(Context context){
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when there is no active network; every caller in this class checks for null before
	    // using it.
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
 		
	    return networkInfo;
	}


	public boolean isConnected(Context context){
	    NetworkInfo info = getNetworkInfo(context);
	    return (info != null && info.isConnected());
	}


	public boolean isConnectedWifi(Context context){
	    NetworkInfo info = getNetworkInfo(context);
	    return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}


	public boolean isConnectedMobile(Context context){
	    NetworkInfo info = getNetworkInfo(context);
	    return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}


	public boolean isConnectedFast(Context context){
		
	    NetworkInfo info = getNetworkInfo(context);
	    return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
	}
	

	/**
	 * Whether the given connection type and mobile subtype count as a fast connection.
	 */
	public boolean isConnectionFast(int type, int subType){
	    // Wi-Fi always counts as fast, and any type other than Wi-Fi or mobile counts as slow. For
	    // mobile, 1xRTT, CDMA, EDGE, GPRS and iDEN are slow and the other listed subtypes are
	    // fast.
	    if(type == ConnectivityManager.TYPE_WIFI) {
	        return true;
	    } else if(type == ConnectivityManager.TYPE_MOBILE){
	        switch(subType){
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	            	return false;
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_EHRPD:
						return true;
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:
	            		return true;
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
						return true;
	            case TelephonyManager.NETWORK_TYPE_IDEN:
	            		return false;
	            case TelephonyManager.NETWORK_TYPE_LTE:
	            		return true;
	            // Any mobile subtype not listed above counts as slow.
	            default:
	                return false;
	        }
	    } else{
	        return false;
	    }
	}


	/**
	 * Posts on the given bus right away, so it expects a non-null bus.
	 */
	public void setEventBus(EventBus bus) {
		this.eventBus = bus;
		
		//Reset details
		connectionType = getCurrentConnectionType();
    	// Re-reading the type here makes the receiver post only on changes relative to this new
    	// baseline.
    	ResolvedAddress eventData = new ResolvedAddress(true, connectionType, getCurrentIpV4Address());
		this.eventBus.post(eventData);
	}


	@Override
	public boolean isConnected() {
		return isConnected(context);
	}


	/**
	 * Takes the integer address from the Wi-Fi connection info and reads its bytes as
	 * little-endian. Any exception is logged at debug level and null is returned.
	 */
	public InetAddress getCurrentIpV4Address() {
		InetAddress ipAddress = null;
		WifiManager wm;
		try {
			wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ipAddress = InetAddresses.fromLittleEndianByteArray(BigInteger.valueOf(wm.getConnectionInfo().getIpAddress()).toByteArray());
		} catch (Exception e) {
			log.debug("Unable to obtain ip address.", e);
		}
		return ipAddress; 
	}


	public int getMetricProviderType() {
		return 3;
	}


}
