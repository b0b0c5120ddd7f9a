/*
 * Takes the device's build properties and default time zone once, at construction, and reports
 * them as an Android device description for the metrics layer. The getters return these captured
 * values, so a later change to the default time zone is not seen. getOSInfo is the exception: it
 * reads the OS release again on each call.
 */
package com.rensarix.android;

import android.os.Build;

import com.rensarix.metrics.device.DeviceInfo;
import com.rensarix.metrics.device.DeviceType;
import com.rensarix.metrics.device.OSInfo;
import com.rensarix.metrics.device.OSType;

import java.util.TimeZone;

public class AndroidDeviceInfo implements DeviceInfo {
   private final String manufacturer;
   private final String model;
   private final String build;
   private final String hardware;
   private final String product;
   private final String buildFingerprint;
   private final TimeZone deviceTimeZone;

   public AndroidDeviceInfo() {
      this.manufacturer = Build.MANUFACTURER;
      this.model = Build.MODEL;
      // build holds Build.DISPLAY, the display build ID. The full fingerprint is kept separately
      // in buildFingerprint.
      this.build = Build.DISPLAY;
      this.hardware = Build.HARDWARE;
      this.product = Build.PRODUCT;
      this.buildFingerprint = Build.FINGERPRINT;
      this.deviceTimeZone = TimeZone.getDefault();
   }

   @Override
   public DeviceType getDeviceType() {
      return DeviceType.ANDROID;
   }

   public TimeZone getDeviceTimeZone() {
      return this.deviceTimeZone;
   }

   public String getManufacturer() {
      return this.manufacturer;
   }

   public String getModel() {
      return this.model;
   }

   public String getBuild() {
      return this.build;
   }

   public String getHardware() {
      return this.hardware;
   }

   public String getProduct() {
      return this.product;
   }

   public String getBuildFingerprint() {
      return this.buildFingerprint;
   }

   @Override
   public OSInfo getOSInfo() {
      return new OSInfo(OSType.ANDROID, Build.VERSION.RELEASE);
   }
}
