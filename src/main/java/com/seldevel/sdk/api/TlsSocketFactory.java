/*
 * Wraps another SSLSocketFactory and changes only one thing: the protocols enabled on each new
 * socket. Every createSocket overload forwards its arguments unchanged to the delegate and passes
 * the result through enableTls before returning it. Cipher-suite queries go straight to the
 * delegate. The class keeps no state besides the delegate, so one instance can serve any number of
 * sockets.
 */
package com.seldevel.sdk.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands socket creation to the given factory and enables TLS 1.1 and 1.2 on every socket it
 * makes (those of the two that the socket supports).
 */
public final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * The candidates, in the order they are enabled.
     */
    private static final String[] TLS_PROTOCOLS = new String[] { "TLSv1.1", "TLSv1.2" };

    /**
     * All socket creation is done by this factory; no socket is ever built here.
     */
    private final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * This is the layering overload: it wraps an already connected socket, and autoClose is passed
     * through unchanged.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket are returned untouched.
     */
    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<String>();
            // setEnabledProtocols replaces the whole set, so any protocol outside the list is
            // turned off. If a socket supports TLSv1, TLSv1.1 and TLSv1.2, only TLSv1.1 and
            // TLSv1.2 stay enabled.
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // When neither candidate is supported, the socket keeps its default protocols. For
            // example, a socket that supports only TLSv1 is left as it was.
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
            }
        }
        return socket;
    }
}
