package com.seldevel.sdk.utils.trace;

/**
 * NoOpTraceState is the state used by {@link Tracer} when the SDK is not debuggable.
 */
final class NoOpTraceState extends TraceState {
}
