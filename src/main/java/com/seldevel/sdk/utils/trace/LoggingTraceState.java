package com.seldevel.sdk.utils.trace;

/**
 * LoggingTraceState is the state used by {@link Tracer} when the SDK is debuggable.
 */
final class LoggingTraceState extends TraceState {
}
