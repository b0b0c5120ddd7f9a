/*
 * Keeps the latest device location, from the GPS and network providers or set by hand, and exposes
 * it as a geo point. requestDeviceLocation clears any earlier subscription and then registers one
 * shared listener with both providers. Each fix reaching the listener posts a LocationReading on
 * the event bus, if one is set. setLocationOverride sends a location with provider "MANUAL"
 * through the same listener; while the override flag is on, provider fixes are dropped. Before any
 * fix arrives, the getters fall back to zero coordinates or "n/a".
 */
package com.rensarix.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.metrics.location.GeoPoint;
import com.rensarix.metrics.location.events.LocationReading;

import com.google.common.eventbus.AsyncEventBus;

import java.util.Timer;

public class AndroidLocation implements GeoPoint {
   private LoggerFactory.Logger logger = LoggerFactory.getLogger(AndroidLocation.class.getName());
   private LocationListener locationListener = new LocationListener() {
      @Override
      public final void onLocationChanged(Location location) {
         // while an override is active only the manual location is accepted
         if(locationOverridden) {
            // This provider string must match the one setLocationOverride gives its Location, or
            // manual fixes would be dropped too.
            if(location.getProvider().equals("MANUAL")) {
               lastLocation = location;
            }
         } else {
            lastLocation = location;
         }

         // A reading is posted even when the override dropped the incoming fix, so subscribers
         // then read back the unchanged last location.
         if(AndroidLocation.this.eventBus != null) {
            AndroidLocation.this.eventBus.post(new LocationReading(true, AndroidLocation.this));
         }

      }

      @Override
      public final void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public final void onProviderEnabled(String provider) {
      }

      @Override
      public final void onProviderDisabled(String provider) {
      }
   };
   private Context context;
   private Location lastLocation;
   private Timer timer;
   private AsyncEventBus eventBus;
   private boolean locationOverridden = false;
   private double overrideLatitude;
   private double overrideLongitude;

   public AndroidLocation(Context context) {
      this.context = context;
   }

   /**
    * Asks for updates at most once per second and per metre of movement. The same listener is used
    * for both providers, so their fixes overwrite each other in lastLocation.
    */
   private void requestUpdates(String locationProviderType, int timeOutMs) {
      ((LocationManager)this.context.getSystemService("location")).requestLocationUpdates(locationProviderType, 1000L, 1.0F, this.locationListener);
   }

   /**
    * removeUpdates takes the shared listener off every provider at once. The timer is cancelled
    * and set to null, so a second abort skips it.
    */
   private void abortUpdates() {
      ((LocationManager)this.context.getSystemService("location")).removeUpdates(this.locationListener);
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

      this.logger.debug("Location request ABORTED");
   }

   public void requestDeviceLocation(AsyncEventBus eventBus) {
      this.eventBus = eventBus;
      // Aborting first removes any earlier registration before both providers are subscribed
      // again.
      this.abortUpdates();
      this.requestUpdates("gps", -1);
      this.requestUpdates("network", -1);
   }

   @Override
   public double getLatitude() {
      return this.lastLocation != null?this.lastLocation.getLatitude():0.0D;
   }

   @Override
   public double getLongitude() {
      return this.lastLocation != null?this.lastLocation.getLongitude():0.0D;
   }

   public String getProvider() {
      return this.lastLocation != null?this.lastLocation.getProvider():"n/a";
   }

   public int getMetricProviderType() {
      return 1;
   }

   public void setEventBus(AsyncEventBus eventBus) {
      this.eventBus = eventBus;
   }

   public void stop() {
      this.abortUpdates();
   }

   @Override
   public String toString() {
      return this.lastLocation != null?this.lastLocation.toString():"n/a";
   }

   /**
    * Clearing only the flag means lastLocation stays the manual point until the next provider fix
    * replaces it.
    */
   public void clearLocationOverride() {
      this.locationOverridden = false;
      this.overrideLatitude = 0.0D;
      this.overrideLongitude = 0.0D;
   }

   public void setLocationOverride(double latitude, double longitude) {
      this.locationOverridden = true;
      this.overrideLatitude = latitude;
      this.overrideLongitude = longitude;
      Location location = new Location("MANUAL");

      location.setLatitude(overrideLatitude);
      location.setLongitude(overrideLongitude);

      // Passing it through the listener stores it as the last location and posts a reading, the
      // same path a provider fix takes.
      this.locationListener.onLocationChanged(location);
   }
}
