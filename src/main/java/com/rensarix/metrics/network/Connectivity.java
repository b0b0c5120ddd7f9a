/*
 * Single query reporting whether a network connection is currently present.
 */
package com.rensarix.metrics.network;

public interface Connectivity {
    public abstract boolean isConnected();
}
