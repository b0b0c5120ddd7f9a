/*
 * Returns the HTML for a local debug page, built from the request that asked for it.
 */
package com.rensarix.proxy.async.api;

import org.apache.http.HttpRequest;

/**
 * Supplies the HTML body of the proxy's local /debug pages.
 */
public interface BodyProvider {
    String getBody(HttpRequest request);
}
