/*
 * Keeps one shared OrientationManager that turns sensor angles into screen orientation constants
 * and tells registered listeners when the value changes. Listeners are held through weak
 * references and pruned once collected. The sensor is enabled only when a listener exists,
 * orientation can be detected and auto-rotate is on. A RotationObserver follows the system
 * accelerometer_rotation setting and sets or clears rotationLocked, and while it is set
 * onOrientationChanged ignores readings.
 */
package com.seldevel.kdg.logic;

import android.content.Context;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.seldevel.sdk.logic.SeldevelSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class that handles orientation change of the device.
 */
public final class OrientationManager {
    private static OrientationManager instance;
    public List<WeakReference<OrientationListener>> listeners;
    public OrientationEventListener orientationListener;
    /**
     * Last reported ActivityInfo orientation; it starts at the int default 0 and changes only when
     * a reading falls in one of the ranges below.
     */
    int orientation;
    boolean rotationLocked = false;
    Context context;
    private RotationObserver rotationObserver;
    private OrientationManager(Context context) {
        this.context = context;
        this.rotationObserver = new RotationObserver(SeldevelSDK.getMainHandler(), this);
        listeners = new ArrayList<>();

        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public final void onOrientationChanged(int deg) {
                if (!rotationLocked) {
                    final int oldOrientation = OrientationManager.this.orientation;
                    final int newOrientation;
                    // ORIENTATION_UNKNOWN (-1) is checked first because -1 would otherwise pass
                    // the portrait test deg < 35.
                    if (deg != OrientationEventListener.ORIENTATION_UNKNOWN) {
                        // The ranges leave 20-degree gaps. For example, 90 gives landscape, 180
                        // portrait and 270 reverse landscape, while 45 falls between ranges and
                        // keeps the old value.
                        final boolean orientationPortrait = (deg >= 325 && deg <= 360) || deg < 35;
                        final boolean orientationLandscape = (deg >= 55) && (deg < 125);
                        final boolean orientationReversePortrait = (deg >= 145) && (deg < 215);
                        final boolean orientationReverseLandscape = (deg >= 235) && (deg < 305);

                        if (orientationPortrait) {
                            newOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (orientationReversePortrait) {
                            newOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (orientationLandscape) {
                            newOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else if (orientationReverseLandscape) {
                            newOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        } else {
                            newOrientation = oldOrientation;
                        }
                        // Listeners are called only on a real change, not on every sensor reading.
                        if (newOrientation != oldOrientation) {
                            OrientationManager.this.orientation = newOrientation;
                            newOrientation();
                        }
                    }
                }
            }
        };
        // A missing setting counts as 0, so the manager starts locked unless auto-rotate is on.
        if (Settings.System.getInt(this.context.getContentResolver(), "accelerometer_rotation", 0) != 1)
            rotationLocked = true;
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, rotationObserver);
    }

    /**
     * Not synchronized; the context from the first call is kept and contexts passed in later calls
     * are ignored.
     */
    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager(context);
        }
        return instance;
    }

    /**
     * Throwing here stops clone from making a second copy of the singleton.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * While checking, this also drops references whose listeners were collected, and it compares
     * live listeners with equals.
     */
    private boolean containsListener(OrientationListener listener) {
        boolean contains = false;
        List<WeakReference<OrientationListener>> garbage = new ArrayList<>();
        for (WeakReference<OrientationListener> weakReference : listeners) {
            OrientationListener ref = weakReference.get();
            if (ref == null)
                garbage.add(weakReference);
            else if (ref.equals(listener))
                contains = true;
        }
        listeners.removeAll(garbage);
        garbage.clear();
        return contains;
    }

    /**
     * A listener equal to one already held is not added again. The sensor is enabled here rather
     * than in the constructor, so it runs only once someone listens.
     */
    public final void addListener(OrientationListener listener) {
        if (!containsListener(listener)) {
            WeakReference<OrientationListener> ref = new WeakReference<>(listener);
            listeners.add(ref);
        }
        if (listeners.size() > 0 && orientationListener.canDetectOrientation() && !rotationLocked)
            orientationListener.enable();
    }

    /**
     * Passes the current orientation to each live listener in registration order. Cleared
     * references are removed after the loop, so the list is not changed while it is being
     * iterated.
     */
    private void newOrientation() {
        List<WeakReference<OrientationListener>> garbage = new ArrayList<>();
        for (WeakReference<OrientationListener> weakReference : listeners) {
            OrientationListener ref = weakReference.get();
            if (ref == null)
                garbage.add(weakReference);
            else
                ref.onOrientationChanged(orientation);
        }
        listeners.removeAll(garbage);
        garbage.clear();
    }

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    /**
     * Holds the manager weakly and rereads the setting on each change notification.
     */
    static final class RotationObserver extends ContentObserver {
        private WeakReference<OrientationManager> ref;

        public RotationObserver(Handler handler, OrientationManager orientationManager) {
            super(handler);
            ref = new WeakReference<>(orientationManager);
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (ref != null && ref.get() != null) {
                OrientationManager orientationManager = ref.get();
                if (Settings.System.getInt(orientationManager.context.getContentResolver(),
                        "accelerometer_rotation", 0) == 1) {
                    // Unlocking re-enables the sensor when listeners exist. Locking leaves the
                    // sensor enabled, but its readings are then ignored.
                    orientationManager.rotationLocked = false;
                    if (orientationManager.listeners.size() > 0 && orientationManager.orientationListener.canDetectOrientation())
                        orientationManager.orientationListener.enable();
                } else {
                    orientationManager.rotationLocked = true;
                }
            }
        }
    }
}
