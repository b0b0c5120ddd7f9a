/*
 * Immutable carrier that pairs a scored chunk with the status computed for it, so subscribers on a
 * Guava EventBus receive both together in one object.
 */
package com.rensarix.veristream;

import com.rensarix.proxy.amp.MappedUri;

/**
 * Posted by VeriStreamCalculator when it has scored a chunk: the chunk and its new status.
 */
public final class UriEvent {
    private final MappedUri uri;
    private final VeriStreamStatus status;

    public UriEvent(MappedUri uri, VeriStreamStatus status) {
        this.uri = uri;
        this.status = status;
    }

    public MappedUri getUri() {
        return uri;
    }

    public VeriStreamStatus getStatus() {
        return status;
    }
}
