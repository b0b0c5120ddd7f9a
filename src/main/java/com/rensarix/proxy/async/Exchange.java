/*
 * Holds the shared state of one proxied request, written by the proxy's handlers and read by
 * ResponseProducer. The body buffer is the hand-off point for the response: the target side fills
 * it and the client side drains it. requestBody holds the request's bytes. Progress flags record
 * the state of both sides, and isReleased combines response, held and eofDelivered to decide when
 * the client may receive the response. Connection wraps the pending outgoing request so that a
 * failure can cancel it.
 */
package com.rensarix.proxy.async;

import com.rensarix.proxy.amp.MappedUri;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.HttpAsyncExchange;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request passing through the proxy: the client's request, the target it goes to, the
 * target's response and the buffers that carry the bodies between the two sides. The buffers are
 * kept in fill mode (bytes between 0 and position). The proxy's handlers change an exchange only
 * while holding getLock().
 */
public final class Exchange {

    /**
     * Shared by all exchanges to number them; reset restarts it.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * Both buffers start at this size. Only body can grow, doubling in growBody.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Supplied by the creator, so several exchanges may share one monitor. The non-volatile fields
     * below rely on it for visibility between threads.
     */
    private final Object lock;
    private final int connectionId;
    private final Connection connection = new Connection();
    private volatile HttpRequest request;
    private volatile HttpResponse response;
    private volatile MappedUri mapped;
    private volatile HttpHost target;
    private volatile HttpAsyncExchange continuation;
    /**
     * Not final, because setBody and growBody replace the buffer. Code must fetch it again through
     * getBody after either call instead of keeping an old reference.
     */
    private ByteBuffer body = ByteBuffer.allocate(BUFFER_SIZE);
    private final ByteBuffer requestBody = ByteBuffer.allocate(BUFFER_SIZE);
    private IOControl clientIOControl;
    private IOControl originIOControl;
    private boolean requestReceived;
    private boolean responseReceived;
    private volatile Exception exception;
    // status of a reply the proxy gives itself instead of forwarding (0: forwarded)
    private int localStatus;
    // response hooks of the backend: started, response held, body taken, eof handed over
    private boolean backendActive;
    private boolean held;
    private boolean bodyConsumed;
    private boolean eofDelivered;
    private boolean originComplete;
    private boolean finished;

    public Exchange(Object lock) {
        this.lock = lock;
        // The first exchange created after startup or after reset gets id 1.
        this.connectionId = COUNTER.incrementAndGet();
    }

    /**
     * Restarts the numbering of connection ids.
     */
    public static void reset() {
        // Exchanges created afterwards can receive ids that are already in use, so connection ids
        // are unique only between resets.
        COUNTER.set(0);
    }

    public Object getLock() {
        return lock;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public MappedUri getMapped() {
        return mapped;
    }

    public void setMapped(MappedUri mapped) {
        this.mapped = mapped;
    }

    public HttpHost getTarget() {
        return target;
    }

    public void setTarget(HttpHost target) {
        this.target = target;
    }

    /**
     * The client side of the exchange, once the client's request is complete; null before.
     */
    public HttpAsyncExchange getContinuation() {
        return continuation;
    }

    public void setContinuation(HttpAsyncExchange continuation) {
        this.continuation = continuation;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * The response body bytes read from the target and not yet sent to the client (fill mode).
     */
    public ByteBuffer getBody() {
        return body;
    }

    /**
     * Replaces the pending response body with the bytes between the given buffer's position and
     * limit.
     */
    public void setBody(ByteBuffer newBody) {
        // compact copies the bytes between position and limit to the front and leaves position
        // just after them, which is fill mode. For example, position 3 and limit 10 leave 7 bytes
        // at indexes 0 to 6 with position 7. The caller's buffer object then becomes the body
        // itself.
        newBody.compact();
        this.body = newBody;
    }

    /**
     * Doubles the body buffer, keeping its content; used while a held response is buffered whole.
     */
    public void growBody() {
        // For example, a full 16 KiB buffer becomes a 32 KiB one holding the same 16384 bytes with
        // position 16384, still in fill mode. The old buffer is left flipped and is no longer
        // referenced.
        ByteBuffer larger = ByteBuffer.allocate(body.capacity() * 2);
        body.flip();
        larger.put(body);
        this.body = larger;
    }

    public ByteBuffer getRequestBody() {
        return requestBody;
    }

    public IOControl getClientIOControl() {
        return clientIOControl;
    }

    public void setClientIOControl(IOControl clientIOControl) {
        this.clientIOControl = clientIOControl;
    }

    public IOControl getOriginIOControl() {
        return originIOControl;
    }

    public void setOriginIOControl(IOControl originIOControl) {
        this.originIOControl = originIOControl;
    }

    public boolean isRequestReceived() {
        return requestReceived;
    }

    public void setRequestReceived() {
        this.requestReceived = true;
    }

    /**
     * True once the target's response is complete and all its body bytes are in the body buffer.
     */
    public boolean isResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived() {
        this.responseReceived = true;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public boolean isBackendActive() {
        return backendActive;
    }

    public void setBackendActive(boolean backendActive) {
        this.backendActive = backendActive;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isBodyConsumed() {
        return bodyConsumed;
    }

    public void setBodyConsumed(boolean bodyConsumed) {
        this.bodyConsumed = bodyConsumed;
    }

    public boolean isEofDelivered() {
        return eofDelivered;
    }

    public void setEofDelivered() {
        this.eofDelivered = true;
    }

    public boolean isOriginComplete() {
        return originComplete;
    }

    public void setOriginComplete() {
        this.originComplete = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished() {
        this.finished = true;
    }

    /**
     * The response may go to the client: it is not held, or its body is complete.
     */
    public boolean isReleased() {
        // For example, a held response is not released until setEofDelivered has run, and with no
        // response yet the result is always false.
        return response != null && (!held || eofDelivered);
    }

    /**
     * The outgoing request to the target: started once it has been handed to the connection pool,
     * until its response is complete or it fails.
     */
    public final class Connection {
        private Future<?> future;

        public void setFuture(Future<?> future) {
            this.future = future;
        }

        public boolean isStarted() {
            // A finished or cancelled future counts as not started, so this turns false again
            // after completion, cancellation or failure.
            return future != null && !future.isDone();
        }

        public void stop() {
            if (future != null) {
                // Passing true interrupts the task if it is running.
                future.cancel(true);
            }
            IOControl origin = originIOControl;
            // The target side is shut down only while its response is incomplete. An IOException
            // from shutdown is swallowed, so stop never throws it.
            if (origin != null && !originComplete) {
                try {
                    origin.shutdown();
                } catch (java.io.IOException ignore) {
                }
            }
        }
    }

    @Override
    public String toString() {
        // The connection id as eight uppercase hex digits; for example, 26 prints as 0000001A.
        return String.format("%08X", connectionId);
    }
}
