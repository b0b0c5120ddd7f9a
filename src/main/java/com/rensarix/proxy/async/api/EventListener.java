/*
 * Receives notifications about each forwarded exchange together with its mapping.
 * ProxyRequestHandler calls onRequest before sending a request on, onResponse on the target's
 * head, onTransfer with the byte count of each read or write between two sides, and onComplete
 * once the response is finished.
 */
package com.rensarix.proxy.async.api;

import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.async.Exchange;

import org.apache.http.StatusLine;

/**
 * Observes forwarded exchanges: request sent on, response head received, bytes moved between the
 * sides, and the target's response complete.
 */
public interface EventListener {

    enum Side {
        CLIENT,
        PROXY,
        TARGET
    }

    void onTransfer(Exchange exchange, MappedUri mappedUri, Side source, Side destination, long transferred);

    void onResponse(Exchange exchange, MappedUri mappedUri, StatusLine response);

    void onRequest(Exchange exchange, MappedUri mappedUri);

    void onComplete(Exchange exchange, MappedUri mappedUri);
}
