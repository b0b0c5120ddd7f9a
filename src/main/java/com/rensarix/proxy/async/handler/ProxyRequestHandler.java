/*
 * Carries each proxied exchange from the client's request to the target's response, with all state
 * guarded by one shared lock. RequestConsumer reads the client's head, asks the Backend for a
 * target and starts the outgoing exchange with RequestProducer and ResponseConsumer. The request
 * body passes through the exchange's request buffer between consumeContent and produceContent, and
 * each side wakes the other through its IOControl. Response heads queue in waiting; pump hands
 * them to the Backend one at a time through activate, and finish or fail free it again.
 * submitIfReady starts the client's response once the exchange reports itself released.
 */
package com.rensarix.proxy.async.handler;

import com.rensarix.http.async.producer.ResponseProducer;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.proxy.async.AsyncHttpProxy;
import com.rensarix.proxy.async.Exchange;
import com.rensarix.proxy.async.api.Backend;
import com.rensarix.proxy.async.api.EventListener;
import com.rensarix.proxy.async.impl.ProxyConnector;
import com.rensarix.utils.debug.Debug;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.concurrent.Cancellable;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncRequester;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.nio.protocol.HttpAsyncResponseProducer;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Forwards each client request to the target the proxy's Backend chose for it and streams the
 * target's response back, after the HttpCore NIO reverse proxy pattern. The Backend sees every
 * response head; responses it holds or whose body it takes are handled one at a time (others wait
 * with their input suspended), because the Backend keeps the state of the current response in its
 * own fields. The proxy's EventListener is told of each step.
 */
public class ProxyRequestHandler implements HttpAsyncRequestHandler<Exchange> {

    private static final LoggerFactory.Logger log = LoggerFactory.getLogger(ProxyRequestHandler.class.getName());

    /**
     * Names are lower case because copyHeaders lower-cases each header name before the lookup;
     * content-length is skipped too, so a copied message never carries the other side's length.
     */
    private static final Set<String> HOP_BY_HOP = new HashSet<String>(Arrays.asList(
            "connection", "keep-alive", "proxy-connection", "proxy-authenticate", "proxy-authorization",
            "te", "trailer", "transfer-encoding", "upgrade", "content-length"));

    private final AsyncHttpProxy proxy;
    private final HttpAsyncRequester executor;
    private final ProxyConnector connPool;
    /**
     * Guards every Exchange's state as well as backendOwner and waiting; each Exchange is built
     * with this same lock, and the callbacks below take it before touching any of it.
     */
    private final Object lock = new Object();
    // the exchange whose response the backend is working on, and those waiting for their turn
    private Exchange backendOwner = null;
    private final LinkedList<Exchange> waiting = new LinkedList<Exchange>();

    public ProxyRequestHandler(AsyncHttpProxy proxy, HttpAsyncRequester executor, ProxyConnector connPool) {
        this.proxy = proxy;
        this.executor = executor;
        this.connPool = connPool;
    }

    /**
     * Copies the headers of one message to another, leaving out those that belong to a single
     * connection and any named in extra.
     */
    public static void copyHeaders(org.apache.http.HttpMessage from, org.apache.http.HttpMessage to, String... extra) {
        // A fresh set per call leaves the shared HOP_BY_HOP untouched; for example, extra "Host",
        // "Expect" adds "host" and "expect" for this copy only.
        Set<String> skip = new HashSet<String>(HOP_BY_HOP);
        for (String name : extra) {
            skip.add(name.toLowerCase(Locale.US));
        }
        for (Header header : from.getAllHeaders()) {
            if (!skip.contains(header.getName().toLowerCase(Locale.US))) {
                // Headers are added, not set, so a repeated header keeps every occurrence, in its
                // original order.
                to.addHeader(header);
            }
        }
    }

    @Override
    public HttpAsyncRequestConsumer<Exchange> processRequest(HttpRequest request, HttpContext context) {
        // Every client request gets a new Exchange tied to the shared lock; the forwarding
        // decision is made later, in requestReceived.
        return new RequestConsumer(new Exchange(lock));
    }

    @Override
    public void handle(final Exchange exchange, HttpAsyncExchange trigger, HttpContext context)
            throws HttpException, IOException {
        synchronized (lock) {
            // The continuation is stored first so that fail and submitIfReady can answer the
            // client whenever the target's side gets there, before or after this call.
            exchange.setContinuation(trigger);
            // A local status set by requestReceived (500 or 404) means nothing was forwarded, so
            // the client is answered here with the reason phrase as the body.
            if (exchange.getLocalStatus() != 0) {
                trigger.submitResponse(localResponse(exchange.getLocalStatus(), null));
                return;
            }
            // An exchange that failed before handle ran gets a 502 carrying the failure's message.
            if (exchange.getException() != null) {
                trigger.submitResponse(localResponse(HttpStatus.SC_BAD_GATEWAY, exchange.getException()));
                return;
            }
            trigger.setCallback(new Cancellable() {
                @Override
                public boolean cancel() {
                    // the client went away before its response started
                    exchange.getConnection().stop();
                    return true;
                }
            });
            // If the exchange is already released its response is submitted now; otherwise
            // activate or finish submits it later.
            submitIfReady(exchange);
        }
    }

    private static HttpAsyncResponseProducer localResponse(int status, Exception cause) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.US));
        // The body is the exception's message, else its toString, and with no cause the reason
        // phrase; for example, status 404 with no cause gives the body "Not Found".
        String message = cause == null ? response.getStatusLine().getReasonPhrase()
                : (cause.getMessage() != null ? cause.getMessage() : cause.toString());
        response.setEntity(new NStringEntity(message, ContentType.DEFAULT_TEXT));
        return new BasicAsyncResponseProducer(response);
    }

    // lock held
    private void submitIfReady(Exchange exchange) {
        HttpAsyncExchange trigger = exchange.getContinuation();
        // No continuation means handle hasn't run yet, and a completed one was already answered; a
        // failed exchange is answered by fail with a 502 instead.
        if (trigger != null && !trigger.isCompleted() && exchange.getException() == null && exchange.isReleased()) {
            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_RESPONSE_PRODUCER)) {
                log.debug("[client<-proxy] " + exchange + " response triggered");
            }
            trigger.submitResponse(new ResponseProducer(exchange));
        }
    }

    // lock held: hands the backend the next waiting response head while it is free
    private void pump() {
        // Stops once an activated exchange keeps the backend because it is held or its body is
        // consumed; responses the backend lets go of at once are activated back to back in one
        // call.
        while (backendOwner == null && !waiting.isEmpty()) {
            activate(waiting.poll());
        }
    }

    // lock held
    private void activate(Exchange exchange) {
        // Ownership is taken before the hooks run, so a fail during them clears it again.
        backendOwner = exchange;
        exchange.setBackendActive(true);
        Backend backend = proxy.getBackend();
        if (backend != null) {
            // reset comes first because the Backend keeps the current response's state in its own
            // fields.
            backend.reset();
            Backend.HeaderResult headerResult = backend.onResponseHeaders(exchange);
            if (headerResult != null && !headerResult.isSuccess()) {
                fail(exchange, new HttpException("The proxy rejected the response headers"));
                return;
            }
            // A null result counts as no hold, and below as body not consumed.
            exchange.setHeld(headerResult != null && headerResult.isHold());
            Backend.BodyResult bodyResult = backend.onResponseStart(exchange);
            if (bodyResult != null && !bodyResult.isSuccess()) {
                fail(exchange, new HttpException("The proxy rejected the response"));
                return;
            }
            exchange.setBodyConsumed(bodyResult != null && bodyResult.isConsumed());
        }
        // With neither flag set, the body is streamed straight to the client.
        if (!exchange.isHeld() && !exchange.isBodyConsumed()) {
            // the backend has nothing more to do with this response
            backendOwner = null;
        }
        submitIfReady(exchange);
        // If the target finished while this exchange waited, its completion runs now; otherwise
        // input, suspended while it waited, is resumed.
        if (exchange.isOriginComplete()) {
            completeResponse(exchange);
        } else if (exchange.getOriginIOControl() != null) {
            exchange.getOriginIOControl().requestInput();
        }
    }

    // lock held; false when the backend failed the exchange
    private boolean deliverBody(Exchange exchange, boolean eof) {
        Backend backend = proxy.getBackend();
        Backend.BodyResult result = backend == null ? null : backend.onResponseBody(exchange, eof);
        if (eof) {
            // Eof is recorded before the result is checked, so a failing eof call is never made
            // twice.
            exchange.setEofDelivered();
            if (backendOwner == exchange) {
                // Giving up ownership at eof lets the next waiting response in on the next pump.
                backendOwner = null;
            }
        }
        if (result != null && !result.isSuccess()) {
            fail(exchange, new IOException("The proxy could not process the response body"));
            return false;
        }
        return true;
    }

    // lock held: the target's response is complete
    private void completeResponse(Exchange exchange) {
        // Makes the backend's eof call if consumeContent hasn't already, for example when the
        // target completes without a read that reports eof.
        if ((exchange.isHeld() || exchange.isBodyConsumed()) && !exchange.isEofDelivered()) {
            if (!deliverBody(exchange, true)) {
                return;
            }
        }
        finish(exchange);
    }

    // lock held
    private void finish(Exchange exchange) {
        // Guards against a second finish and against a finish after fail.
        if (exchange.isFinished()) {
            return;
        }
        exchange.setFinished();
        exchange.setResponseReceived();
        if (backendOwner == exchange) {
            backendOwner = null;
        }
        EventListener filter = proxy.getFilter();
        if (filter != null && exchange.getMapped() != null) {
            filter.onComplete(exchange, exchange.getMapped());
        }
        submitIfReady(exchange);
        if (exchange.getClientIOControl() != null) {
            // Wakes the client side so its response producer can drain what is left of the body.
            exchange.getClientIOControl().requestOutput();
        }
        // pump runs last, so the next waiting response head is only handed over after this
        // exchange has given up the backend.
        pump();
    }

    // lock held
    private void fail(Exchange exchange, Exception cause) {
        // An exchange that is already finished is never failed, so its submitted response stands.
        if (exchange.isFinished()) {
            return;
        }
        exchange.setFinished();
        exchange.setException(cause);
        // Removing it from waiting keeps pump from later activating an exchange already answered.
        waiting.remove(exchange);
        if (backendOwner == exchange) {
            backendOwner = null;
        }
        log.debug("[client<-proxy] " + exchange + " failed: " + cause);
        HttpAsyncExchange trigger = exchange.getContinuation();
        // If nothing has been submitted to the client yet it gets a 502; if the continuation is
        // already completed, response bytes may be out, so the client connection is shut down
        // instead.
        if (trigger != null && !trigger.isCompleted()) {
            trigger.submitResponse(localResponse(HttpStatus.SC_BAD_GATEWAY, cause));
        } else if (trigger != null && exchange.getClientIOControl() != null) {
            // part of the response is already out: all that is left is to drop the client
            try {
                exchange.getClientIOControl().shutdown();
            } catch (IOException ignore) {
            }
        }
        // The outgoing connection is stopped in every case, ending the target's side.
        exchange.getConnection().stop();
        // Lets the next waiting response in if this exchange held the backend.
        pump();
    }

    /**
     * Reads the client's request; decides with the backend where it goes and sends it on.
     */
    private final class RequestConsumer implements HttpAsyncRequestConsumer<Exchange> {
        private final Exchange exchange;
        /**
         * volatile because isDone may be read without the lock.
         */
        private volatile boolean completed;

        RequestConsumer(Exchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public void requestReceived(HttpRequest request) throws HttpException, IOException {
            Backend.Result result;
            synchronized (lock) {
                exchange.setRequest(request);
                if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_REQUEST_HANDLER)) {
                    log.debug("[client->proxy] " + exchange + " " + request.getRequestLine());
                }
                Backend backend = proxy.getBackend();
                // With no Backend or a null result, the request is forwarded only if a target and
                // mapping are already set on the exchange.
                result = backend == null ? null : backend.onRequest(exchange);
                if (result != null && !result.isSuccess()) {
                    exchange.setLocalStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                // A done result, or one that leaves the target or mapping unset, ends in 404.
                if ((result != null && result.isDone()) || exchange.getTarget() == null || exchange.getMapped() == null) {
                    exchange.setLocalStatus(HttpStatus.SC_NOT_FOUND);
                    return;
                }
            }
            // Only reached for forwarded requests; the listener hears of the request before the
            // outgoing exchange starts.
            EventListener filter = proxy.getFilter();
            if (filter != null) {
                filter.onRequest(exchange, exchange.getMapped());
            }
            synchronized (lock) {
                Future<Exchange> future = executor.execute(new RequestProducer(exchange), new ResponseConsumer(exchange), connPool);
                // The future is kept with the exchange's connection, which handle's cancel
                // callback and fail both stop.
                exchange.getConnection().setFuture(future);
            }
        }

        @Override
        public void consumeContent(ContentDecoder decoder, IOControl ioctrl) throws IOException {
            synchronized (lock) {
                // The client's IOControl is kept so produceContent can resume reading once the
                // request buffer has room again.
                exchange.setClientIOControl(ioctrl);
                if (exchange.getLocalStatus() != 0 || exchange.getException() != null) {
                    // nothing to forward the body to
                    decoder.read(ByteBuffer.allocate(4096));
                    return;
                }
                ByteBuffer buf = exchange.getRequestBody();
                int n = decoder.read(buf);
                EventListener filter = proxy.getFilter();
                if (n > 0 && filter != null) {
                    filter.onTransfer(exchange, exchange.getMapped(), EventListener.Side.CLIENT, EventListener.Side.PROXY, n);
                }
                // A full request buffer pauses the client until produceContent has written part of
                // it to the target.
                if (!buf.hasRemaining()) {
                    ioctrl.suspendInput();
                }
                // Buffered bytes wake the target side so produceContent runs.
                if (buf.position() > 0 && exchange.getOriginIOControl() != null) {
                    exchange.getOriginIOControl().requestOutput();
                }
            }
        }

        @Override
        public void requestCompleted(HttpContext context) {
            synchronized (lock) {
                completed = true;
                // Tells produceContent that an empty buffer now means the body is over, not that
                // more is still coming.
                exchange.setRequestReceived();
                if (exchange.getOriginIOControl() != null) {
                    // Wakes the target side so it can complete the request even when the buffer is
                    // already empty.
                    exchange.getOriginIOControl().requestOutput();
                }
            }
        }

        @Override
        public void failed(Exception ex) {
            log.debug("[client->proxy] " + exchange + " " + ex);
            synchronized (lock) {
                fail(exchange, ex);
            }
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Exchange getResult() {
            return exchange;
        }

        @Override
        public boolean isDone() {
            return completed;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Sends the client's request on to the target, under the original path of its mapping.
     */
    private final class RequestProducer implements HttpAsyncRequestProducer {
        private final Exchange exchange;

        RequestProducer(Exchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public org.apache.http.HttpHost getTarget() {
            return exchange.getTarget();
        }

        @Override
        public HttpRequest generateRequest() {
            synchronized (lock) {
                HttpRequest request = exchange.getRequest();
                // The request goes out under the mapping's original path; an original URI with no
                // path gives the request-line target "/".
                String path = exchange.getMapped().getOriginalUri().getPath();
                RequestLine line = new BasicRequestLine(request.getRequestLine().getMethod(),
                        path.isEmpty() ? "/" : path, request.getRequestLine().getProtocolVersion());
                HttpRequest outgoing;
                if (request instanceof HttpEntityEnclosingRequest) {
                    BasicHttpEntityEnclosingRequest withBody = new BasicHttpEntityEnclosingRequest(line);
                    // The entity object is passed along as it is; the body bytes themselves reach
                    // the target from the exchange's request buffer in produceContent.
                    withBody.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
                    outgoing = withBody;
                } else {
                    outgoing = new BasicHttpRequest(line);
                }
                // Host and Expect are left out of the copy: Host is rebuilt below for the target,
                // and Expect is not passed on.
                copyHeaders(request, outgoing, "Host", "Expect");
                // the target's own name, as the client would have sent it without the proxy
                org.apache.http.HttpHost target = exchange.getTarget();
                // For example, port 8080 with scheme http gives Host "name:8080" through
                // toHostString, while port 443 with https, or no port at all (-1), gives just the
                // host name.
                boolean defaultPort = target.getPort() == -1
                        || (target.getPort() == 80 && "http".equalsIgnoreCase(target.getSchemeName()))
                        || (target.getPort() == 443 && "https".equalsIgnoreCase(target.getSchemeName()));
                outgoing.setHeader("Host", defaultPort ? target.getHostName() : target.toHostString());
                if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_REQUEST_PRODUCER)) {
                    log.debug("[proxy->origin] " + exchange + " " + exchange.getTarget() + " " + line);
                }
                return outgoing;
            }
        }

        @Override
        public void produceContent(ContentEncoder encoder, IOControl ioctrl) throws IOException {
            synchronized (lock) {
                exchange.setOriginIOControl(ioctrl);
                ByteBuffer buf = exchange.getRequestBody();
                // Between calls the buffer stays in fill mode; flip exposes the bytes to write,
                // and compact moves the unwritten rest to the front and returns to fill mode.
                buf.flip();
                int n = encoder.write(buf);
                buf.compact();
                EventListener filter = proxy.getFilter();
                if (n > 0 && filter != null) {
                    filter.onTransfer(exchange, exchange.getMapped(), EventListener.Side.PROXY, EventListener.Side.TARGET, n);
                }
                // Room in the buffer while the request is unfinished resumes the client, which
                // consumeContent may have paused when the buffer filled.
                if (buf.hasRemaining() && !exchange.isRequestReceived() && exchange.getClientIOControl() != null) {
                    exchange.getClientIOControl().requestInput();
                }
                // An empty buffer either completes the body, once the client's request is
                // complete, or pauses output until consumeContent or requestCompleted requests it
                // again.
                if (buf.position() == 0) {
                    if (exchange.isRequestReceived()) {
                        encoder.complete();
                    } else {
                        ioctrl.suspendOutput();
                    }
                }
            }
        }

        @Override
        public void requestCompleted(HttpContext context) {
        }

        @Override
        public void failed(Exception ex) {
            log.debug("[proxy->origin] " + exchange + " " + ex);
        }

        @Override
        public boolean isRepeatable() {
            // Not repeatable: body bytes leave the buffer as they are written, so they can't be
            // sent a second time.
            return false;
        }

        @Override
        public void resetRequest() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Receives the target's response into the exchange and lets the backend see it.
     */
    private final class ResponseConsumer implements HttpAsyncResponseConsumer<Exchange> {
        private final Exchange exchange;

        ResponseConsumer(Exchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public void responseReceived(HttpResponse response) throws IOException, HttpException {
            synchronized (lock) {
                if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_RESPONSE_CONSUMER)) {
                    log.debug("[proxy<-origin] " + exchange + " " + response.getStatusLine());
                }
                // The head is queued rather than given to the Backend directly; pump activates it
                // at once if the backend is free.
                exchange.setResponse(response);
                EventListener filter = proxy.getFilter();
                if (filter != null) {
                    filter.onResponse(exchange, exchange.getMapped(), response.getStatusLine());
                }
                waiting.add(exchange);
                pump();
            }
        }

        @Override
        public void consumeContent(ContentDecoder decoder, IOControl ioctrl) throws IOException {
            synchronized (lock) {
                exchange.setOriginIOControl(ioctrl);
                // Until activate runs, the bytes stay with the target connection; activate's
                // requestInput resumes reading them.
                if (!exchange.isBackendActive() || exchange.isFinished()) {
                    // waiting for the backend (or already failed): leave the bytes in the socket
                    ioctrl.suspendInput();
                    return;
                }
                // A held response not yet at eof is collected whole: a full body buffer is grown
                // instead of pausing the target.
                boolean buffered = exchange.isHeld() && !exchange.isEofDelivered();
                if (buffered && !exchange.getBody().hasRemaining()) {
                    exchange.growBody();
                }
                int n = decoder.read(exchange.getBody());
                EventListener filter = proxy.getFilter();
                if (n > 0 && filter != null) {
                    filter.onTransfer(exchange, exchange.getMapped(), EventListener.Side.TARGET, EventListener.Side.PROXY, n);
                }
                boolean eof = decoder.isCompleted();
                // Only held or consumed responses go to the backend; a streamed body stays in the
                // body buffer for the client side.
                if ((exchange.isHeld() || exchange.isBodyConsumed()) && !exchange.isEofDelivered()) {
                    if (!deliverBody(exchange, eof)) {
                        return;
                    }
                }
                ByteBuffer buf = exchange.getBody();
                // A full buffer pauses the target, except while a held body is still being
                // collected.
                if (!buf.hasRemaining() && !eof && !(exchange.isHeld() && !exchange.isEofDelivered())) {
                    ioctrl.suspendInput();
                }
                // Bytes in the buffer wake the client side to send them.
                if (buf.position() > 0 && exchange.getClientIOControl() != null) {
                    exchange.getClientIOControl().requestOutput();
                }
                // At eof deliverBody has already given up the backend, so pump lets the next
                // response head in.
                if (eof) {
                    pump();
                }
            }
        }

        @Override
        public void responseCompleted(HttpContext context) {
            synchronized (lock) {
                // Completion runs once, and never for an exchange already failed.
                if (exchange.isOriginComplete() || exchange.isFinished()) {
                    return;
                }
                exchange.setOriginComplete();
                // A response still waiting for the backend is completed later, in activate,
                // through isOriginComplete.
                if (exchange.isBackendActive()) {
                    completeResponse(exchange);
                }
            }
        }

        @Override
        public void failed(Exception ex) {
            synchronized (lock) {
                // Failures after completion are ignored, so a finished response is never replaced
                // by a 502.
                if (exchange.isOriginComplete() || exchange.isFinished()) {
                    return;
                }
                fail(exchange, ex);
            }
        }

        @Override
        public boolean cancel() {
            synchronized (lock) {
                if (exchange.isOriginComplete() || exchange.isFinished()) {
                    return false;
                }
                // Cancelling counts as a failure with an InterruptedIOException, so the client
                // gets a 502 if nothing was submitted to it yet.
                fail(exchange, new InterruptedIOException("Cancelled"));
                return true;
            }
        }

        @Override
        public Exchange getResult() {
            return exchange;
        }

        @Override
        public Exception getException() {
            return exchange.getException();
        }

        @Override
        public boolean isDone() {
            // Done once the target has finished or the exchange ended early.
            return exchange.isOriginComplete() || exchange.isFinished();
        }

        @Override
        public void close() {
        }
    }
}
