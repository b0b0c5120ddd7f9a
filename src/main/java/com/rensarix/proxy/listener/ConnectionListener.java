package com.rensarix.proxy.listener;

/**
 * Proxy server settings handed to the SDK (IQPegasus.withProxyServer) and passed down to the local
 * proxy, which keeps it for its connections.
 */
public interface ConnectionListener {
}
