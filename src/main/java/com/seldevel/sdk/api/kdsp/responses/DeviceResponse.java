package com.seldevel.sdk.api.kdsp.responses;

import com.google.a.a.b;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.List;

/**
 * This Model lists the registered devices, grouped by profile.<br>
 * Main items that hold valuable data are:
 * <p/>
 * {@link DeviceEntity}.{@link DeviceEntity.Device} all about devices<br>
 * {@link DeviceEntity}.{@link DeviceEntity.State} device state like connection and configuration state<br>
 */
public class DeviceResponse implements IKeepableClass
{
	/**
	 * Nesting: DeviceResponse, then ProfileContainer ("value"), then Profile, then DeviceEntity.
	 */
	@b(a = "name")
	private String mName;

	@b(a = "declaredType")
	private String mDeclaredType;

	@b(a = "value")
	private ProfileContainer mProfileContainer;

	@b(a = "scope")
	private String mScope;

	public ProfileContainer getProfileContainer() {
		return mProfileContainer;
	}

	@Override
	public String toString() {
		return "DeviceResponse{" +
				"mName='" + mName + '\'' +
				", mDeclaredType='" + mDeclaredType + '\'' +
				", mScope='" + mScope + '\'' +
				", mProfileContainer=" + mProfileContainer +
				'}';
	}

	public class ProfileContainer implements IKeepableClass {
		/**
		 * Read from the data, not counted from the profile list.
		 */
		@b(a = "smartcardsCount")
		private int smartcardsCount;

		@b(a = "ProfileContainer")
		private List<Profile> profiles;

		public List<Profile> getProfiles() {
			return profiles;
		}

		public int getSmartcardsCount() {
			return smartcardsCount;
		}

		@Override
		public String toString() {
			return "ProfileContainer{" +
					"profiles=" + profiles +
					", smartcardsCount=" + smartcardsCount +
					'}';
		}
	}

	public class Profile implements IKeepableClass {
		/**
		 * Read from the data; it is not checked against the size of the device list.
		 */
		@b(a = "devicesCount")
		private int devicesCount;

		@b(a = "profileId")
		private String profileId;

		@b(a = "DeviceEntity")
		private List<DeviceEntity> deviceEntity;

		public List<DeviceEntity> getDeviceEntity() {
			return deviceEntity;
		}

		public String getProfileId() {
			return profileId;
		}

		public int getDevicesCount() {
			return devicesCount;
		}

		@Override
		public String toString() {
			return "Profile{" +
					"deviceEntity=" + deviceEntity +
					", profileId='" + profileId + '\'' +
					", devicesCount=" + devicesCount +
					'}';
		}
	}

}
