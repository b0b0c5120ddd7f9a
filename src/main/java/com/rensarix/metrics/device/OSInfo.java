/*
 * Immutable pair of an operating-system type and a version string, which Gson writes under the
 * short field names osType and ver.
 */
package com.rensarix.metrics.device;

import com.google.gson.annotations.SerializedName;

public class OSInfo {
  public OSType getOSType() {
    return _osType;
  }

  public String getVersion() {
    return _version;
  }

  @SerializedName("osType")
  private final OSType _osType;
  
  @SerializedName("ver")
  private final String _version;

  public OSInfo(OSType osType, String version) {
    _osType = osType;
    _version = version;
  }
}
