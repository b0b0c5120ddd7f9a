package com.rensarix.utils.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Debugging utilities.
 *
 */
public class Debug {

	public static enum DebugEvents {
		PROXY_REQUEST_HANDLER,
		PROXY_SHUTDOWN,
		PROXY_URI_MAPPING,
		PROXY_CONNECTIONS,
		PROXY_RESPONSE_PRODUCER,
		PROXY_DATAXFER,
		PROXY_REQUEST_PRODUCER,
		PROXY_REQUEST_CONSUMER,
		PROXY_GETS,
		PROXY_RESPONSE_CONSUMER,
		PROXY_REDIRECTS,
		PROXY_GZIP,
		PROXY_RESPONSE_DECODER,
		METRIC_AGGREGATOR,
		DUMP_OUTGOING_PACKETS,
		EXCEPTIONS,
	};

	/**
	 * Public and mutable; callers enable a category by adding it here. Lookups are linear, and a
	 * duplicate entry changes nothing.
	 */
	public static List<DebugEvents> EnabledDebugEvents = new ArrayList<DebugEvents>();

	/**
	 * Determine if the debug category is enabled.
	 * @param de the debug category
	 * @return true if the category is enabled
	 */
	public static boolean debugEventTypes(DebugEvents de) {
		return EnabledDebugEvents.contains(de);
	}

	/**
	 * Interface for Tracing providers.
	 */
	public interface TraceProvider {
		void startTracing(String filename);

		void stopTracing();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Debug Tracing Interface
	//////////////////////////////////////////////////////////////////////////////

	// TraceProvider to use.
	private static TraceProvider _traceProvider = null;

	/**
	 * Get a TraceProvider.
	 * @return the registered TraceProvider or a no-op trace provider.
	 */
	public static TraceProvider getTraceProvider() {
		// With no registered provider, each call returns a new no-op instance, so callers never
		// get null.
		if (_traceProvider != null) {
			return _traceProvider;
		}
		return new TraceProvider() {

			public final void startTracing(String filename) {
			}

			public final void stopTracing() {
			}
		};
	}

	/**
	 * Configure a tracer for debugging.
	 * @param val - the specific TraceProvider.
	 */
	public static void setTraceProvider(TraceProvider val) {
		// Passing null restores the no-op behaviour of getTraceProvider.
		_traceProvider = val;
	}
}
