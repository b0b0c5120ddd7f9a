/*
 * Lets the proxy answer its own /ssl/ requests: an implementation fills or replaces the given
 * response, and the client receives the returned one.
 */
package com.rensarix.proxy.async.api;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Answers the proxy's /ssl/ requests itself: given the request and the response to fill, returns
 * the response to send.
 */
public interface ConnectHandler {
    HttpResponse handle(HttpRequest request, HttpResponse response);
}
