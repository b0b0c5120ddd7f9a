/*
 * Bare data holder with no methods: domainId stays 0 and device stays null when the reply leaves
 * them out.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.utils.IKeepableClass;

/**
 * One entry of GetDeviceDomains: a device and the domain it belongs to. Gson maps the JSON keys
 * "domainId" and "device" by field name.
 */
public class DeviceDomainResponse implements IKeepableClass {
	public int domainId;
	public DeviceInstance device;
}
