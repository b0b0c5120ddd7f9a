/*
 * Serves the proxy's incoming side as an HttpCore HttpAsyncService. Each client request goes
 * through the given protocol processor and reuse strategy to the handler the mapper picks for it,
 * and I/O failures are only logged at debug level.
 */
package com.rensarix.proxy.async;

import com.rensarix.logging.LoggerFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.nio.protocol.HttpAsyncRequestHandlerMapper;
import org.apache.http.nio.protocol.HttpAsyncService;
import org.apache.http.protocol.HttpProcessor;

/**
 * The proxy's server side: the HTTP service that hands incoming requests to the handlers
 * registered for their paths.
 */
public class ListeningServer extends HttpAsyncService {
    private static final LoggerFactory.Logger log = LoggerFactory.getLogger(ListeningServer.class.getName());

    public ListeningServer(HttpProcessor httpProcessor, ConnectionReuseStrategy reuseStrategy,
                           HttpAsyncRequestHandlerMapper handlerMapper) {
        // The two nulls are the response factory and the expectation verifier, so HttpCore's own
        // handling applies to both.
        super(httpProcessor, reuseStrategy, null, handlerMapper, null);
    }

    @Override
    protected void log(Exception ex) {
        // Replaces the library's error reporting: each exception on a client connection is only
        // logged at debug level, tagged client->proxy.
        log.debug("[client->proxy] " + ex);
    }
}
