package com.rensarix.proxy.async.impl;

import org.apache.http.impl.DefaultConnectionReuseStrategy;

/**
 * Decides whether an outgoing connection to a target may be kept for the next request.
 */
public class RequestHandlerFactory extends DefaultConnectionReuseStrategy {
}
