/*
 * Models one device entry that Gson fills from the JSON objects Device, Settings and State. The
 * entity-level getters for profile id and serial number return null when the Device object is
 * absent, and isU3AState maps the device's uState string through State.DeviceState. Device and
 * Settings are inner classes, while State and its DeviceState enum are static and can be used
 * without an entity.
 */
package com.seldevel.sdk.api.kdsp.responses;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * This Model hold a member of {@link DeviceResponse} / ProfileContainer of ProfileId
 */
public class DeviceEntity implements IKeepableClass
{
	@SerializedName("Device")
	private Device device;
	
	@SerializedName("Settings")
	private Settings settings;
	
	@SerializedName("State")
	private State state;


	public Device getDevice() {
		return device;
	}

	public State getState() {
		return state;
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * Check if the device reports the U_3_A state.
	 */
	public boolean isU3AState()
	{
		// A missing Device, a null or empty uState, or a string that matches no DeviceState all
		// give false; for example "U_3_A" maps to U3A and returns true, while "U_3_B" maps to U3B
		// and returns false.
		if (device == null)
			return false;
		
		return (!TextUtils.isEmpty(device.getUState()) && 
				State.DeviceState.getStateByString(device.getUState()) == State.DeviceState.U3A);
	}

	public String getProfileId()
	{
		// Both id getters guard against a missing Device, so callers get null instead of a
		// NullPointerException.
		if(getDevice() == null)
		{
			return null;
		}
		return getDevice().getProfileId();
	}

	public String getSerialNumber()
	{
		if(getDevice() == null)
		{
			return null;
		}
		return getDevice().getSerialNumber();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("device: ").append(device).append(" state: ").append(state);
		// A null settings object prints as an empty string, whereas a null device or state is
		// appended by StringBuilder as the text null.
		builder.append(" settings: ").append((settings == null) ? "" : settings);

		return builder.toString();
	}

	/**
	 * Connection states of a device.
	 */
	public enum ConnectionState
	{
		NO_CONNECTION,
		CONNECTED_UNKNOWN,
		CONNECTED
	}

	/********************************** DEVICE **********************************/
	
	public class Device implements IKeepableClass
	{
		@SerializedName("Name")
		private String name;
		
		@SerializedName("deviceCategory")
		private String deviceCategory;
		
		@SerializedName("serialNo")
		private String serialNumber;
		
		/**
		 * The numeric fields stay 0 when their key is missing from the JSON, since Gson leaves
		 * absent primitives at their default.
		 */
		@SerializedName("creationTime")
		private long creationTime;
		
		@SerializedName("lastModTime")
		private long lastModTime;
		
		@SerializedName("lastSeen")
		private long lastSeen;
		
		@SerializedName("CustomData")
		private String customData;
		
		@SerializedName("DeviceType")
		private String deviceType;
		
		@SerializedName("uState")
		private String uState;

		/**
		 * Unlike the other fields it carries no SerializedName annotation; setProfileId assigns it
		 * and returns the device for chaining.
		 */
		private String profileId;

		public String getName() {
			return name;
		}

		public String getDeviceCategory() {
			return deviceCategory;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public long getCreationTime() {
			return creationTime;
		}

		public long getLastModTime() {
			return lastModTime;
		}

		public long getLastSeen() {
			return lastSeen;
		}

		public String getCustomData() {
			return customData;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getUState() {
			return uState;
		}

		public String getProfileId()
		{
			return profileId;
		}

		public Device setProfileId(String pProfileId)
		{
			this.profileId = pProfileId;
			return this;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("name: ").append(name).append(" customData: ").append(customData);
			builder.append(" deviceType: ").append(deviceType).append(" deviceCategory: ").append(deviceCategory);
			builder.append(" serialNumber: ").append(serialNumber).append(" creationTime: ").append(creationTime);
			builder.append(" lastModTime: ").append(lastModTime).append(" lastSeen: ").append(lastSeen);
			builder.append(" uState: ").append(uState);

			return builder.toString();
		}
	}

	/********************************** SETTINGS **********************************/
	
	public class Settings implements IKeepableClass
	{
		@SerializedName("HDDConflictMode")
		private long HDDConflictMode;
		
		@SerializedName("Language")
		private String language;

		public String getLanguage()
		{
			return language;
		}

		public long getHDDConflictMode()
		{
			return HDDConflictMode;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("language: ").append(language).append(" HDDConflictMode: ").append(HDDConflictMode);

			return builder.toString();
		}
	}
	
	/********************************** STATE **********************************/
	
	public static class State implements IKeepableClass
	{
		@SerializedName("ConnectionState")
		private int connectionState;
		
		@SerializedName("DVRFreeSpace")
		private long DVRFreeSpace;
		
		@SerializedName("ConfigurationState")
		private int configurationState;
		
		@SerializedName("EpgDataTimeStamp")
		private long epgDataTimeStamp;

		public int getConnectionState() {
			return connectionState;
		}

		/**
		 * The only setter in State, so the connection state can be changed after parsing while the
		 * other values stay as read.
		 */
		public void setConnectionState(int pConnectionState)
		{
			this.connectionState = pConnectionState;
		}

		public int getConfigurationState() {
			return configurationState;
		}

		public long getEpgDataTimeStamp() {
			return epgDataTimeStamp;
		}

		public long getDVRFreeSpace() {
			return DVRFreeSpace;
		}

		public static enum DeviceState
		{
			/**
			 * Each constant holds the exact string used for it in the uState field.
			 */
			U2("U_2"), U3A("U_3_A"), U3B("U_3_B"), U4("U_4");
			
			private final String mDeviceState;
			
			private DeviceState(String pDeviceState)
			{
				mDeviceState = pDeviceState;
			}
			
			/**
			 * Scans the constants in order and compares with equals, so matching is case
			 * sensitive: "U_4" gives U4, while "u_4", an unknown string or null gives null.
			 */
			public static DeviceState getStateByString(String pDeviceState)
			{
				for (DeviceState state : DeviceState.values())
					if(state.mDeviceState.equals(pDeviceState))
						return state;
				
				return null;
			}
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("connectionState: ").append(connectionState).append(" DVRFreeSpace: ").append(DVRFreeSpace);
			builder.append(" configurationState: ").append(configurationState).append(" epgDataTimeStamp: ").append(epgDataTimeStamp);

			return builder.toString();
		}
	}
}
