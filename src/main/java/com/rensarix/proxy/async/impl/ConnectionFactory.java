/*
 * Runs the proxy's outgoing requests as HttpCore's HttpAsyncRequestExecutor, changed only so that
 * connection errors are logged at debug level, tagged proxy->origin.
 */
package com.rensarix.proxy.async.impl;

import com.rensarix.logging.LoggerFactory;

import org.apache.http.nio.protocol.HttpAsyncRequestExecutor;

/**
 * The proxy's client side: runs the requests sent to targets on the outgoing connections.
 */
public class ConnectionFactory extends HttpAsyncRequestExecutor {
    private static final LoggerFactory.Logger log = LoggerFactory.getLogger(ConnectionFactory.class.getName());

    @Override
    protected void log(Exception ex) {
        log.debug("[proxy->origin] " + ex);
    }
}
