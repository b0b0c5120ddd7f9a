/*
 * Runs a local HTTP proxy on Apache HttpCore NIO with two reactors. A listening reactor accepts
 * connections on the chosen port and routes each request by path, and a connecting reactor carries
 * outgoing requests through a ProxyConnector pool. start() spawns a thread that runs startServer,
 * which builds processors, handlers and dispatchers, starts a second thread for the connecting
 * reactor, then blocks running the listening reactor until it shuts down. The response filter and
 * body provider are read by the inline handlers at each request, not copied at start. stop() shuts
 * both reactors down and joins both threads.
 */
package com.rensarix.proxy.async;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.proxy.async.api.Backend;
import com.rensarix.proxy.async.api.BodyProvider;
import com.rensarix.proxy.async.api.ConnectHandler;
import com.rensarix.proxy.async.api.EventListener;
import com.rensarix.proxy.async.handler.ProxyRequestHandler;
import com.rensarix.proxy.async.impl.ConnectionFactory;
import com.rensarix.proxy.async.impl.ProxyConnector;
import com.rensarix.proxy.async.impl.RequestHandlerFactory;
import com.rensarix.proxy.async.impl.ResponseProcessor;
import com.rensarix.proxy.listener.ConnectionListener;
import com.rensarix.utils.debug.Debug;

import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.protocol.UriHttpAsyncRequestHandlerMapper;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.nio.reactor.ListeningIOReactor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AsyncHttpProxy {

    /**
     * Static, so every instance shares one TLS context; each startServer run replaces it.
     */
    static private SSLContext sslContext;
    private static final LoggerFactory.Logger logger = LoggerFactory.getLogger(AsyncHttpProxy.class.getName());
    private Thread dispatcherThread;
    private Thread proxyThread = null;
    private ConnectHandler responseFilter;
    private Backend backend = null;
    private EventListener filter = null;
    private BodyProvider bodyProvider = null;
    /**
     * Both reactor fields are volatile because startServer may swap in new reactors on the proxy
     * thread while stop() and the dispatcher thread read them from other threads.
     */
    private volatile org.apache.http.nio.reactor.ConnectingIOReactor connectingReactor;
    private volatile ListeningIOReactor listeningReactor;
    private final IOReactorConfig config;
    /**
     * A value of 0 asks startServer to scan for a free port; the result, possibly -1, is stored
     * back here.
     */
    private int port;
    private ConnectionListener listener;

    public final void setResponseFilter(ConnectHandler responseFilter)
    {
        this.responseFilter = responseFilter;
    }

    /**
     * Both reactors are created here; startServer replaces any reactor that an earlier run has
     * shut down, so calling start() again after stop() gets fresh instances.
     */
    public AsyncHttpProxy(final int port) throws org.apache.http.nio.reactor.IOReactorException {
        // Port 0 is accepted here and resolved later. The config below gives each reactor one I/O
        // thread, 15000 ms socket and connect timeouts, address reuse and 16 KiB send and receive
        // buffers, and startServer builds any replacement reactor from the same config.
        this.port = port;

        // Create I/O reactor configuration
        config = IOReactorConfig.custom()
                .setIoThreadCount(1)
                .setSoTimeout(15000)
                .setConnectTimeout(15000)
                .setSoReuseAddress(true)
                .setSndBufSize(16*1024)
                .setRcvBufSize(16*1024)
                .build();

        // Create client-side I/O reactor
        connectingReactor = new DefaultConnectingIOReactor(config);
        // Create server-side I/O reactor
        listeningReactor = new org.apache.http.impl.nio.reactor.DefaultListeningIOReactor(config);
    }

    public final void setBodyProvider(
                          final BodyProvider bodyProvider)
    {
        this.bodyProvider = bodyProvider;
    }

    /**
     * The filter and backend are only stored and returned here; this class never reads them
     * itself.
     */
    public final EventListener getFilter() {
        return filter;
    }

    public final void setFilter(final EventListener filter) {
        this.filter = filter;
    }

    public final Backend getBackend() {
        return backend;
    }

    public final void setBackend(final Backend backend) {
        this.backend = backend;
    }

    public final int getPort() {
        return port;
    }

    public final void setListener(ConnectionListener listener)
    {
        this.listener = listener;
    }

    public final ConnectionListener getListener()
    {
        return this.listener;
    }

    public final boolean hasListener()
    {
        return listener != null;
    }

    // returns false if port is already in use
    private static boolean isPortFree(int port) {
        boolean free = false;
        Socket socket = null;
        try {
            socket = new Socket("localhost", port);
        } catch (final IOException e) {
            free = true;
        }

        finally {
            try {
                // Only a connected probe socket needs closing; a close error is ignored and the
                // port still counts as taken.
                if (!free && socket != null) {
                    socket.close();
                }
            } catch (final IOException e) {
            }
        }

        return free;
    }

    /**
     * Returns true at once, before the port is bound; setup or bind failures show up only in the
     * log and in isStarted turning false. Each call makes a new thread and overwrites proxyThread.
     */
    public final boolean start() {
        proxyThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                startServer();
            }
        });

        proxyThread.setName("Async Http Proxy start thread.");
        proxyThread.start();
        return true;
    }

    /**
     * True from start() for as long as the proxy thread serves, i.e. until stop() or a failure
     * ends the server.
     */
    public final boolean isStarted() {
        return proxyThread != null && proxyThread.isAlive();
    }

    /**
     * Runs on the proxy thread and blocks until the listening reactor stops; every path returns
     * true, and start() does not use the value.
     */
    private boolean startServer() {
        try {
            // A reactor leaves INACTIVE once it has run or been shut down, and HttpCore refuses to
            // execute it again, so a used one is rebuilt from config; the constructor's pair
            // serves the first run.
            if (connectingReactor.getStatus() != IOReactorStatus.INACTIVE) {
                connectingReactor = new DefaultConnectingIOReactor(config);
            }
            if (listeningReactor.getStatus() != IOReactorStatus.INACTIVE) {
                listeningReactor = new org.apache.http.impl.nio.reactor.DefaultListeningIOReactor(config);
            }

            // Scans up to 65534 inclusive. Example: if 58780 and 58781 accept a connection and
            // 58782 does not, num is set to -1 twice and ends as 58782.
            if (port == 0) {
                new Random();
                // first free port from 58780 on, -1 if there is none
                int num = 58780;
                for (int x = 58780; x < 65535; x++) {
                    if (isPortFree(x)) {
                        num = x;
                        break;
                    } else {
                        num = -1;
                    }
                }
                // Stored in the field, so getPort reports it and a later start() binds the same
                // port without scanning again.
                port = num;
            }

            // Set up HTTP protocol processor for incoming connections
            final org.apache.http.protocol.ImmutableHttpProcessor inhttpproc =
                    new org.apache.http.protocol.ImmutableHttpProcessor(
                            new ResponseDate(),
                            new ResponseServer("Test/1.1"),
                            new ResponseContent(),
                            new ResponseConnControl());

            // Set up HTTP protocol processor for outgoing connections
            final org.apache.http.protocol.ImmutableHttpProcessor outhttpproc =
                    new org.apache.http.protocol.ImmutableHttpProcessor(new HttpRequestInterceptor[]{
                            new RequestContent(),
                            new RequestTargetHost(),
                            new RequestConnControl(),
                            new RequestUserAgent("Test/1.1"),
                            new RequestExpectContinue(true)});

            // Create HTTP connection factory
            final ConnectionFactory connFactory = new ConnectionFactory();

            // Assigned once below and final so the dispatcher thread's anonymous Runnable can
            // capture it.
            final org.apache.http.nio.reactor.IOEventDispatch ev;

            // Requests go through the outgoing processor, which adds Content-Length or chunking,
            // Host, Connection, a User-Agent of Test/1.1 and Expect: 100-continue on HTTP/1.1
            // requests with a non-empty body; RequestHandlerFactory fills the requester's
            // connection reuse strategy slot.
            final org.apache.http.nio.protocol.HttpAsyncRequester outHandlerRegistry =
                    new org.apache.http.nio.protocol.HttpAsyncRequester(outhttpproc, new RequestHandlerFactory());

            // Set up SSL context
            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init((KeyStore) null);

            // Calling init with three nulls gives the context the JSSE provider's default key
            // managers, trust managers and random source.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);

            // Opens plain connections for http routes and TLS ones from sslContext for https
            // routes, with no extra TLS setup handler.
            org.apache.http.impl.nio.pool.BasicNIOConnFactory sslStrategy = new org.apache.http.impl.nio.pool.BasicNIOConnFactory(sslContext, null, org.apache.http.config.ConnectionConfig.DEFAULT);
            final ProxyConnector connEngine = new ProxyConnector(connectingReactor, sslStrategy, 15000);
            // Limits for outgoing connections are 100 in total and 20 for any one route.
            connEngine.setMaxTotal(100);
            connEngine.setDefaultMaxPerRoute(20);

            UriHttpAsyncRequestHandlerMapper targetHandlerRegistry = new UriHttpAsyncRequestHandlerMapper();
            // The * pattern makes ProxyRequestHandler the fallback for every path the patterns
            // below do not match; it gets this proxy, the requester and the connector, so outgoing
            // traffic runs on the connecting reactor.
            targetHandlerRegistry.register("*", new ProxyRequestHandler(this, outHandlerRegistry, connEngine));
            // Inside an anonymous handler, this refers to the handler, so the proxy is captured
            // here and bodyProvider is read from it at each request.
            AsyncHttpProxy _this = this;
            org.apache.http.nio.protocol.HttpAsyncRequestHandler debugHandler = new org.apache.http.nio.protocol.HttpAsyncRequestHandler() {
                @Override
                public final void handle(final Object requestObject, final org.apache.http.nio.protocol.HttpAsyncExchange trigger, final org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {
                    final org.apache.http.HttpRequest request = (org.apache.http.HttpRequest) requestObject;
                    final HttpResponse response = trigger.getResponse();
                    org.apache.http.entity.BasicHttpEntity entity = new org.apache.http.entity.BasicHttpEntity();

                    // if bodyProvider is set then call bodyProvider.getBody else just return :)
                    String body = _this.bodyProvider == null ? ":)" : _this.bodyProvider.getBody(request);
                    // No length is set, so the entity reports -1 and the incoming processor's
                    // ResponseContent sends the body chunked to HTTP/1.1 clients.
                    entity.setContent(new ByteArrayInputStream(body.getBytes()));
                    entity.setContentType("text/html");
                    entity.setContentEncoding(new org.apache.http.message.BasicHeader("Content-Encoding", "UTF-8"));
                    response.setEntity(entity);
                    trigger.submitResponse(new org.apache.http.nio.protocol.BasicAsyncResponseProducer(response));
                }
                @Override
                public final org.apache.http.nio.protocol.HttpAsyncRequestConsumer<org.apache.http.HttpRequest> processRequest(final org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {
                    // BasicAsyncRequestConsumer reads the whole request, body included, into
                    // memory before handle runs; the other two handlers do the same.
                    return new org.apache.http.nio.protocol.BasicAsyncRequestConsumer();
                }
            };

            org.apache.http.nio.protocol.HttpAsyncRequestHandler faviconHandler = new org.apache.http.nio.protocol.HttpAsyncRequestHandler() {
                @Override
                public final void handle(final Object requestObject, final org.apache.http.nio.protocol.HttpAsyncExchange trigger, final org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {
                    final HttpResponse response = trigger.getResponse();
                    // Answers 404 with no body, so favicon requests never reach
                    // ProxyRequestHandler.
                    response.setStatusCode(404);
                    trigger.submitResponse(new org.apache.http.nio.protocol.BasicAsyncResponseProducer(response));
                }
                @Override
                public final org.apache.http.nio.protocol.HttpAsyncRequestConsumer<org.apache.http.HttpRequest> processRequest(final org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {
                    return new org.apache.http.nio.protocol.BasicAsyncRequestConsumer();
                }
            };


            org.apache.http.nio.protocol.HttpAsyncRequestHandler sslTestHandler = new org.apache.http.nio.protocol.HttpAsyncRequestHandler() {
                @Override
                public final void handle(final Object requestObject, final org.apache.http.nio.protocol.HttpAsyncExchange trigger, final org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {

                    final org.apache.http.HttpRequest request = (org.apache.http.HttpRequest) requestObject;

                    // The filter's returned response is sent, and it may be a different object
                    // from the exchange's own.
                    if (responseFilter != null) {

                        final HttpResponse initResponse = responseFilter.handle(request, trigger.getResponse());

                        trigger.submitResponse(new org.apache.http.nio.protocol.BasicAsyncResponseProducer(initResponse));
                    } else {

                        trigger.submitResponse(new org.apache.http.nio.protocol.BasicAsyncResponseProducer(trigger.getResponse()));
                    }
                }
                @Override
                public final org.apache.http.nio.protocol.HttpAsyncRequestConsumer<org.apache.http.HttpRequest> processRequest(final org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext httpContext) throws HttpException, IOException {

                    return new org.apache.http.nio.protocol.BasicAsyncRequestConsumer();
                }
            };

            // The mapper prefers an exact match and then the longest matching pattern, so
            // /debug/stats goes to debugHandler, while /video/seg1.ts matches only * and goes to
            // ProxyRequestHandler.
            targetHandlerRegistry.register("/debug/*", debugHandler);
            targetHandlerRegistry.register("/favicon.ico", faviconHandler);
            targetHandlerRegistry.register("/ssl/*", sslTestHandler);

            // Wraps the incoming processor, ResponseProcessor and the handler registry;
            // DefaultHttpServerIODispatch below binds it to the listening reactor's connections.
            final ListeningServer sListeningReactor = new ListeningServer(inhttpproc, new ResponseProcessor(), targetHandlerRegistry);

            // outgoing connections are dispatched through the connFactory
            ev = new org.apache.http.impl.nio.DefaultHttpClientIODispatch(connFactory, org.apache.http.config.ConnectionConfig.DEFAULT);

            org.apache.http.impl.nio.DefaultHttpServerIODispatch listenDispatchEvent = new org.apache.http.impl.nio.DefaultHttpServerIODispatch(sListeningReactor, org.apache.http.config.ConnectionConfig.DEFAULT);

            // Started before the listener calls so that both reactors run at the same time. When
            // its call on connectingReactor ends, normally or by exception, the finally also calls
            // shutdown() on listeningReactor, matching the finally below that calls it on both.
            this.dispatcherThread = new Thread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        // Blocks this thread until connectingReactor is shut down or fails.
                        connectingReactor.execute(ev);
                    } catch (final InterruptedIOException ex) {
                        logger.error("Interrupted");
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            listeningReactor.shutdown();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dispatcherThread.setName("AsyncProxy - Connection event dispatcher");
            dispatcherThread.start();

            // The proxy thread stays here until these calls return or throw. Any failure,
            // including a bad port, is printed, and both reactors get shutdown() in the finally.
            try {
                // After a failed scan, port is -1 and the InetSocketAddress constructor throws
                // IllegalArgumentException here. listen() itself only queues the endpoint, and the
                // socket is bound once execute runs the reactor.
                listeningReactor.listen(new InetSocketAddress(port));

                // Blocks the proxy thread until listeningReactor is shut down, by stop() or by the
                // dispatcher thread's finally.
                listeningReactor.execute(listenDispatchEvent);
            } catch (final InterruptedIOException ex) {
                logger.debug("Listener Interrupted");
            } catch (final Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // Shutting down connectingReactor makes the dispatcher thread's execute
                    // return, so a listener failure also ends that thread.
                    connectingReactor.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    listeningReactor.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception E) {
            // Catches setup failures before the reactors run, such as an unavailable TLS algorithm
            // or a reactor that cannot be built; the dispatcher thread may then never have
            // started.
            logger.error("Async Proxy Error", E);
        }
        return true;
    }

    /**
     * Order: shutdown() on both reactors, then interrupt dispatcherThread and proxyThread, then join
     * them in that order. The joins have no timeout, so stop() blocks until both threads end.
     */
    public final void stop()
    {
    	// If stop() runs before start(), or before startServer has created dispatcherThread, a
    	// NullPointerException at the interrupt ends the sequence after both shutdown() calls. Like
    	// any exception here, it is logged only when the EXCEPTIONS debug type is enabled.
    	try
    	{
            // The PROXY_SHUTDOWN debug lines trace each step, so the last one logged shows where a
            // stop() that hangs is waiting.
            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy STOP() START");

            // close down the connecting io reactor
            connectingReactor.shutdown();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _connectingIOReactor.shutdown();");

            // now the listening server, this may already be closed
            listeningReactor.shutdown();

            // Shutting down a reactor that is still INACTIVE moves it to SHUT_DOWN, so after a
            // stop() before start() the next startServer rebuilds both reactors.
            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _listeningIOReactor.shutdown();");

            // interrupt so join will ... join
            dispatcherThread.interrupt();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _ioReactorThread.interrupt();");

            // same for the proxy thread
            proxyThread.interrupt();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _proxyThread.interrupt();");

            // join the threads
            dispatcherThread.join();

            // stop() must not run on either of these two threads, since a thread that joins itself
            // never returns.
            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _ioReactorThread.join();");

            // Returns once the proxy thread's listener execute and its finally have completed.
            proxyThread.join();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy  _proxyThread.join();");

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy STOP() DONE");
    	}
    	catch (Exception ex)
    	{
            // Also reached as InterruptedException when the calling thread is interrupted during a
            // join; the remaining steps are then skipped.
            if (Debug.debugEventTypes(Debug.DebugEvents.EXCEPTIONS))
            	logger.error("Error stopping asynchttpproxy", ex);    		
    	}
    }
}
