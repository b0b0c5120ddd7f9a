// Backend stand-in (test code, not part of the app): entry point, HTTPS/UDP listeners, routing and test hooks.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The backend stand-in. {@link #start()} loads stubs/backend.json, lays the programmes onto the
 * current days and listens on 127.0.0.1: one HTTPS port (8443) for every host name the app and the
 * config use, the AMP gateway port (8444) and the UDP metrics collector (8445). The host names are
 * pointed at 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file). State lives in this object; stop()
 * closes the sockets and keeps it, reset() reloads the data file.
 */
public final class Backend {

    /** Folder holding backend.json, backend.p12, backend-trust.jks and hosts. */
    public static final String DIR = System.getProperty("backend.dir", "stubs");
    public static final String KEYSTORE = "backend.p12";
    public static final String KEYSTORE_PASSWORD = "backend";
    public static final String TRUSTSTORE = "backend-trust.jks";
    public static final String TRUSTSTORE_PASSWORD = "changeit";
    static final String GOOD_ALIAS = "backend";
    static final String WRONG_ALIAS = "other";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static Backend instance;

    final Object lock = new Object();
    JsonObject data;
    /** host name (no port) of each role in data.hosts, e.g. "api" -> "api-live.iptv.example" */
    final Map<String, String> hostNames = new LinkedHashMap<>();
    final Map<String, Integer> hostPorts = new LinkedHashMap<>();

    Catalog catalog;
    Ott ott;
    Kdsp kdsp;
    Cdn cdn;
    Metrics metrics;

    volatile boolean down;
    volatile boolean wrongCertificate;

    private final List<HttpsServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private SSLContext sslContext;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    private Backend() {
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts the stand-in (once per JVM) and returns it; a stopped instance is started again with its state. */
    public static synchronized Backend start() {
        // Only the first call builds and loads the instance. Later calls reuse it with its state,
        // and listen() returns at once while servers are open, so a second start() does nothing
        // more.
        if (instance == null) {
            Backend backend = new Backend();
            backend.load();
            instance = backend;
        }
        instance.listen();
        return instance;
    }

    /** The instance made by start(), or null. */
    public static synchronized Backend get() {
        return instance;
    }

    /** Closes all sockets ("no connection"); the state is kept for a later start(). */
    public synchronized void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        if (metrics != null) {
            metrics.stopCollector();
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Reloads backend.json and forgets all state (tokens, registrations, recordings, streams, metrics). */
    public void reset() {
        // The instance is stopped before the data is reloaded. Listening resumes only if it was
        // running before, so resetting a stopped instance leaves it stopped.
        synchronized (lock) {
            boolean running = isRunning();
            if (running) {
                stop();
            }
            load();
            if (running) {
                listen();
            }
        }
    }

    public synchronized boolean isRunning() {
        return !servers.isEmpty();
    }

    /** Runs the stand-in until the process ends (for trying it with curl). */
    public static void main(String[] args) throws Exception {
        Backend backend = start();
        System.out.println("backend stand-in listening: " + backend.hostPorts + "; pinned key " + pinnedKeyHex());
        Thread.currentThread().join();
    }

    private void load() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(DIR, "backend.json")), StandardCharsets.UTF_8);
            JsonObject raw = JsonParser.parseString(text).getAsJsonObject();
            hostNames.clear();
            hostPorts.clear();
            for (Map.Entry<String, JsonElement> e : raw.getAsJsonObject("hosts").entrySet()) {
                String hostPort = e.getValue().getAsString();
                int colon = hostPort.lastIndexOf(':');
                hostNames.put(e.getKey(), hostPort.substring(0, colon));
                hostPorts.put(e.getKey(), Integer.parseInt(hostPort.substring(colon + 1)));
                // Placeholders are replaced in the raw text before the second parse. With "api":
                // "api.example:8443", "${api}" becomes "api.example:8443", "${api.host}" becomes
                // "api.example" and "${api.port}" becomes "8443".
                text = text.replace("${" + e.getKey() + "}", hostPort)
                        .replace("${" + e.getKey() + ".host}", hostPort.substring(0, colon))
                        .replace("${" + e.getKey() + ".port}", hostPort.substring(colon + 1));
            }
            data = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot read " + Paths.get(DIR, "backend.json").toAbsolutePath(), e);
        }
        down = data.has("down") && data.get("down").getAsBoolean();
        wrongCertificate = data.has("certificate") && WRONG_ALIAS.equals(data.get("certificate").getAsString());
        catalog = new Catalog(this);
        ott = new Ott(this);
        kdsp = new Kdsp(this);
        cdn = new Cdn(this);
        metrics = new Metrics(this);
        requestLog.clear();
    }

    private synchronized void listen() {
        if (!servers.isEmpty()) {
            return;
        }
        try {
            sslContext = createSslContext();
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            // listens where the hosts setting points the api host (127.0.0.1 with stubs/hosts)
            InetAddress loopback = InetAddress.getByName(hostNames.get("api"));
            Set<Integer> webPorts = new LinkedHashSet<>();
            // Every role except amp and collector is served on the web ports. The set merges equal
            // ports, so host names sharing 8443 share one server, and route() tells them apart by
            // the Host header.
            for (Map.Entry<String, Integer> e : hostPorts.entrySet()) {
                if (!e.getKey().equals("amp") && !e.getKey().equals("collector")) {
                    webPorts.add(e.getValue());
                }
            }
            for (int port : webPorts) {
                servers.add(createServer(new InetSocketAddress(loopback, port), true));
            }
            // The amp server is created with pinnedApi false, so it has no TLS 1.2/RSA
            // restriction, and route() sends each of its requests to metrics.ampConfig.
            servers.add(createServer(new InetSocketAddress(loopback, hostPorts.get("amp")), false));
            for (HttpsServer server : servers) {
                server.start();
            }
            metrics.startCollector(new InetSocketAddress(loopback, hostPorts.get("collector")));
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in: cannot listen", e);
        }
    }

    private HttpsServer createServer(InetSocketAddress address, final boolean pinnedApi) throws IOException {
        HttpsServer server = HttpsServer.create(address, 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                if (pinnedApi) {
                    // The app's pinned trust manager accepts only the "RSA" auth type, which is what
                    // a TLS 1.2 handshake with RSA key exchange reports.
                    p.setProtocols(new String[] {"TLSv1.2"});
                    List<String> supported = Arrays.asList(getSSLContext().getSupportedSSLParameters().getCipherSuites());
                    List<String> suites = new ArrayList<>();
                    for (String s : new String[] {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
                            "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256",
                            "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"}) {
                        if (supported.contains(s)) {
                            suites.add(s);
                        }
                    }
                    p.setCipherSuites(suites.toArray(new String[0]));
                }
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", exchange -> handle(exchange, pinnedApi));
        server.setExecutor(executor);
        return server;
    }

    /** TLS server context; with Conscrypt installed first (Robolectric) its engine is used, the JDK's otherwise. */
    private SSLContext createSslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(DIR, KEYSTORE))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        X509KeyManager base = null;
        for (KeyManager km : kmf.getKeyManagers()) {
            if (km instanceof X509KeyManager) {
                base = (X509KeyManager) km;
            }
        }
        Provider first = Security.getProviders()[0];
        SSLContext ctx = first.getName().startsWith("Conscrypt")
                ? SSLContext.getInstance("TLS", first) : SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(new KeyManager[] {new AliasKeyManager(base)}, null, null);
        return ctx;
    }

    /** Serves the key pair named by the current certificate setting. */
    private final class AliasKeyManager extends X509ExtendedKeyManager {
        private final X509KeyManager base;

        AliasKeyManager(X509KeyManager base) {
            this.base = base;
        }

        /**
         * The alias is read at each handshake, so setWrongCertificate takes effect without
         * rebuilding the SSL context.
         */
        private String alias() {
            return wrongCertificate ? WRONG_ALIAS : GOOD_ALIAS;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return alias();
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return alias();
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {alias()};
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return base.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return base.getPrivateKey(alias);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    // ------------------------------------------------------------------ test hooks

    /** Hex of the encoded public key of the served certificate, in the form PinnedTrustManager.expectedKeyHex compares. */
    public static String pinnedKeyHex() {
        return keyHex(GOOD_ALIAS);
    }

    /** The same for the certificate served when the data or setWrongCertificate(true) asks for a wrong one. */
    public static String wrongKeyHex() {
        return keyHex(WRONG_ALIAS);
    }

    private static String keyHex(String alias) {
        try (InputStream in = Files.newInputStream(Paths.get(DIR, KEYSTORE))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            RSAPublicKey key = (RSAPublicKey) ks.getCertificate(alias).getPublicKey();
            return new BigInteger(1, key.getEncoded()).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Absolute path of the trust store the JVM needs (javax.net.ssl.trustStore). */
    public static Path trustStorePath() {
        return Paths.get(DIR, TRUSTSTORE).toAbsolutePath();
    }

    /** Backend down: every host but the certificate-check host answers 503 while true. */
    public void setDown(boolean value) {
        down = value;
    }

    /** Serves the certificate whose key does not match the pin while true. */
    public void setWrongCertificate(boolean value) {
        wrongCertificate = value;
        if (sslContext != null) {
            SSLSessionContext sessions = sslContext.getServerSessionContext();
            // Cached server sessions are invalidated so that clients handshake afresh and see the
            // newly chosen certificate instead of resuming an old session.
            for (Enumeration<byte[]> ids = sessions.getIds(); ids.hasMoreElements(); ) {
                javax.net.ssl.SSLSession s = sessions.getSession(ids.nextElement());
                try {
                    if (s != null) {
                        s.invalidate();
                    }
                } catch (UnsupportedOperationException ignored) {
                    // Conscrypt keeps its cache; clients that resume a session see no certificate
                }
            }
        }
    }

    public Ott ott() {
        return ott;
    }

    public Kdsp kdsp() {
        return kdsp;
    }

    public Cdn cdn() {
        return cdn;
    }

    public Metrics metrics() {
        return metrics;
    }

    public Catalog catalog() {
        return catalog;
    }

    /** Handled requests, oldest first, as "METHOD host/path?query -> status". */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    public void clearRequests() {
        requestLog.clear();
    }

    /** https://host:port of a role in data.hosts ("api", "kdsp", "images", "cdn1", ...). */
    public String url(String role) {
        return "https://" + hostNames.get(role) + ":" + hostPorts.get(role);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request as the handlers see it. */
    static final class Call {
        String method;
        String host;
        String path;
        String rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;

        String header(String name) {
            return headers.getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, whatever the Content-Type; empty when it is not one. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }
    }

    /** A reply to send. */
    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(JsonElement e) {
            return text(GSON.toJson(e), "application/json; charset=utf-8");
        }

        static Reply text(String s, String contentType) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(byte[] b, String contentType) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = b;
            return r;
        }

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            return r;
        }

        Reply with(int status) {
            this.status = status;
            return this;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by handlers to answer with a bare status. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex, boolean webPort) throws IOException {
        Call call = new Call();
        Reply reply;
        try {
            call.method = ex.getRequestMethod().toUpperCase();
            String host = ex.getRequestHeaders().getFirst("Host");
            // A request without a Host header is treated as the api host. Any ":port" suffix is
            // removed before roleOf matches the name.
            host = host == null ? hostNames.get("api") : host.toLowerCase();
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            call.host = host;
            call.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            call.rawQuery = ex.getRequestURI().getRawQuery();
            if (call.rawQuery != null) {
                for (String pair : call.rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    // For a repeated key the first value wins: "a=1&a=2" gives a=1. A pair without
                    // "=" maps its key to "".
                    if (!call.query.containsKey(k)) {
                        call.query.put(k, v);
                    }
                }
            }
            call.headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                call.body = in.readAllBytes();
            }
            reply = route(call, webPort);
        } catch (HttpError e) {
            reply = Reply.text(e.getMessage() == null ? "" : e.getMessage(), "text/plain; charset=utf-8").with(e.status);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(String.valueOf(e), "text/plain; charset=utf-8").with(500);
        }
        synchronized (requestLog) {
            // Once the log reaches 5000 entries, the oldest 1000 are dropped, so it never holds
            // more than 5000.
            if (requestLog.size() >= 5000) {
                requestLog.subList(0, 1000).clear();
            }
            requestLog.add(call.method + " " + call.host + call.path + (call.rawQuery == null ? "" : "?" + call.rawQuery) + " -> " + reply.status);
        }
        try {
            Headers out = ex.getResponseHeaders();
            out.set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                out.add(h.getKey(), h.getValue());
            }
            // HEAD, 204, 304 and empty bodies are sent with length -1, which HttpExchange treats
            // as "no body". In those cases the response stream is never written.
            boolean noBody = "HEAD".equals(call.method) || reply.status == 204 || reply.status == 304 || reply.body.length == 0;
            ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Reply route(Call call, boolean webPort) {
        if (!webPort) {
            if (down) {
                return Reply.status(503);
            }
            return metrics.ampConfig(call);
        }
        String role = roleOf(call.host);
        // On the certcheck host only paths strictly below "/dms/api.svc/" reach ott.dms. Anything
        // else answers "DMS", even while down is set.
        if ("certcheck".equals(role) && !(call.path.startsWith("/dms/api.svc/") && call.path.length() > "/dms/api.svc/".length())) {
            // the certificate check needs only the TLS handshake and a readable answer; it stays up when the backend is down
            return Reply.text("DMS", "text/plain; charset=utf-8");
        }
        if (down) {
            return Reply.status(503);
        }
        if (role == null) {
            return Reply.status(404);
        }
        switch (role) {
            case "certcheck":
                return ott.dms(call);
            case "api":
                if (call.path.startsWith("/dms/")) {
                    return ott.dms(call);
                }
                if (call.path.startsWith("/tvpapi/")) {
                    return ott.gateway(call);
                }
                if (call.path.startsWith("/pages/")) {
                    return cdn.page(call);
                }
                return Reply.status(404);
            case "kdsp":
                return kdsp.handle(call);
            case "images":
                return cdn.image(call);
            case "cdn1":
            case "cdn2":
                return cdn.stream(call, role);
            default:
                return Reply.status(404);
        }
    }

    private String roleOf(String host) {
        for (Map.Entry<String, String> e : hostNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(host)) {
                return e.getKey();
            }
        }
        if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
            return "api";
        }
        return null;
    }

    // ------------------------------------------------------------------ small helpers for the parts

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }
}
