/*
 * Enumerates device kinds, each tied to a fixed numeric id that getId exposes and getEnumValueById
 * maps back to a constant.
 */
package com.rensarix.metrics.device;

import com.rensarix.identity.Identifiable;

public enum DeviceType implements Identifiable {
  UNKNOWN(0), 
  OTHER(1), 
  IQDASM(2), 
  IQDASM2(3), 
  MOZILLA5(4), 
  MOZILLA4(5), 
  WINDOWSPC(6), 
  MAC(7), 
  LINUX(8), 
  IPHONE(9), 
  IPAD(10), 
  IPOD(11), 
  APPLETV(12),
  GOOGLETV(13),
  ANDROID(14),
  BLACKBERRY(15),
  WDTV(16),
  ROXY(17);

  @Override
  public final int getId() {
    return _id;
  }
  
  /**
   * Scans values() in declaration order and returns the first constant whose id matches, or null
   * when none does; it is an instance method, so a constant is needed to call it.
   */
  public final DeviceType getEnumValueById(int id) {
    for (DeviceType d : DeviceType.values()) {
      if (d.getId() == id) {
        return d;
      }
    }
    return null;
  }
  
  DeviceType(int id) { _id = id; }
  private int _id;
}
