package com.seldevel.sdk.api.kdsp;

import com.seldevel.sdk.api.ApiManager.ErrorType;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse.SimpleKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager.APIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager.KdspMethod;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager.KdspNotifyEvent;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager.KdspSessionStatusCallback;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity.Device;
import com.seldevel.sdk.api.kdsp.responses.DeviceResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.logic.polling.StatePoller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the KDSP login flow: login, device list, default and active profile,
 * and notifies the registered {@link KdspSessionStatusCallback} listeners of errors.
 */
public class KdspLoginFlowManager
{
	/**
	 * Single instance, created lazily by getInstance.
	 */
	private final static String TAG = KdspLoginFlowManager.class.getSimpleName();
	private static KdspLoginFlowManager sInstance = null;
	
	/**
	 * Set only when the login request fails and never reset by this class.
	 */
	private boolean mFailedLogin;
	
	/**
	 * Changed only through setGotEmptyDefaultProfile; this class never sets it itself.
	 */
	private boolean mGotEmptyDefaultProfile;
	
	/**
	 * Weak references, so registering here does not keep a listener alive. Collected entries are
	 * dropped by addListener, removeListener and notifyListeners.
	 */
	private ArrayList<WeakReference<KdspSessionStatusCallback>> mListeners = null;
	
	
	/**
	 * One-shot end callback. It is cleared after the active profile request (with one device or
	 * none, the active device update; with an empty or failed default profile, that request)
	 * reports, so it fires at most once.
	 */
	private AbsKdspAPIResponse<ProfileResponse> onFlowCompleteCalback;

	
	private KdspLoginFlowManager()
	{		
		
		mListeners = new ArrayList<WeakReference<KdspSessionStatusCallback>>();
	}
	
	
	public static KdspLoginFlowManager getInstance()
	{
		if( sInstance == null )
			sInstance = new KdspLoginFlowManager();
		
		return sInstance;
	}
	
	
	/**
	 * Logs in and, on success, requests the device list to activate a device.
	 * On failure the login is marked as failed and the listeners are notified.
	 * 
	 * @param pUserName user name for the login request
	 * @param pPassword password for the login request
	 */
	public void startKdspLoginFlow(String pUserName, String pPassword, final SimpleKdspAPIResponse<Void> callabck)
	{
		// On error the failed flag is set before the caller is told, so isFailedLogin is already
		// true inside the caller's onError.
		KdspAPIManager.getInstance().requestKdspLogin(pUserName, pPassword, new SimpleKdspAPIResponse<Void>()
		{
			@Override
			public void onError(ErrorType pErrorType)
			{
				mFailedLogin = true;
				
				if (callabck != null)
				{
					callabck.onError(pErrorType);
				}
				
				notifyListeners(KdspNotifyEvent.GotErrorResponse);
				
				super.onError(pErrorType);
			}
			
			@Override
			public void onData(APIResponse<Void> response)
			{
				// The device request is sent before the caller's onData runs, so the device flow
				// starts whatever the caller does.
				requestKdspDevice();
				
				if (callabck != null)
				{
					callabck.onData(response);
				}
				
				super.onData(response);
			}
		});
	}
	
	/**
	 * Request the device list then active a device
	 * @param pDeviceStateFlowCalback called once the active profile request completes
	 */
	public void requestKdspDeviceWithEndCallback(AbsKdspAPIResponse<ProfileResponse> pDeviceStateFlowCalback)
	{
		requestKdspDevice();
		onFlowCompleteCalback = pDeviceStateFlowCalback;
	}

	/**
	 * Requests the device list. With more than one device the default profile is requested,
	 * otherwise the single device (or "0" ids when there is none) is set as the active device.
	 * An empty response stops the state poller.
	 */
	public void requestKdspDevice()
	{
		KdspDeviceManager.getInstance().initDevicesList(new SimpleKdspAPIResponse<DeviceResponse>() {
			@Override
			public void onData(APIResponse<DeviceResponse> response) {
				// A response with no body ends the flow and stops the state poller.
				if (response.getResponse() != null) {
					List<DeviceEntity> devics = KdspDeviceManager.getInstance().getFilteredDevices();

					// More than one device goes through the default profile. One device is
					// activated directly. With none, "0" is sent for both ids.
					if (devics.size() > 1) {
						requestDefaultProfile();
					} else {
						String id = "0";
						String profileId = "0";

						if (!devics.isEmpty()) {
							Device device = devics.get(0).getDevice();
							id = device.getProfileId();
							profileId = device.getSerialNumber();
						}

						KdspDeviceManager.getInstance().requestUpdateActiveDevice(profileId, id, new AbsKdspAPIResponse<ProfileResponse>() {
							@Override
							public void onData(APIResponse<ProfileResponse> response) {
								// Passing true lets the configuration state be set when the active
								// device reports 0.
								updateDefaultProfileFromActive(true);

								if (onFlowCompleteCalback != null) {
									onFlowCompleteCalback.onData(response);
									onFlowCompleteCalback = null;
								}
							}

							@Override
							public void onError(ErrorType pErrorType) {
								// the failure only goes to the end callback
								if (onFlowCompleteCalback != null) {
									onFlowCompleteCalback.onError(pErrorType);
									onFlowCompleteCalback = null;
								}
							}
						});
					}
				} else {
					StatePoller.getInstance().stop();
				}
			}

			@Override
			public void onError(ErrorType pErrorType) {
				super.onError(pErrorType);
				// UNKNOWN_ERROR is not reported. Other errors go to the device manager's
				// listeners, not this class's.
				if(pErrorType != ErrorType.UNKNOWN_ERROR) {
					KdspDeviceManager.getInstance().notifyListeners(KdspNotifyEvent.GotErrorResponse);
				}
			}
		});

	}
	
	private void requestKdspActiveProfile()
	{
		KdspDeviceManager.getInstance().requestActiveProfile(new SimpleKdspAPIResponse<ProfileResponse>() {
			@Override
			public void onError(ErrorType pErrorType) {
				super.onError(pErrorType);
				if (pErrorType != ErrorType.UNKNOWN_ERROR) {
					KdspDeviceManager.getInstance().notifyListeners(KdspNotifyEvent.GotErrorResponse);
				}

				// Cleared after the call so a later response cannot call it again.
				if (onFlowCompleteCalback != null) {
					onFlowCompleteCalback.onError(pErrorType);
					onFlowCompleteCalback = null;
				}
			}

			@Override
			public void onData(APIResponse<ProfileResponse> response) {
				// An empty active profile falls back to the default device; the poller starts only
				// if that update succeeds. Otherwise the poller starts right away.
				if (KdspDeviceManager.getInstance().isActiveProfileEmpty()) {
					updateActiveProfileUsingDefault();
				} else {
					StatePoller.getInstance().start();
				}
				
				// Runs on both branches above, before the fallback update has answered.
				if (onFlowCompleteCalback != null) {
					onFlowCompleteCalback.onData(response);
					onFlowCompleteCalback = null;
				}
			}
		});
	}

	private void requestDefaultProfile() {
		KdspDeviceManager.getInstance().requestDefaultProfile(new SimpleKdspAPIResponse<ProfileResponse>() {
			@Override
			public void onData(APIResponse<ProfileResponse> response) {
				//if true means default profile not empty
				if (!KdspDeviceManager.getInstance().isDefaultProfileEmpty()) {
					requestKdspActiveProfile();
				} else if (onFlowCompleteCalback != null) {
					onFlowCompleteCalback.onData(response);
					onFlowCompleteCalback = null;
				}
			}

			@Override
			public void onError(ErrorType pErrorType) {
				super.onError(pErrorType);
				if (onFlowCompleteCalback != null) {
					onFlowCompleteCalback.onError(pErrorType);
					onFlowCompleteCalback = null;
				}
			}
		});
	}


	/**
	 * Sets the default device and smart card as the active device
	 * and starts the state poller on success.
	 */
	private void updateActiveProfileUsingDefault()
	{
		String deviceId = String.valueOf(KdspDeviceManager.getInstance().getDefaultDeviceId());
    	String smardCardId = String.valueOf(KdspDeviceManager.getInstance().getDefaultSmartCartId());
    	
    	KdspDeviceManager.getInstance().requestUpdateActiveDevice(deviceId, smardCardId, 
    			new AbsKdspAPIResponse<ProfileResponse>()
    	{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				StatePoller.getInstance().start();
			}
			
			@Override
			public void onError(ErrorType pErrorType)
			{
				// failure is ignored
			}
		});
	}

	public void updateDefaultProfileFromActive(final boolean needToUpdateConfigurationState) {

		KdspDeviceManager.getInstance().requestDefaultProfileFromActiveProfile(new AbsKdspAPIResponse<ProfileResponse>()
		{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				// The poller is started before the recording list is requested.
				StatePoller.getInstance().start();

				StatePoller.getInstance().requestRecordingList();

				KdspDeviceManager deviceManager = KdspDeviceManager.getInstance();

				// The configuration state is sent only when the active device and its state are
				// present, its configuration state is 0, and the caller asked for it.
				if (deviceManager.getActiveDevice() != null &&
						deviceManager.getActiveDevice().getState() != null &&
						(deviceManager.getActiveDevice().getState().getConfigurationState() == 0)
						&& needToUpdateConfigurationState
						)
				{
					// results of both configuration state requests are ignored
					KdspAPIManager.getInstance().request(KdspMethod.SetConfigurationState,
							new AbsKdspAPIResponse()
					{
						@Override
						public void onData(APIResponse response)
						{
						}

						@Override
						public void onError(ErrorType pErrorType)
						{							
						}
					});

					// Sent right after SetConfigurationState without waiting for its answer.
					KdspAPIManager.getInstance().request(KdspMethod.SetConfigurationStateOld ,
							new AbsKdspAPIResponse()
					{
						@Override
						public void onData(APIResponse response)
						{

						}

						@Override
						public void onError(ErrorType pErrorType)
						{							
						}

					});
				}
			}

			@Override
			public void onError(ErrorType pErrorType) {
			}
		});
	}
	
	public boolean isGotEmptyDefaultProfile()
	{
		return mGotEmptyDefaultProfile;
	}
	
	public void setGotEmptyDefaultProfile(boolean pGotEmptyDefaultProfile)
	{		
		this.mGotEmptyDefaultProfile = pGotEmptyDefaultProfile;
	}
	
	/** Implement adding a single listener to the application. */
    public void addListener(KdspSessionStatusCallback pCallback)
    {
        WeakReference<KdspSessionStatusCallback> newListener = new WeakReference<KdspSessionStatusCallback>(pCallback);
        
        // Compared with equals. containsListener also prunes collected entries, so adding the same
        // callback twice keeps one entry.
        if(!containsListener(pCallback))
        { 
        	mListeners.add(newListener);
        }
    }
    
    private boolean containsListener(KdspSessionStatusCallback pCallback)
    {
    	boolean isListenerInserted = false;
    	
    	// Iterates over a copy because collected entries are removed from mListeners inside the
    	// loop. Removing from the list being iterated would throw ConcurrentModificationException.
    	List<WeakReference<KdspSessionStatusCallback>> mListenersCopy = new ArrayList<WeakReference<KdspSessionStatusCallback>>(mListeners);
    	
    	for (WeakReference<KdspSessionStatusCallback> listener : mListenersCopy)
    	{
    		KdspSessionStatusCallback callback = listener.get();
    		
    		if (callback == null)
    			mListeners.remove(listener);
    		else
    			if(callback.equals(pCallback))
    				isListenerInserted = true;
    	}
    	
    	return isListenerInserted;
    }
    
    /** Implement removing a single listener from the application. */
    public void removeListener(KdspSessionStatusCallback pCallback)
    {
    	WeakReference<KdspSessionStatusCallback> listenerToRemove = null;
    	// Dead entries are collected and removed after the loop, not during iteration.
    	ArrayList<WeakReference<KdspSessionStatusCallback>> invalidListenersList = new ArrayList<WeakReference<KdspSessionStatusCallback>>();
    	
    	for (WeakReference<KdspSessionStatusCallback> listener : mListeners)
    	{
    		KdspSessionStatusCallback callback = listener.get();
    		
    		 if (callback != null)
    		    if(callback.equals(pCallback))
    		    listenerToRemove = listener;
    		 
    		 if(callback == null)
    			invalidListenersList.add(listener);
    	}
    	
    	// addListener prevents duplicates, so at most one entry matches.
    	if (listenerToRemove != null)
    		mListeners.remove(listenerToRemove);
    	
    	mListeners.removeAll(invalidListenersList);
    }
    
	/** Notifies all live listeners of error events and drops the collected ones. */
    public void notifyListeners(KdspNotifyEvent pEvent)
    {
    	List<WeakReference<KdspSessionStatusCallback>> invalidListenersList =  new ArrayList<WeakReference<KdspSessionStatusCallback>>();
    	
    	for (WeakReference<KdspSessionStatusCallback> listener : mListeners)
    	{
    		KdspSessionStatusCallback callback = listener.get();
    		
    		if(callback != null)
    		{
    			switch (pEvent)
    			{
				// Only the two error events reach listeners; all other events are ignored.
				case GotConnectionErrorResponse:
				case GotErrorResponse:
					callback.onGotErrorResponse();
					break;

				default:
					break;
				}
    		}
    		else
    			invalidListenersList.add(listener);
    	}
    	
    	// Removed after the loop so the list is not changed while iterating.
    	mListeners.removeAll(invalidListenersList);
    }

	public boolean isFailedLogin() {
		return mFailedLogin;
	}
}
