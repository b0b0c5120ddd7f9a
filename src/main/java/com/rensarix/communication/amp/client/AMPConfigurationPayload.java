/*
 * Holds the fields of a client configuration request that Gson writes to or reads from JSON. The
 * @SerializedName annotations fix each key, so renaming a Java field leaves the wire format as it
 * is. It has no logic beyond getters and setters.
 */
package com.rensarix.communication.amp.client;

import com.rensarix.build.Build;
import com.rensarix.metrics.device.DeviceType;
import com.rensarix.metrics.device.OSInfo;
import com.rensarix.utils.uuid.UUIDHelper;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class AMPConfigurationPayload 
{
	
	@SerializedName("deviceType")
	private DeviceType _deviceType;
	
	@SerializedName("os")
	private OSInfo _osInfo;
	
	@SerializedName("apiUUID")
	private UUID _apiUUID;
	
	@SerializedName("deviceUUID")
	private UUID _deviceUUID;
	
	/**
	 * Starts as whatever UUIDHelper.UInt64ToUUID returns for 0L and keeps that value until
	 * setUserUUID replaces it.
	 */
	@SerializedName("userUUID")
	private UUID _userUUID = UUIDHelper.UInt64ToUUID(0L);
	
	/**
	 * Filled from Build.Version() each time the object is constructed, so callers need not set it.
	 */
	@SerializedName("sdkVersion")
	private String _SDKVersion = Build.Version();
	
	/**
	 * Boxed and null by default; a Gson instance with default settings leaves null fields out of
	 * its output, so the assetTimestamp key appears only once a value is set.
	 */
	@SerializedName("assetTimestamp")
	private Integer _assetTimestamp = null;
	
	public DeviceType getDeviceType() 
	{
		return _deviceType;
	}
	public void setDeviceType(DeviceType deviceType) 
	{
		this._deviceType = deviceType;
	}
	public OSInfo getOSInfo() 
	{
		return _osInfo;
	}
	public void setOSInfo(OSInfo OSInfo) 
	{
		this._osInfo = OSInfo;
	}
	public UUID getApiUUID() 
	{
		return _apiUUID;
	}
	public void setApiUUID(UUID apiUUID) 
	{
		this._apiUUID = apiUUID;
	}
	public UUID getDeviceUUID() 
	{
		return _deviceUUID;
	}
	public void setDeviceUUID(UUID deviceUUID) 
	{
		this._deviceUUID = deviceUUID;
	}
	public UUID getUserUUID() 
	{
		return _userUUID;
	}
	public void setUserUUID(UUID userUUID) 
	{
		this._userUUID = userUUID;
	}
	public String getSDKVersion() 
	{
		return _SDKVersion;
	}
	public void setSDKVersion(String SDKVersion) 
	{
		this._SDKVersion = SDKVersion;
	}
	public Integer getAssetTimestamp() 
	{
		return _assetTimestamp;
	}
	public void setAssetTimestamp(Integer assetTimestamp) 
	{
		this._assetTimestamp = assetTimestamp;
	}
}
