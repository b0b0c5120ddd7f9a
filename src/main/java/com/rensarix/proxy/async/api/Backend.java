/*
 * Defines the hooks through which a pluggable backend steers each exchange: whether a request is
 * forwarded, whether a response head is accepted and held, and whether the backend takes the body
 * bytes. Each hook returns an immutable pair of flags, and the proxy reads a null result as
 * success with both flags false. For each response the calls come in a fixed order: reset,
 * onResponseHeaders, onResponseStart, then onResponseBody until eof.
 */
package com.rensarix.proxy.async.api;

import com.rensarix.proxy.async.Exchange;

/**
 * Decides how the proxy treats each exchange. The proxy calls reset() and then the response hooks
 * for one response at a time, so a backend may keep the state of the current response in fields.
 * A null result means "carry on as usual".
 */
public interface Backend {

    /**
     * Called before onResponseHeaders for every response the proxy hands over, so field state left
     * from the previous response has to be cleared here.
     */
    void reset();

    /**
     * Called once the client's request head is in. The backend sets the exchange's mapping and
     * target when the request is to be forwarded.
     */
    Result onRequest(Exchange exchange);

    /**
     * Called when the target's response head is in, before anything is sent to the client.
     */
    HeaderResult onResponseHeaders(Exchange exchange);

    /**
     * Called after onResponseHeaders, before the first body bytes are handled.
     */
    BodyResult onResponseStart(Exchange exchange);

    /**
     * Called after each read of body bytes into the exchange's body buffer (fill mode), and once
     * with eof true when the body is complete. Only called for responses that are held or whose
     * body the backend takes (see HeaderResult and BodyResult).
     */
    BodyResult onResponseBody(Exchange exchange, boolean eof);

    /**
     * success false: the request fails (500). done true: it is not forwarded; a successful one is
     * answered 404.
     */
    class Result {
        /**
         * Read right after onRequest; a false success wins over done and gives 500 rather than
         * 404.
         */
        private final boolean success;
        private final boolean done;

        public Result(boolean success, boolean done) {
            this.success = success;
            this.done = done;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isDone() {
            return done;
        }
    }

    /**
     * success false: the client gets a 502 instead. hold true: the response is not sent to the
     * client until the backend submits it or the body is complete.
     */
    class HeaderResult {
        private final boolean success;
        /**
         * hold also makes the proxy grow the body buffer whenever it fills, so a held body is
         * gathered whole instead of pausing the target.
         */
        private final boolean hold;

        public HeaderResult(boolean success, boolean hold) {
            this.success = success;
            this.hold = hold;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isHold() {
            return hold;
        }
    }

    /**
     * success false: the exchange fails. consumed true: the backend has taken the body bytes, and
     * the proxy leaves the body buffer to it until eof.
     */
    class BodyResult {
        private final boolean success;
        /**
         * consumed keeps this exchange as the backend's current one after onResponseStart, so
         * other responses wait until this one's eof call.
         */
        private final boolean consumed;

        public BodyResult(boolean success, boolean consumed) {
            this.success = success;
            this.consumed = consumed;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isConsumed() {
            return consumed;
        }
    }
}
