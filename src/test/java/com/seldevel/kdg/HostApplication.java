package com.seldevel.kdg;

import android.provider.Settings;
import com.seldevel.kdg.logic.KdgApplication;

/** The host's part before the app starts: a device has an Android ID, Robolectric's has none. */
public class HostApplication extends KdgApplication {
  @Override public void onCreate() {
    Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1de7e1c0ffee01");
    super.onCreate();
  }
}
