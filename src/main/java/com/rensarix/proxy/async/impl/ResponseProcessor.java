package com.rensarix.proxy.async.impl;

import org.apache.http.impl.DefaultConnectionReuseStrategy;

/**
 * Decides whether a client's connection to the proxy stays open after a response.
 */
public class ResponseProcessor extends DefaultConnectionReuseStrategy {
}
