/*
 * Caches the device list, the active and default device/smart-card pairs and the latest queue
 * state, and passes result events on to weakly held listeners, all through one shared instance.
 * Each request method hands KdspAPIManager a wrapper whose onData first writes the returned data
 * into these fields, then notifies listeners, then calls super.onData with the response.
 * filterDevices reads mDevices and appends to mFilteredDevices, so it must run only after both
 * lists are cleared and mDevices is rebuilt. Connection checks use the stored queue state, or the
 * active device's own state when none is stored.
 */
package com.seldevel.sdk.api.kdsp;

import com.seldevel.sdk.api.ApiManager.ErrorType;
import com.seldevel.sdk.api.kdsp.KdspAPIManager.APIResponse;
import com.seldevel.sdk.api.kdsp.KdspAPIManager.KdspMethod;
import com.seldevel.sdk.api.kdsp.responses.ConflictsResponse;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity.ConnectionState;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity.State.DeviceState;
import com.seldevel.sdk.api.kdsp.responses.DeviceResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.QueueStateResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KdspDeviceManager
{
	public static final String TAG = "KdspDeviceManager";

	/**
	 * Created eagerly, so getInstance hands back this one instance.
	 */
	private static KdspDeviceManager sInstance = new KdspDeviceManager();
	/**
	 * Weak references keep registration from holding listeners in memory; cleared references are
	 * pruned in containsListener, removeListener and notifyListeners.
	 */
	private ArrayList<WeakReference<KdspSessionStatusCallback>> mListeners = null;

	/**
	 * Every entity of every profile in response order, each tagged with its profile id; the getter
	 * returns this live list, not a copy.
	 */
	private ArrayList<DeviceEntity> mDevices = new ArrayList<DeviceEntity>();
	/**
	 * The subset kept by filterDevices; also returned live by its getter.
	 */
	private ArrayList<DeviceEntity> mFilteredDevices = new ArrayList<DeviceEntity>();


	/**
	 * 0 at start and after clear, -1 after a null default response or a default-profile error;
	 * isDefaultProfileEmpty treats both as empty.
	 */
	private long mDefaultDeviceId, mDefaultSmartCartId;
	/**
	 * Set before the server answers in requestUpdateActiveDevice, so it holds the requested pair
	 * even if that request then fails.
	 */
	private long mActiveDeviceId, mActiveSmartCardId;
	/**
	 * Written only inside notifyListeners' loop, so it stays unchanged when no live listener is
	 * registered.
	 */
	private boolean mGotErrorResponse;
	private boolean mTryToReconnect;
	private QueueStateResponse mQueueStateResponse;
	/**
	 * True when the response had no profiles or when filtering kept nothing.
	 */
	private boolean mIsEmptyDeviceList;


	public static KdspDeviceManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new KdspDeviceManager();
		}

		return sInstance;
	}

	private KdspDeviceManager()
	{
		mListeners = new ArrayList<WeakReference<KdspSessionStatusCallback>>();
	}

	/**
	 * Only onData is overridden, so an error leaves the cached lists and ids as they were.
	 */
	public int initDevicesList(AbsKdspAPIResponse<DeviceResponse> callback)
	{
		return KdspAPIManager.getInstance().request(KdspMethod.Devices, new AbsKdspAPIResponse.SimpleKdspAPIResponse<DeviceResponse>()
		{
			@Override
			public void onData(APIResponse<DeviceResponse> response)
			{
				storeDevicesList(response);
				notifyListeners(KdspNotifyEvent.GotDevicesList);
				super.onData(response);
			}


		}.setResponse(callback));

	}

	/**
	 * True unless at least one profile carries a non-null, non-empty device list, so a response
	 * whose profiles all lack devices counts as empty.
	 */
	private boolean isProfileDevicesEmpty(APIResponse<DeviceResponse> response)
	{
		if (isDevicesListNotEmpty(response))
		{
			for (DeviceResponse.Profile profile : response.getResponse().getProfileContainer().getProfiles())
			{
				if (profile.getDeviceEntity() != null && !profile.getDeviceEntity().isEmpty())
				{
					return false;
				}
			}

			return true;
		}
		return true;
	}

	/**
	 * Both lists are emptied on every data response, so stale entries never mix with the new list.
	 */
	private void storeDevicesList(APIResponse<DeviceResponse> response)
	{
		mDevices.clear();
		mFilteredDevices.clear();

		if (isDevicesListNotEmpty(response))
		{
			for (DeviceResponse.Profile profile : response.getResponse().getProfileContainer().getProfiles())
			{
				if (profile.getDeviceEntity() == null)
				{
					continue;
				}

				for (DeviceEntity deviceEntity : profile.getDeviceEntity())
				{
					// Mutates the response's device so filterDevices, getActiveDevice and
					// isActiveDevice can compare profile ids.
					deviceEntity.getDevice().setProfileId(profile.getProfileId());
					mDevices.add(deviceEntity);

				}
			}
			filterDevices();
		} else
		{
			// When profiles exist, filterDevices sets this flag instead; a list whose profiles are
			// all null ends up true there because nothing is filtered in.
			mIsEmptyDeviceList = true;
		}
	}

	private boolean isDevicesListNotEmpty(APIResponse<DeviceResponse> response)
	{
		return response != null && response.getResponse() != null && response.getResponse().getProfileContainer() != null &&
				response.getResponse().getProfileContainer().getProfiles() != null && !response.getResponse().getProfileContainer().getProfiles().isEmpty();
	}

	/**
	 * Keeps at most one U4 entity per profile and lets U3A entities win: for profile P, U4 then
	 * U3A leaves just the U3A, while U3A then U4 also leaves just the U3A, since the U4 sees P
	 * already present. States other than U4 and U3A never reach mFilteredDevices.
	 */
	private void filterDevices()
	{
		final ArrayList<DeviceEntity> mU2Devices = new ArrayList<DeviceEntity>();

		for (DeviceEntity deviceEntity : getDevices())
		{
			DeviceEntity.Device device = deviceEntity.getDevice();
			DeviceState uState = DeviceState.getStateByString(device.getUState());
			// An unknown state is dropped, like the states the switch leaves out.
			if (uState == null)
				continue;

			switch (uState)
			{
				case U4:

					// Stays true only if no kept entity, of any state, shares this profile id.
					boolean mGotAdd = true;
					for (DeviceEntity entity : mFilteredDevices)
					{

						if (entity.getDevice().getProfileId().equals(device.getProfileId()))
						{
							mGotAdd = false;
							break;
						}
					}
					if (mGotAdd)
					{
						mFilteredDevices.add(deviceEntity);
					}
					break;
				case U3A:
					// A U4 is only added when its profile is absent, so at most one U4 per profile
					// can be found here.
					DeviceEntity deleteHaveU4 = null;
					for (DeviceEntity entity : mFilteredDevices)
					{
						DeviceEntity.Device deviceA = entity.getDevice();
						if (deviceA.getProfileId().equals(device.getProfileId()) &&
								DeviceState.getStateByString(deviceA.getUState()) == DeviceState.U4)
						{

							deleteHaveU4 = entity;
						}
					}

					if (deleteHaveU4 != null)
					{
						mFilteredDevices.remove(deleteHaveU4);
					}

					// Added whether or not a U4 was replaced, so one profile may keep several U3A
					// entities.
					mFilteredDevices.add(deviceEntity);
					break;

				case U2:
					mU2Devices.add(deviceEntity);
					break;

			}
		}
		mIsEmptyDeviceList = mFilteredDevices.isEmpty();
	}

	public int requestForQueueState(AbsKdspAPIResponse<QueueStateResponse> callback)
	{
		return KdspAPIManager.getInstance().request(KdspMethod.QueueState, callback);
	}

	public int requestActiveProfile(AbsKdspAPIResponse<ProfileResponse> callback)
	{
		// Listeners get GotActiveProfile on success and on error, so they move on either way; an
		// error leaves the stored ids unchanged.
		return KdspAPIManager.getInstance().request(KdspMethod.ActiveProfile, new AbsKdspAPIResponse.SimpleKdspAPIResponse<ProfileResponse>()
		{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				// Assumes the response carries a body; a null body would fail inside
				// storeActiveProfile.
				storeActiveProfile(response.getResponse());
				notifyListeners(KdspNotifyEvent.GotActiveProfile);
				super.onData(response);
			}

			@Override public void onError(ErrorType error)
			{
				notifyListeners(KdspNotifyEvent.GotActiveProfile);
				super.onError(error);
			}
		}.setResponse(callback));
	}

	public int requestUpdateActiveDevice(final String deviceId, final String smartCardId, AbsKdspAPIResponse<ProfileResponse> callback)
	{
		// A non-numeric id makes parseLong throw here, before any request is sent.
		mActiveDeviceId = Long.parseLong(deviceId);
		mActiveSmartCardId = Long.parseLong(smartCardId);

		return KdspAPIManager.getInstance().requestUpdateActiveProfile(deviceId, smartCardId, new AbsKdspAPIResponse.SimpleKdspAPIResponse<ProfileResponse>()
		{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				// Stores the requested ids rather than anything from the response, which also
				// triggers updateRecordingList before clearRecordings runs.
				storeActiveProfile(Long.valueOf(deviceId), Long.valueOf(smartCardId));
				notifyListeners(KdspNotifyEvent.GotActiveProfile);

				KdspRecordingManager.getInstance().clearRecordings();
				super.onData(response);
			}

			@Override
			public void onError(ErrorType error)
			{
				super.onError(error);
			}

		}.setResponse(callback));

	}

	public int requestDefaultProfileFromActiveProfile(AbsKdspAPIResponse<ProfileResponse> callback)
	{
		return KdspAPIManager.getInstance().requestDefaultProfileFromActiveProfile(new AbsKdspAPIResponse.SimpleKdspAPIResponse<ProfileResponse>()
		{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				// Copies the current active pair into the default pair once the server confirms;
				// the response body is not read.
				storeDefaultProfile(mActiveDeviceId, mActiveSmartCardId);
				super.onData(response);

			}

			@Override public void onError(ErrorType error)
			{
				super.onError(error);
			}
		}.setResponse(callback));
	}

	public int requestDefaultProfile(AbsKdspAPIResponse<ProfileResponse> callback)
	{
		return KdspAPIManager.getInstance().request(KdspMethod.DefaultProfile, new AbsKdspAPIResponse.SimpleKdspAPIResponse<ProfileResponse>()
		{
			@Override
			public void onData(APIResponse<ProfileResponse> response)
			{
				if(response != null){
					storeDefaultProfile(response.getResponse());
				}
				// Listeners hear of a default profile only when more than one device survived
				// filtering.
				if (KdspDeviceManager.getInstance().getFilteredDevices().size() > 1)
				{
					notifyListeners(KdspNotifyEvent.GotDefaultProfile);
				}
				super.onData(response);

			}

			@Override
			public void onError(ErrorType error)
			{
				// Connection errors are not passed on to the caller
				if (error == ErrorType.NO_CONNECTION_ERROR)
				{
					return;

				}
				// UNKNOWN_ERROR is also dropped silently; any other error reaches the caller,
				// resets the default pair to -1/-1 and notifies GotErrorResponse.
				if (error != ErrorType.UNKNOWN_ERROR)
				{
					super.onError(error);
					storeDefaultProfile(null);
					notifyListeners(KdspNotifyEvent.GotErrorResponse);


				}
			}
		}.setResponse(callback));
	}

	public int requestConflicts(AbsKdspAPIResponse<ConflictsResponse> callback)
	{
		return KdspAPIManager.getInstance().request(KdspMethod.Conflicts, callback);
	}

	private void storeActiveProfile(ProfileResponse response)
	{
		storeActiveProfile(response.getDeviceId(), response.getSmartCardId());
	}

	/**
	 * The comparisons end in plain assignment, and the recording list is refreshed on every call,
	 * changed or not.
	 */
	private void storeActiveProfile(long deviceId, long smartCardId)
	{

		if (mActiveDeviceId != deviceId)
		{
			mActiveDeviceId = deviceId;
		}

		if (mActiveSmartCardId != smartCardId)
		{
			mActiveSmartCardId = smartCardId;
		}

		KdspRecordingManager.getInstance().updateRecordingList();
	}

	private void storeDefaultProfile(ProfileResponse response)
	{
		// A null response becomes -1/-1, which isDefaultProfileEmpty reports as empty.
		storeDefaultProfile(response == null ? -1 : response.getDeviceId(), response == null ? -1 : response.getSmartCardId());
	}

	private void storeDefaultProfile(long deviceId, long smartCardId)
	{
		if (mDefaultDeviceId != deviceId)
		{
			mDefaultDeviceId = deviceId;
		}

		if (mDefaultSmartCartId != smartCardId)
		{
			mDefaultSmartCartId = smartCardId;
		}

	}

	public long getActiveDeviceId()
	{
		return mActiveDeviceId;
	}

	/**
	 * Searches the full list, not the filtered one, for the first entity whose serial number
	 * equals the active device id and whose profile id equals the active smart-card id; returns
	 * null before a list is loaded or when nothing matches.
	 */
	public DeviceEntity getActiveDevice()
	{
		for (DeviceEntity entity : mDevices)
		{
			if (Long.valueOf(entity.getDevice().getSerialNumber()) == mActiveDeviceId &&
					Long.valueOf(entity.getDevice().getProfileId()) == mActiveSmartCardId)
			{
				return entity;
			}
		}

		return null;
	}

	public boolean isActiveProfileEmpty()
	{
		// Both ids must be at most 0, so 0/0 or -1/-1 is empty but 5/0 is not.
		return mActiveDeviceId <= 0 && mActiveSmartCardId <= 0;
	}

	public boolean isDefaultProfileEmpty()
	{
		return mDefaultDeviceId <= 0 && mDefaultSmartCartId <= 0;
	}

	public long getActiveSmartCardId()
	{
		return mActiveSmartCardId;
	}

	public long getDefaultDeviceId()
	{
		return mDefaultDeviceId;
	}

	public long getDefaultSmartCartId()
	{
		return mDefaultSmartCartId;
	}

	/**
	 * Uses the same serial-number and profile-id match as getActiveDevice.
	 */
	public boolean isActiveDevice(DeviceEntity entity)
	{
		return mActiveDeviceId == Long.valueOf(entity.getDevice().getSerialNumber()) &&
				mActiveSmartCardId == Long.valueOf(entity.getDevice().getProfileId());
	}

	public ArrayList<DeviceEntity> getDevices()
	{
		return mDevices;
	}

	public ArrayList<DeviceEntity> getFilteredDevices()
	{
		return mFilteredDevices;
	}

	public void addListener(KdspSessionStatusCallback listener)
	{
		WeakReference<KdspSessionStatusCallback> mListener = new WeakReference<KdspSessionStatusCallback>(listener);
		// Listeners equal to one already held are not added twice.
		if (!containsListener(listener))
		{
			mListeners.add(mListener);
		}
	}

	private boolean containsListener(KdspSessionStatusCallback listener)
	{
		boolean found = false;
		// Iterates a copy so cleared references can be removed from mListeners without breaking
		// the loop.
		for (WeakReference<KdspSessionStatusCallback> reference : new ArrayList<WeakReference<KdspSessionStatusCallback>>(mListeners))
		{
			KdspSessionStatusCallback mListener = reference.get();
			if (mListener == null)
			{
				mListeners.remove(reference);
				continue;

			} else if (mListener.equals(listener))
			{
				found = true;
			}
		}
		return found;
	}

	public void removeListener(KdspSessionStatusCallback listener)
	{
		// Matches and cleared references are gathered first and removed after the loop, since
		// removing during iteration would throw.
		ArrayList<WeakReference<KdspSessionStatusCallback>> mDeleteReferences = new ArrayList<WeakReference<KdspSessionStatusCallback>>();
		WeakReference<KdspSessionStatusCallback> mDelete = null;
		for (WeakReference<KdspSessionStatusCallback> reference : mListeners)
		{
			KdspSessionStatusCallback mListener = reference.get();
			if (mListener != null && mListener.equals(listener))
			{
				mDelete = reference;
			}

			if (mListener == null)
			{
				mDeleteReferences.add(reference);
			}
		}
		if (mDelete != null)
		{
			mListeners.remove(mDelete);
		}
		mListeners.removeAll(mDeleteReferences);
	}

	public void notifyListeners(KdspNotifyEvent status)
	{
		ArrayList<WeakReference<KdspSessionStatusCallback>> mDeleteReferences = new ArrayList<WeakReference<KdspSessionStatusCallback>>();
		for (WeakReference<KdspSessionStatusCallback> reference : mListeners)
		{
			KdspSessionStatusCallback mListener = reference.get();
			if (mListener != null)
			{
				// Listeners are called one after another on the caller's thread, and the error
				// flag is set anew for each.
				switch (status)
				{
					case GotDevicesList:
						mGotErrorResponse = false;
						mListener.onGotDevicesList(mIsEmptyDeviceList);
						break;
					case GotActiveProfile:
						mGotErrorResponse = false;
						mListener.onGotActiveProfile();
						break;
					case GotDefaultProfile:
						mGotErrorResponse = false;
						mListener.onGotDefaultProfile();
						break;
					case GotErrorResponse:
						mGotErrorResponse = true;
						mListener.onGotErrorResponse();
						break;
					case GotConnectionErrorResponse:
						mGotErrorResponse = true;
						mListener.onGotConnectionErrorResponse();
						break;
					default:
						break;
				}

			} else
			{
				mDeleteReferences.add(reference);
			}
		}

		// Cleared references are removed only after the loop, for the same reason as in
		// removeListener.
		mListeners.removeAll(mDeleteReferences);
	}

	public boolean isActiveDeviceU4()
	{
		DeviceEntity entity = getActiveDevice();
		if (entity != null)
		{
			DeviceEntity.Device device = entity.getDevice();

			if (device != null)
			{
				DeviceState currentState = DeviceState.getStateByString(device.getUState());
				return currentState == DeviceState.U4;
			}
		}

		return false;
	}

	public boolean isActiveDeviceU3A()
	{
		DeviceEntity entity = getActiveDevice();
		if (entity != null)
		{
			return entity.isU3AState();
		}
		return false;
	}

	public boolean isGotErrorResponse()
	{
		return mGotErrorResponse;
	}

	public boolean shouldTryToReconnect()
	{
		return mTryToReconnect;
	}

	public void setTryToReconnect(boolean mTryToReconnect)
	{
		this.mTryToReconnect = mTryToReconnect;
	}

	public void updateQueueStateResponse(QueueStateResponse mQueueStateResponse)
	{
		this.mQueueStateResponse = mQueueStateResponse;
	}

	public boolean isDeviceConnected()
	{
		// With no stored queue state the device is not busy, so the answer rests on
		// hasQueueStateConnection alone.
		return !isQueueStateBusy() && hasQueueStateConnection();
	}

	public boolean isDeviceListEmpty(){
		return mIsEmptyDeviceList;
	}

	private boolean isQueueStateBusy()
	{
		return mQueueStateResponse == null ? false : mQueueStateResponse.isBusy();
	}

	/**
	 * Without a queue state the active device's state is used; with no active device or no state
	 * the value is -1, which no ordinal equals, so it counts as connected.
	 */
	private boolean hasQueueStateConnection()
	{
		int state;
		if (mQueueStateResponse == null)
		{
			DeviceEntity entity = KdspDeviceManager.getInstance().getActiveDevice();
			DeviceEntity.State deviceState = entity != null ? entity.getState() : null;

			state = deviceState != null ? deviceState.getConnectionState() : -1;
		} else
		{
			state = mQueueStateResponse.getConnectionState();
		}

		return state != ConnectionState.NO_CONNECTION.ordinal();
	}

	/**
	 * Ids go back to 0, which both emptiness checks treat as empty; listeners, flags and the
	 * stored queue state are kept.
	 */
	public void clear()
	{
		mDevices.clear();
		mFilteredDevices.clear();
		mDefaultDeviceId = mDefaultSmartCartId = mActiveDeviceId = mActiveSmartCardId = 0L;
	}

	enum KdspNotifyEvent
	{
		GotDevicesList, GotActiveProfile, GotDefaultProfile, GotErrorResponse, GotConnectionErrorResponse
	}


	/**
	 * Called synchronously from notifyListeners for each still-reachable listener.
	 */
	public interface KdspSessionStatusCallback
	{

		public void onGotDevicesList(boolean isEmpty);

		public void onGotErrorResponse();

		public void onGotConnectionErrorResponse();

		public void onGotActiveProfile();

		public void onGotDefaultProfile();

	}

}
