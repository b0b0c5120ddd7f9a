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

import rensarix.org.apache.a.h.h.c.f;
import rensarix.org.apache.a.h.h.c.i;
import rensarix.org.apache.a.k.c.s;
import rensarix.org.apache.a.k.d.g;
import rensarix.org.apache.a.n.j;
import rensarix.org.apache.a.n.k;
import rensarix.org.apache.a.n.l;
import rensarix.org.apache.a.n.m;
import rensarix.org.apache.a.n.n;
import rensarix.org.apache.a.n.o;
import rensarix.org.apache.a.n.p;
import rensarix.org.apache.a.n.q;
import rensarix.org.apache.a.n.r;
import rensarix.org.apache.a.n_2;
import rensarix.org.apache.a.t;
import rensarix.org.apache.a.u;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local HTTP proxy. start() returns at once and the server is built on proxyThread, so setup and
 * binding errors are only logged and never reach the caller. stop() tears the server down and
 * waits for both threads.
 */
public class AsyncHttpProxy {

    static private SSLContext sslContext;
    private static final LoggerFactory.Logger logger = LoggerFactory.getLogger(AsyncHttpProxy.class.getName());
    private Thread dispatcherThread;
    private Thread proxyThread = null;
    private ConnectHandler responseFilter;
    private Backend backend = null;
    private EventListener filter = null;
    private BodyProvider bodyProvider = null;
    private final rensarix.org.apache.a.k.d.a_2 connectingReactor;
    private final g listeningReactor;
    private int port;
    private ConnectionListener listener;

    public final void setResponseFilter(ConnectHandler responseFilter)
    {
        this.responseFilter = responseFilter;
    }

    /**
     * Both reactors are created once here rather than in startServer, so calling start() again
     * after stop() reuses the same instances.
     */
    public AsyncHttpProxy(final int port) throws rensarix.org.apache.a.k.d.d {
        this.port = port;

        // Create I/O reactor configuration
        final i config = i.m()
                .a(1)
                .b(15000)
                .c(15000)
                .a(true)
                .e(16*1024)
                .d(16*1024)
                .a();

        // Create client-side I/O reactor
        connectingReactor = new f(config);
        // Create server-side I/O reactor
        listeningReactor = new rensarix.org.apache.a.h.h.c.g(config);
    }

    public final void setBodyProvider(
                          final BodyProvider bodyProvider)
    {
        this.bodyProvider = bodyProvider;
    }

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

    /**
     * With port 0 this stays 0 until startServer has finished its scan on the background thread,
     * so a read right after start() may still see 0.
     */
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
        // Probes by connecting to localhost. Any IOException counts as free; a successful
        // connection counts as taken, and that socket is closed again.
        boolean free = false;
        Socket socket = null;
        try {
            socket = new Socket("localhost", port);
        } catch (final IOException e) {
            free = true;
        }

        finally {
            try {
                if (!free && socket != null) {
                    socket.close();
                }
            } catch (final IOException e) {
            }
        }

        return free;
    }

    /**
     * Always returns true; failures inside startServer are logged on proxyThread and do not change
     * the result.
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
     * Runs on proxyThread and reaches its return only after the listener calls below end. It
     * returns true even after an error.
     */
    private boolean startServer() {
        try {

            // Port 0 asks for automatic selection. Ports 58780 to 65534 are probed in order and
            // the first free one is kept, e.g. 58781 when only 58780 answers. When every port
            // answers, port becomes -1, and new InetSocketAddress(-1) below throws
            // IllegalArgumentException, which the catch there prints.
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
                port = num;
            }

            // Set up HTTP protocol processor for incoming connections
            final rensarix.org.apache.a.n.i inhttpproc =
                    new rensarix.org.apache.a.n.i(
                            new q(),
                            new r("Test/1.1"),
                            new p(),
                            new o());

            // Set up HTTP protocol processor for outgoing connections
            final rensarix.org.apache.a.n.i outhttpproc =
                    new rensarix.org.apache.a.n.i(new t[]{
                            new k(),
                            new m(),
                            new j(),
                            new n("Test/1.1"),
                            new l(true)});

            // Create HTTP connection factory
            final ConnectionFactory connFactory = new ConnectionFactory();

            final rensarix.org.apache.a.k.d.b ev;

            final rensarix.org.apache.a.k.c.l outHandlerRegistry =
                    new rensarix.org.apache.a.k.c.l(outhttpproc, new RequestHandlerFactory());

            // Set up SSL context
            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init((KeyStore) null);

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random make init use the platform defaults.
            // sslContext is static, so each startServer call replaces the context for every
            // instance.
            sslContext.init(null, null, null);

            rensarix.org.apache.a.k.b.c sslStrategy = new rensarix.org.apache.a.k.b.c(sslContext, null, rensarix.org.apache.a.d.a_2.a);
            final ProxyConnector connEngine = new ProxyConnector(connectingReactor, sslStrategy, 15000);
            connEngine.setMaxTotal(100);
            connEngine.setDefaultMaxPerRoute(20);

            s targetHandlerRegistry = new s();
            targetHandlerRegistry.a("*", new ProxyRequestHandler(this, outHandlerRegistry, connEngine));
            // Inside the anonymous handlers "this" means the handler itself, so the proxy is
            // captured as _this.
            AsyncHttpProxy _this = this;
            rensarix.org.apache.a.k.c.i debugHandler = new rensarix.org.apache.a.k.c.i() {
                @Override
                public final void a(final Object requestObject, final rensarix.org.apache.a.k.c.f trigger, final rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {
                    final rensarix.org.apache.a.r request = (rensarix.org.apache.a.r) requestObject;
                    final u response = trigger.a();
                    rensarix.org.apache.a.g.b entity = new rensarix.org.apache.a.g.b();

                    // if bodyProvider is set then call bodyProvider.getBody else just return :)
                    String body = _this.bodyProvider == null ? ":)" : _this.bodyProvider.getBody(request);
                    // getBytes() encodes with the platform default charset.
                    entity.a(new ByteArrayInputStream(body.getBytes()));
                    entity.a("text/html");
                    entity.b(new rensarix.org.apache.a.j.b("Content-Encoding", "UTF-8"));
                    response.a(entity);
                    trigger.a(new rensarix.org.apache.a.k.c.c(response));
                }
                @Override
                public final rensarix.org.apache.a.k.c.g<rensarix.org.apache.a.r> a(rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {
                    return new rensarix.org.apache.a.k.c.b();
                }
            };

            rensarix.org.apache.a.k.c.i faviconHandler = new rensarix.org.apache.a.k.c.i() {
                @Override
                public final void a(final Object requestObject, final rensarix.org.apache.a.k.c.f trigger, final rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {
                    final u response = trigger.a();
                    response.a(404);
                    trigger.a(new rensarix.org.apache.a.k.c.c(response));
                }
                @Override
                public final rensarix.org.apache.a.k.c.g<rensarix.org.apache.a.r> a(rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {
                    return new rensarix.org.apache.a.k.c.b();
                }
            };


            rensarix.org.apache.a.k.c.i sslTestHandler = new rensarix.org.apache.a.k.c.i() {
                @Override
                public final void a(final Object requestObject, final rensarix.org.apache.a.k.c.f trigger, final rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {

                    final rensarix.org.apache.a.r request = (rensarix.org.apache.a.r) requestObject;

                    // responseFilter is read per request, so setResponseFilter takes effect for
                    // requests handled afterwards; without a filter the response from the trigger
                    // is passed on untouched.
                    if (responseFilter != null) {

                        final u initResponse = responseFilter.handle(request, trigger.a());

                        trigger.a(new rensarix.org.apache.a.k.c.c(initResponse));
                    } else {

                        trigger.a(new rensarix.org.apache.a.k.c.c(trigger.a()));
                    }
                }
                @Override
                public final rensarix.org.apache.a.k.c.g<rensarix.org.apache.a.r> a(rensarix.org.apache.a.n.d httpContext) throws n_2, IOException {

                    return new rensarix.org.apache.a.k.c.b();
                }
            };

            targetHandlerRegistry.a("/debug/*", debugHandler);
            targetHandlerRegistry.a("/favicon.ico", faviconHandler);
            targetHandlerRegistry.a("/ssl/*", sslTestHandler);

            final ListeningServer sListeningReactor = new ListeningServer(inhttpproc, new ResponseProcessor(), targetHandlerRegistry);

            // outgoing connections are dispatched through the connFactory
            ev = new rensarix.org.apache.a.h.h.a_2(connFactory, rensarix.org.apache.a.d.a_2.a);

            rensarix.org.apache.a.h.h.b_2 listenDispatchEvent = new rensarix.org.apache.a.h.h.b_2(sListeningReactor, rensarix.org.apache.a.d.a_2.a);

            // Started before the listener calls so that both reactors run at the same time. When
            // its call on connectingReactor ends, normally or by exception, the finally also calls
            // e() on listeningReactor, matching the finally below that calls e() on both.
            this.dispatcherThread = new Thread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        connectingReactor.a(ev);
                    } catch (final InterruptedIOException ex) {
                        logger.error("Interrupted");
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            listeningReactor.e();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dispatcherThread.setName("AsyncProxy - Connection event dispatcher");
            dispatcherThread.start();

            // The proxy thread stays here until these calls return or throw. Any failure,
            // including a bad port, is printed, and both reactors get e() in the finally.
            try {
                listeningReactor.a(new InetSocketAddress(port));

                listeningReactor.a(listenDispatchEvent);
            } catch (final InterruptedIOException ex) {
                logger.debug("Listener Interrupted");
            } catch (final Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    connectingReactor.e();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    listeningReactor.e();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception E) {
            logger.error("Async Proxy Error", E);
        }
        return true;
    }

    /**
     * Order: e() on both reactors, then interrupt dispatcherThread and proxyThread, then join them
     * in that order. The joins have no timeout, so stop() blocks until both threads end.
     */
    public final void stop()
    {
    	// If stop() runs before start(), or before startServer has created dispatcherThread, a
    	// NullPointerException at the interrupt ends the sequence after both e() calls. Like any
    	// exception here, it is logged only when the EXCEPTIONS debug type is enabled.
    	try
    	{
            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy STOP() START");

            // close down the connecting io reactor
            connectingReactor.e();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _connectingIOReactor.shutdown();");

            // now the listening server, this may already be closed
            listeningReactor.e();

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

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy _ioReactorThread.join();");

            proxyThread.join();

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy  _proxyThread.join();");

            if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_SHUTDOWN))
            	logger.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AsyncHttpProxy STOP() DONE");
    	}
    	catch (Exception ex)
    	{
            if (Debug.debugEventTypes(Debug.DebugEvents.EXCEPTIONS))
            	logger.error("Error stopping asynchttpproxy", ex);    		
    	}
    }
}
