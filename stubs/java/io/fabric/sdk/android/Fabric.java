// Stand-in for Fabric's io.fabric.sdk.android.Fabric: keeps the started kits; sends no reports.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Object> kits = new ArrayList<Object>();

    private Fabric(Context context) {
        this.context = context;
    }

    /**
     * Starts the given kits once; later calls add kits to the running instance.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        // Later calls add their kits here and no kit is started; Fabric keeps only the first
        // call's kits and initializes them.
        Collections.addAll(singleton.kits, kits);
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public List<Object> getKits() {
        return Collections.unmodifiableList(kits);
    }

    public Context getContext() {
        return context;
    }
}
