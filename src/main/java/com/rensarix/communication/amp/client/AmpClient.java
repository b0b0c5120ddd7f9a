/*
 * Fetches the AMP configuration in the background and hands the outcome to the event bus.
 * connect() starts a daemon thread that runs fetchConfiguration and posts its returned
 * AMPConfigurationResultEvent on the bus given to the constructor. fetchConfiguration turns every
 * caught Exception into a failure event instead of throwing. The one Gson instance both serializes
 * the payload and parses the reply, with enums handled by EnumSerializer. Numbers and the static
 * helpers on the result event use no client state.
 */
package com.rensarix.communication.amp.client;

import com.rensarix.communication.amp.configuration.AMPConfiguration;
import com.rensarix.communication.base.Message2;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;
import com.rensarix.serialization.EnumSerializer;

import com.google.common.base.Objects;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of the AMP gateway. connect() sends the configuration payload as JSON in an HTTPS POST to
 * https://host:port/ and reads the AMPConfiguration back from the JSON reply, on a thread of its
 * own; the outcome is posted on the session's event bus as an AMPConfigurationResultEvent.
 */
public class AmpClient {
    private static final Logger LOG = LoggerFactory.getLogger(AmpClient.class.getName());
    /**
     * Used for both the connect timeout and the read timeout, so a silent gateway produces a
     * failure event rather than a thread that waits forever.
     */
    private static final int TIMEOUT_MS = 15000;

    private final EventBus eventBus;
    private final Message2 selector;
    /**
     * The type hierarchy adapter sends every enum in the payload or the reply through
     * EnumSerializer instead of Gson's default enum handling.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Enum.class, new EnumSerializer())
            .create();

    public AmpClient(EventBus eventBus, Message2 selector) {
        this.eventBus = eventBus;
        this.selector = selector;
    }

    /**
     * Returns at once; the result event follows on the bus. With sslCertificateCheckingDisabled the
     * gateway's certificate and host name are not verified.
     */
    public void connect(final String host, final int port, final AMPConfigurationPayload payload,
                        final boolean sslCertificateCheckingDisabled) {
        // Each call starts its own thread and calls are not serialized, so two overlapping calls
        // post two events in whatever order their requests finish.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                eventBus.post(fetchConfiguration(host, port, payload, sslCertificateCheckingDisabled));
            }
        });
        thread.setName("AMP configuration");
        // Daemon, so a pending request does not keep the JVM alive at exit; if the JVM exits
        // first, no event is posted.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the whole request synchronously and maps each outcome to an event. A status other than
     * 200 gives failure(status, ...), a null parse result gives failure(0, ...), and any thrown
     * Exception gives failure(0, message). Only a parsed configuration gives success.
     */
    private AMPConfigurationResultEvent fetchConfiguration(String host, int port, AMPConfigurationPayload payload,
                                                           boolean sslCertificateCheckingDisabled) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https", host, port, "/");
            connection = (HttpURLConnection) url.openConnection();
            if (sslCertificateCheckingDisabled && connection instanceof HttpsURLConnection) {
                trustAnyCertificate((HttpsURLConnection) connection);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            // The body is encoded up front so that its exact byte count is known.
            // setFixedLengthStreamingMode then declares that count as Content-Length, e.g. 120 for
            // a 120-byte JSON body, and the write must supply exactly that many bytes.
            byte[] request = gson.toJson(payload).getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            // getResponseCode sends the request and reads the status line. Only 200 counts as
            // success, so a 201 or 204 is a failure that carries its status as the error code.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return AMPConfigurationResultEvent.failure(status, "AMP gateway answered " + status + " "
                        + connection.getResponseMessage());
            }
            // The reply is read completely before parsing, and it is decoded as UTF-8 whatever
            // charset the server declares.
            String reply = new String(readAll(connection.getInputStream()), "UTF-8");
            AMPConfiguration configuration = gson.fromJson(reply, AMPConfiguration.class);
            // Gson returns null for an empty body. That case is reported with code 0 even though
            // the HTTP status was 200.
            if (configuration == null) {
                return AMPConfigurationResultEvent.failure(0, "AMP gateway sent no configuration");
            }
            // The address comes from the request and overwrites whatever the reply held, so the
            // configuration names the host and port it was actually fetched from.
            configuration.AMP_GATEWAY = host;
            configuration.AMP_GATEWAY_PORT = port;
            LOG.debug("AMP configuration received: " + configuration);
            return AMPConfigurationResultEvent.success(configuration);
        } catch (Exception e) {
            LOG.error("Could not fetch the AMP configuration from " + host + ":" + port, e);
            return AMPConfigurationResultEvent.failure(0, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including the early failure returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads until end of stream in steps of up to 4096 bytes and closes the stream even when a
     * read throws. For example, a 10,000-byte reply takes at least three reads plus the final read
     * that returns -1.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void trustAnyCertificate(HttpsURLConnection connection) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /**
     * Outcome of a configuration request: the configuration on success, else an error code (the
     * HTTP status, or 0 when there was none) and a message.
     */
    public static final class AMPConfigurationResultEvent {
        private final boolean successful;
        private final AMPConfiguration configuration;
        private final int errorCode;
        private final String errorMessage;

        private AMPConfigurationResultEvent(boolean successful, AMPConfiguration configuration, int errorCode,
                                            String errorMessage) {
            this.successful = successful;
            this.configuration = configuration;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /**
         * A success carries code 0, and so do some failures, so callers must test isSuccessful
         * rather than the error code.
         */
        static AMPConfigurationResultEvent success(AMPConfiguration configuration) {
            return new AMPConfigurationResultEvent(true, configuration, 0, null);
        }

        static AMPConfigurationResultEvent failure(int errorCode, String errorMessage) {
            return new AMPConfigurationResultEvent(false, null, errorCode, errorMessage);
        }

        public boolean isSuccessful() {
            return successful;
        }

        public AMPConfiguration getConfiguration() {
            return configuration;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * True for the HLS playlist and Smooth Streaming manifest types (parameters such as a
         * charset are ignored).
         */
        public static boolean isManifestType(String contentType) {
            // Only the text before the first semicolon counts, trimmed and lower-cased with
            // Locale.US so the default locale cannot change the result. For example,
            // "Application/X-MpegURL; charset=UTF-8" becomes "application/x-mpegurl" and matches.
            if (contentType == null) {
                return false;
            }
            String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            return type.equals("application/vnd.apple.mpegurl")
                    || type.equals("application/x-mpegurl")
                    || type.equals("audio/mpegurl")
                    || type.equals("audio/x-mpegurl")
                    || type.equals("application/vnd.ms-sstr+xml")
                    || type.equals("text/xml");
        }

        /**
         * Null-tolerant comparison through Guava: two nulls are equal, null and non-null are not,
         * and otherwise a.equals(b) decides.
         */
        public static boolean equal(Object a, Object b) {
            return Objects.equal(a, b);
        }

        public static final class Equality {
            private Equality() {
            }

            /**
             * The same comparison as equal, under a separate name.
             */
            public static boolean areEqual(Object a, Object b) {
                return Objects.equal(a, b);
            }
        }
    }

    public static final class Numbers {
        private Numbers() {
        }

        /**
         * The decimal value of the text, or null when it is missing or not a number.
         */
        public static Long toLong(String value) {
            // Whitespace is trimmed first, so " 42 " gives 42. An empty string, a decimal point or
            // a value outside the long range gives null through Longs.tryParse.
            return value == null ? null : Longs.tryParse(value.trim());
        }
    }
}
