/*
 * Models the device list response that Gson fills from JSON: an envelope with name, declaredType
 * and scope whose value holds a ProfileContainer, which lists Profile entries, each with a profile
 * id, a device count and its DeviceEntity list. Only the container has a getter; the other
 * envelope fields appear only in toString.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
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
	@SerializedName("name")
	private String mName;

	@SerializedName("declaredType")
	private String mDeclaredType;

	@SerializedName("value")
	private ProfileContainer mProfileContainer;

	@SerializedName("scope")
	private String mScope;

	public ProfileContainer getProfileContainer() {
		return mProfileContainer;
	}

	@Override
	public String toString() {
		// The nested container, its profiles and their entities are rendered by their own toString
		// methods, and null fields print as null through string concatenation.
		return "DeviceResponse{" +
				"mName='" + mName + '\'' +
				", mDeclaredType='" + mDeclaredType + '\'' +
				", mScope='" + mScope + '\'' +
				", mProfileContainer=" + mProfileContainer +
				'}';
	}

	public class ProfileContainer implements IKeepableClass {
		/**
		 * smartcardsCount and devicesCount are kept as sent and are not derived from the sizes of
		 * the lists beside them.
		 */
		@SerializedName("smartcardsCount")
		private int smartcardsCount;

		@SerializedName("ProfileContainer")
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
		@SerializedName("devicesCount")
		private int devicesCount;

		@SerializedName("profileId")
		private String profileId;

		@SerializedName("DeviceEntity")
		private List<DeviceEntity> deviceEntity;

		/**
		 * Null when the DeviceEntity key is absent, since the field has no initializer.
		 */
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
