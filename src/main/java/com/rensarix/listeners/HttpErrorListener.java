package com.rensarix.listeners;

/**
 * Interface for receiving notifications of new HTTP errors.
 */
public interface HttpErrorListener {
    /**
     * Receives the requested URL and the HTTP status code it returned.
     */
    void onNewHtpError(String url, int httpErrorCode);
}
