/*
 * Measures elapsed time for named traces: start times are read from the public startTimes map by
 * key, and endTrace removes the entry and, when the SDK is debuggable, logs the duration in
 * milliseconds.
 */
package com.seldevel.sdk.utils.trace;

import com.seldevel.sdk.logic.SeldevelSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracer is a thin singleton utility providing logging for trace functionality.
 */
public final class Tracer {

    /**
     * volatile makes a published instance visible to other threads, but getInstance takes no lock,
     * so two concurrent first calls can each build one.
     */
    private volatile static Tracer instance;

    private TraceState state;

    public Map<String, Long> startTimes;

    private Tracer() {
        if (!SeldevelSDK.isDebuggable()) {
            state = new NoOpTraceState();
        } else {
            state = new LoggingTraceState();
        }
        startTimes = new HashMap<String, Long>();
    }

    public static Tracer getInstance() {
        if (instance == null) {
            instance = new Tracer();
        }
        return instance;
    }

    private long stopTimer(String key) {
        long duration = -1;
        if (startTimes.containsKey(key)) {
            // Example: a start of 1000 with the clock at 1250 gives 250; a key with no start time
            // gives -1, and the log shows -1ms.
            duration = System.currentTimeMillis() - startTimes.get(key);
        }
        // Removing the key means a second endTrace for the same key reports -1.
        startTimes.remove(key);
        return duration;
    }

    /**
     * Ends a trace, where the trace is retrieved by looking up the given key.
     *
     * @param key key under which trace will be found
     */
    public static void endTrace(String key) {
        long duration = getInstance().stopTimer(key);
        if (SeldevelSDK.isDebuggable()) {
            SeldevelSDK.getLogger().info("SeldevelSDKTracer", String.format("trace for %s ended, took %dms", key, duration));
        }

    }
}
