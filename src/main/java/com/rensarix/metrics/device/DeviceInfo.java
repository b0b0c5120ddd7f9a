/*
 * Contract for reporting a device's kind and its operating-system details.
 */
package com.rensarix.metrics.device;

public interface DeviceInfo {

  DeviceType getDeviceType();
  
  OSInfo getOSInfo();
}
