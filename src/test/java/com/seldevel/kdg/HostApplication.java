/*
 * Before KdgApplication starts, writes a fixed Android ID into secure settings and grants the
 * network permissions a device grants at install, so the app's start code finds both.
 */
package com.seldevel.kdg;

import android.Manifest;
import android.provider.Settings;
import com.seldevel.kdg.logic.KdgApplication;

/**
 * The host's part before the app starts: a device has an Android ID, Robolectric's has none, and a device grants
 * the normal permissions the manifest asks for at install.
 */
public class HostApplication extends KdgApplication {
  @Override public void onCreate() {
    Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1de7e1c0ffee01");
    org.robolectric.Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
    // Called last, so the app's start code already sees the ID and the permissions.
    super.onCreate();
  }
}
