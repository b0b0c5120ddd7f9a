/*
 * Keeps reusable connections to target hosts, keyed by HttpHost. New ones are opened on the given
 * connecting reactor through the factory, and connectTimeout bounds each connect attempt in
 * milliseconds.
 */
package com.rensarix.proxy.async.impl;

import org.apache.http.HttpHost;
import org.apache.http.impl.nio.pool.BasicNIOConnPool;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.pool.NIOConnFactory;
import org.apache.http.nio.reactor.ConnectingIOReactor;

/**
 * Pool of outgoing connections to targets, opened on the proxy's connecting reactor.
 */
public class ProxyConnector extends BasicNIOConnPool {

    public ProxyConnector(ConnectingIOReactor ioReactor, NIOConnFactory<HttpHost, NHttpClientConnection> connFactory,
                          int connectTimeout) {
        super(ioReactor, connFactory, connectTimeout);
    }
}
