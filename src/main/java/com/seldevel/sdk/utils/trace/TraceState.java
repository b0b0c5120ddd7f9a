package com.seldevel.sdk.utils.trace;

/**
 * TraceState is the base of the states used by {@link Tracer}.
 */
abstract class TraceState {
}
