/*
 * Runs a local HTTP proxy that rewrites stream URLs. Clients request paths on this proxy, a
 * UriMapper translates them to origin URLs, and the origin's responses come back through handlers
 * that record metrics and rewrite streaming manifests. The constructor first builds four handlers
 * as anonymous classes, then creates the ConnectionMetrics and the AsyncHttpProxy, and finally
 * registers the handlers and the caller's ConnectionListener on the proxy. The handlers share the
 * uriMapper, metrics and proxy fields and read them only when invoked, so they see the values
 * assigned at the end of the constructor. Callers then use start(), stop() and isStarted(), and
 * translate URLs with resolveTarget() (origin to local) and findTarget() (local to origin).
 */
package com.rensarix.proxy.amp;

import com.rensarix.communication.amp.client.AmpClient;
import com.rensarix.proxy.async.api.Backend;
import com.rensarix.proxy.async.api.BodyProvider;
import com.rensarix.proxy.async.api.ConnectHandler;
import com.rensarix.proxy.async.api.EventListener;
import com.rensarix.proxy.listener.ConnectionListener;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.media.ManifestSource;
import com.rensarix.media.hls.M3U8Playlist;
import com.rensarix.media.smoothstreaming.SmoothStreamingManifest;
import com.rensarix.metrics.connection.ConnectionMetrics;
import com.rensarix.metrics.transfer.UriRequestDetails;
import com.rensarix.proxy.async.AsyncHttpProxy;
import com.rensarix.proxy.async.Exchange;
import com.rensarix.http.async.producer.ResponseProducer;
import com.rensarix.utils.c.Pair;
import com.rensarix.utils.d.MappingError;
import com.rensarix.utils.debug.Debug;
import com.rensarix.utils.url.Url;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.Header;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Owns one AsyncHttpProxy bound to the port given at construction; the handler objects are created
 * once per AmpProxy and registered once.
 */
public class AmpProxy {
    /**
     * Shared logger for all the anonymous handlers below; their error paths log through it and
     * return a failure value instead of throwing.
     */
    private static final LoggerFactory.Logger log = LoggerFactory.getLogger(AmpProxy.class.getName());

    /**
     * Registered with setBackend; maps each request to an origin target and holds the per-response
     * manifest rewriting state.
     */
    private final Backend manifestHandler;
    /**
     * Serves fixed or metrics-derived bodies chosen by request path prefix.
     */
    private final BodyProvider debugHandler;
    /**
     * Registered as the response filter; fetches a mapped URI's origin body synchronously with a
     * blocking HttpClient.
     */
    private final ConnectHandler connectHandler;
    /**
     * Registered as the proxy filter; turns request, response, transfer and completion events into
     * ConnectionMetrics calls.
     */
    private final EventListener eventListener;
    /**
     * Per-connection statistics built over the metricsSink event bus; written by eventListener and
     * connectHandler and read by debugHandler.
     */
    private final ConnectionMetrics metrics;
    /**
     * Two-way map between origin URLs and the local URLs clients request; the backend, the
     * response filter and the public lookup methods all go through it.
     */
    private UriMapper uriMapper;
    /**
     * The underlying proxy server.
     */
    private AsyncHttpProxy proxy;

    /**
     * metricsSink goes to ConnectionMetrics, port to the proxy and connectionListener straight to
     * proxy.setListener; no traffic is handled until start() is called.
     */
    public AmpProxy(com.google.common.eventbus.AsyncEventBus metricsSink, int port, ConnectionListener connectionListener)  throws org.apache.http.nio.reactor.IOReactorException {
        // The mapper receives this AmpProxy before any handler exists.
        uriMapper = new UriMapper(this);

        // For a request whose local URL already has a mapping, fetches the original URI with a
        // blocking GET, copies the origin body into response and returns it; for unmapped URLs or
        // any failure it returns null.
        connectHandler = new ConnectHandler() {
            @Override @SuppressWarnings("deprecation")
            public HttpResponse handle(HttpRequest request, HttpResponse response) {
                try {
                    Url target = new Url("http://127.0.0.1" + request.getRequestLine().getUri())
                                         .replacePrefix(String.format("http://127.0.0.1:%d", proxy.getPort()));
                    // Only URLs with an exact existing mapping are served here; unlike
                    // manifestHandler.onRequest, no child mapping is attempted.
                    if (uriMapper.containsMappedUri(target)) {
                        MappedUri mappedUri = uriMapper.getByMappedUri(target);
                        // -1000 is the fixed connection id passed to openConnection,
                        // recordResponse and closeConnection in this handler, so the three calls
                        // address the same metrics entry rather than a real exchange id.
                        metrics.openConnection(-1000, mappedUri, request);

                        // Initialising the factory with a null KeyStore makes JSSE use the JVM's
                        // default trust store, so origin certificates are checked against the
                        // default certificate authorities.
                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init((KeyStore) null);
                        // A fresh TLS context, socket factory and client are built on every call;
                        // nothing is cached between requests.
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);

                        // try-with-resources closes the origin response and then the client when
                        // the block ends, including when execute or buffering throws.
                        try (org.apache.http.impl.client.CloseableHttpClient client = HttpClientBuilder.create().setSSLSocketFactory(sslSocketFactory).build();
                             org.apache.http.client.methods.CloseableHttpResponse originResponse = client.execute(new HttpGet(mappedUri.getOriginalUri().toString()), (org.apache.http.protocol.HttpContext) null)) {
                            // Records the origin's status line, not a status for the reply sent to
                            // the client.
                            metrics.recordResponse(-1000, mappedUri, originResponse.getStatusLine());
                            // BufferedHttpEntity reads a non-repeatable origin body fully into
                            // memory, so the entity stays readable after the try block closes the
                            // connection; a missing origin entity sets a null entity.
                            response.setEntity(originResponse.getEntity() == null ? null : new org.apache.http.entity.BufferedHttpEntity(originResponse.getEntity()));
                        }

                        UriRequestDetails details = new UriRequestDetails(0, System.currentTimeMillis());
                        details.setUserAgent(request.getFirstHeader("User-Agent") == null ? "" : request.getFirstHeader("User-Agent").getValue());
                        // Closes the -1000 entry; it is opened and closed within this one call.
                        metrics.closeConnection(-1000, mappedUri);
                        // Returns the same response object that was passed in, now carrying the
                        // origin body.
                        return response;
                    }
                } catch (Exception e) {
                    // Any failure (URL building, TLS setup, network error) is logged and answered
                    // with null, the same value as for an unmapped URL.
                    log.error("Error reaching AMP", e);
                    return null;
                }
                // Reached only when the local URL has no exact mapping.
                return null;
            }
        };


        // Chooses a body by URI prefix with startsWith, so longer paths or query strings such as
        // /debug/stats?x=1 still match; the checks run in the order written.
        debugHandler = new BodyProvider() {
            @Override
            public String getBody(HttpRequest request) {
                if (request.getRequestLine().getUri().startsWith("/debug/stats")) {
                    // Returns the current metrics rendered as HTML.
                    return metrics.toHtml();
                } else if (request.getRequestLine().getUri().startsWith("/debug/veristream")) {
                    // The report step runs with a null argument before the text form is returned.
                    metrics.createReport(null);
                    return metrics.toString();
                } else if (request.getRequestLine().getUri().startsWith("/debug/aktest")) {
                    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<AkamaiPlayerAnalyticsConfig debug=\"1\" exception=\"1\" logWindow=\"1\">\n" +
                            "    <beaconId>122</beaconId>\n" +
                            "    <beaconVersion>1.0</beaconVersion>\n" +
                            "    <isActive>1</isActive>\n" +
                            "    <logTo logType=\"relative\" logInterval=\"60\" secondaryLogTime=\"5\" maxLogLineLength=\"2048\" startupTimeOutlierLimit=\"60\" initBrowserCloseTime=\"15000\">\n" +
                            "        <host>127.0.0.1</host>\n" +
                            "        <path>/2.gif</path>\n" +
                            "        <logVersion>1.2</logVersion>\n" +
                            "        <formatVersion>1.1</formatVersion>\n" +
                            "    </logTo>\n" +
                            "    <security/>\n" +
                            "    <bucketInfo>\n" +
                            "        <bucketCount>10</bucketCount>\n" +
                            "        <bucketLength>900</bucketLength>\n" +
                            "    </bucketInfo>\n" +
                            "    <statistics useKey=\"0\">\n" +
                            "        <common>\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"eventCode\" key=\"a\"/>\n" +
                            "                <data name=\"beaconId\" key=\"b\"/>\n" +
                            "                <data name=\"sessionId\" key=\"c\"/>\n" +
                            "                <data name=\"clientId\" key=\"d\"/>\n" +
                            "                <data name=\"browserSessionId\" key=\"k\" />\n" +
                            "                <data name=\"attemptId\" key=\"c\"/>\n" +
                            "                <data name=\"viewerId\" key=\"d\"/>\n" +
                            "                <data name=\"visitId\" key=\"k\" />\n" +
                            "\n" +
                            "                <data name=\"sequenceId\" key=\"e\"/>\n" +
                            "                <data name=\"logType\" key=\"f\"/>\n" +
                            "                <data name=\"endOfStream\" key=\"g\"/>\n" +
                            "                <data name=\"logVersion\" key=\"h\"/>\n" +
                            "                <data name=\"formatVersion\" key=\"i\"/>\n" +
                            "\n" +
                            "                <data name=\"eventName\" key=\"en\"/>\n" +
                            "                <data name=\"cdn\" key=\"cm\">\n" +
                            "                    <matchRules>\n" +
                            "                        <match key=\"Akamai1\" name=\"hostName\" type=\"pattern\" value=\"akAmai,edgEsuite.net,edgeflash,smoothhd.com,streamflashhd.com\"/>\n" +
                            "                        <match key=\"Limelight\" name=\"hostName\" type=\"pattern\" value=\"limelight\"/>\n" +
                            "                    </matchRules>\n" +
                            "                </data>\n" +
                            "                <data name=\"errorCode\" key=\"ca\"/>\n" +
                            "                <data name=\"format\" key=\"am\"/>\n" +
                            "                <data name=\"streamName\" key=\"ac\"/>\n" +
                            "                <data name=\"logInterval\" key=\"dx\"/>\n" +
                            "\n" +
                            "                <data name=\"epochTime\" key=\"bd\"/>\n" +
                            "                <data name=\"currentStreamTime\" key=\"v\"/>\n" +
                            "                <data name=\"currentClockTime\" key=\"w\"/>\n" +
                            "                <data name=\"serverIp\" key=\"bb\"/>\n" +
                            "                <data name=\"playerFormat\" key=\"bc\"/>\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </common>\n" +
                            "        <init eventCode=\"I\">\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"pageUrl\" key=\"ag\"/>\n" +
                            "                <data name=\"pageReferrer\" key=\"ah\"/>\n" +
                            "                <data name=\"userAgent\" key=\"ai\"/>\n" +
                            "                <data name=\"playerVersion\" key=\"aj\"/>\n" +
                            "                <data name=\"playerType\" key=\"ak\"/>\n" +
                            "                <data name=\"os\" key=\"al\"/>\n" +
                            "                <data name=\"browser\" key=\"at\"/>\n" +
                            "\n" +
                            "                <data name=\"pluginVersion\" key=\"ay\"/>\n" +
                            "                <data name=\"beaconVersion\" key=\"az\"/>\n" +
                            "\n" +
                            "                <data name=\"playerReferrer\" key=\"af\"/>\n" +
                            "                <data name=\"browserSize\" key=\"au\"/>\n" +
                            "                <data name=\"typeOfPlayer\" key=\"tt1\">\n" +
                            "                    <matchRules>\n" +
                            "                        <match key=\"OvpPlayer\" name=\"playerReferrer\" type=\"pattern\" value=\"multibitrate,ovp\"/>\n" +
                            "                        <match key=\"HDPlayer\" name=\"playerReferrer\" type=\"pattern\" value=\"HDplayer,edgeflash\"/>\n" +
                            "                    </matchRules>\n" +
                            "                </data>\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </init>\n" +
                            "        <playStart eventCode=\"S\">\n" +
                            "            <dataMetrics>\n" +
                            "\n" +
                            "                <data name=\"hostName\" key=\"aa\"/>\n" +
                            "                <data name=\"appName\" key=\"ab\"/>\n" +
                            "                <data name=\"port\" key=\"ad\"/>\n" +
                            "                <data name=\"protocol\" key=\"ae\"/>\n" +
                            "\n" +
                            "                <data name=\"connectTime\" key=\"an\"/>\n" +
                            "                <data name=\"bufferingTime\" key=\"ao\"/>\n" +
                            "                <data name=\"startupTime\" key=\"ap\"/>\n" +
                            "                <data name=\"outlierStartupTime\" key=\"ya\" />\n" +
                            "                <data name=\"startupWaitTime\" key=\"yb\"/>\n" +
                            "                <data name=\"streamLength\" key=\"aq\"/>\n" +
                            "                <data name=\"bytesTotal\" key=\"ar\"/>\n" +
                            "                <data name=\"encodedFPS\" key=\"as\"/>\n" +
                            "\n" +
                            "                <data name=\"videoSize\" key=\"av\"/>\n" +
                            "                <data name=\"streamUrl\" key=\"aw\"/>\n" +
                            "                <data name=\"deliveryType\" key=\"ax\"/>\n" +
                            "                <data name=\"bucketLength\" key=\"ba\"/>\n" +
                            "                <data name=\"custom_data_2\" key=\"cd_2\" value=\"CustomData2\" />\n" +
                            "                <data name=\"isVisitStart\" key=\"be\" sendOnce=\"1\"/>\n" +
                            "\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </playStart>\n" +
                            "        <playing eventCode=\"P\">\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"playerState\" key=\"m\"/>\n" +
                            "                <data name=\"bytesLoaded\" key=\"dc\"/>\n" +
                            "                <data name=\"bytesPlayed\" key=\"dq\"/>\n" +
                            "\n" +
                            "                <data name=\"playBackBitRate\" key=\"n\"/>\n" +
                            "                <data name=\"audioBandwidth\" key=\"o\"/>\n" +
                            "                <data name=\"videoBandwidth\" key=\"p\"/>\n" +
                            "                <data name=\"dataBandwidth\" key=\"q\"/>\n" +
                            "\n" +
                            "                <data name=\"audioBufferLength\" key=\"r\"/>\n" +
                            "                <data name=\"videoBufferLength\" key=\"s\"/>\n" +
                            "                <data name=\"dataBufferLength\" key=\"t\"/>\n" +
                            "                <data name=\"droppedFrames\" key=\"u\"/>\n" +
                            "\n" +
                            "                <data name=\"playClockTime\" key=\"x\"/>\n" +
                            "                <data name=\"playStreamTime\" key=\"y\"/>\n" +
                            "                <data name=\"rebufferCount\" key=\"z\"/>\n" +
                            "                <data name=\"rebufferTime\" key=\"da\"/>\n" +
                            "                <data name=\"rebufferSession\" key=\"rs\" />\n" +
                            "                <data name=\"averageFPS\" key=\"db\"/>\n" +
                            "\n" +
                            "                <data name=\"pauseCount\" key=\"dd\"/>\n" +
                            "                <data name=\"pauseDuration\" key=\"de\"/>\n" +
                            "                <data name=\"pauseIntervalsAsString\" key=\"df\"/>\n" +
                            "                <data name=\"seekCount\" key=\"dg\"/>\n" +
                            "                <data name=\"seekTime\" key=\"dh\"/>\n" +
                            "                <data name=\"seekIntervalsAsString\" key=\"di\"/>\n" +
                            "                <data name=\"pauseSeekSession\" key=\"dj\"/>\n" +
                            "\n" +
                            "                <data name=\"bandwidthPercent\" key=\"dk\"/>\n" +
                            "                <data name=\"bufferLength\" key=\"dl\"/>\n" +
                            "                <data name=\"averageFPSPercent\" key=\"dm\"/>\n" +
                            "                <data name=\"totalBandwidth\" key=\"dn\"/>\n" +
                            "                <data name=\"availableBandwidth\" key=\"dr\"/>\n" +
                            "\n" +
                            "                <data name=\"resumeBufferCount\" key=\"do\"/>\n" +
                            "                <data name=\"resumeBufferTime\" key=\"dp\"/>\n" +
                            "                <data name=\"fullScreenClockTime\" key=\"ds\"/>\n" +
                            "                <data name=\"encodedBitRate\" key=\"dt\"/>\n" +
                            "                <data name=\"bufferTime\" key=\"du\"/>\n" +
                            "\n" +
                            "                <data name=\"isView\" key=\"dv\" sendOnce=\"1\"/>\n" +
                            "                <data name=\"isSessionWithRebuffer\" key=\"dw\" sendOnce=\"1\"/>\n" +
                            "                <data name=\"liveDelay\" key=\"dy\"/>\n" +
                            "                <data name=\"rtt\" key=\"dz\"/>\n" +
                            "\n" +
                            "                <!--<data name=\"bucketDetails\" key=\"\" />-->\n" +
                            "                <data name=\"bucketCount\" key=\"ea\"/>\n" +
                            "                <data name=\"bucketPlays\" key=\"eb\"/>\n" +
                            "                <data name=\"bucketPauseCounts\" key=\"ec\"/>\n" +
                            "                <data name=\"bucketPauseTimes\" key=\"ed\"/>\n" +
                            "                <data name=\"bucketSeeks\" key=\"ee\"/>\n" +
                            "                <data name=\"bucketForwardSeeks\" key=\"ef\"/>\n" +
                            "                <data name=\"bucketBackwardSeeks\" key=\"eg\"/>\n" +
                            "                <data name=\"bucketRebufferCounts\" key=\"eh\"/>\n" +
                            "                <data name=\"bucketRebufferTimes\" key=\"ei\"/>\n" +
                            "                <data name=\"bucketResumeBufferCounts\" key=\"ej\"/>\n" +
                            "                <data name=\"bucketResumeBufferTimes\" key=\"ek\"/>\n" +
                            "                <data name=\"bucketSeekTimes\" key=\"el\"/>\n" +
                            "                <data name=\"bucketFullScreenTimes\" key=\"em\"/>\n" +
                            "\n" +
                            "                <data name=\"transitionCount\" key=\"fb\"/>\n" +
                            "                <data name=\"transitionUpSwitchCount\" key=\"fd\"/>\n" +
                            "                <data name=\"transitionDownSwitchCount\" key=\"fe\"/>\n" +
                            "                <data name=\"transitionTime\" key=\"ff\"/>\n" +
                            "                <data name=\"upSwitchReasonCounts\" key=\"fg\"/>\n" +
                            "                <data name=\"downSwitchReasonCounts\" key=\"fh\"/>\n" +
                            "\n" +
                            "                <data name=\"transitionStreamTimeSession\" key=\"fi\"/>\n" +
                            "                <data name=\"transitionStreamTimes\" key=\"fj\"/>\n" +
                            "                <data name=\"bitRateBucketTimes\" key=\"fk\">\n" +
                            "                    <matchRules>\n" +
                            "                        <match key=\"Y\" type=\"range\"/>\n" +
                            "                        <match key=\"S\" type=\"range\" value=\"max:1500\"/>\n" +
                            "                        <match key=\"Q\" type=\"range\" value=\"min:1500;max:2500\"/>\n" +
                            "                        <match key=\"D\" type=\"range\" value=\"min:2500\"/>\n" +
                            "                    </matchRules>\n" +
                            "                </data>\n" +
                            "                <data name=\"averagedBitRate\" key=\"fl\"/>\n" +
                            "                <data name=\"startupTime\" key=\"ap\"/>\n" +
                            "                <data name=\"outlierStartupTime\" key=\"ya\" />\n" +
                            "            </dataMetrics>\n" +
                            "        </playing>\n" +
                            "\n" +
                            "        <complete eventCode=\"C\">\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"endReasonCode\" key=\"xa\"/>\n" +
                            "                <data name=\"startupTime\" key=\"ap\"/>\n" +
                            "                <data name=\"outlierStartupTime\" key=\"ya\"/>\n" +
                            "                <data name=\"isVisitStart\" key=\"be\" sendOnce=\"1\"/>\n" +
                            "\n" +
                            "                <data name=\"totalPlayClockTime\" key=\"tx\"/>\n" +
                            "                <data name=\"totalPlayStreamTime\" key=\"ty\"/>\n" +
                            "                <data name=\"totalRebufferCount\" key=\"tz\"/>\n" +
                            "                <data name=\"totalRebufferTime\" key=\"ta\"/>\n" +
                            "                <data name=\"maxPersistentBitRate\" key=\"tb\"/>\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </complete>\n" +
                            "\n" +
                            "        <error eventCode=\"E\">\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"playerReferrer\" key=\"af\"/>\n" +
                            "                <data name=\"pageUrl\" key=\"ag\"/>\n" +
                            "                <data name=\"pageReferrer\" key=\"ah\"/>\n" +
                            "                <data name=\"userAgent\" key=\"ai\"/>\n" +
                            "                <data name=\"playerVersion\" key=\"aj\"/>\n" +
                            "                <data name=\"playerType\" key=\"ak\"/>\n" +
                            "                <data name=\"os\" key=\"al\"/>\n" +
                            "                <data name=\"browser\" key=\"at\"/>\n" +
                            "                <data name=\"pluginVersion\" key=\"ay\"/>\n" +
                            "                <data name=\"beaconVersion\" key=\"az\"/>\n" +
                            "                <data name=\"browserSize\" key=\"au\"/>\n" +
                            "                <data name=\"hostName\" key=\"aa\"/>\n" +
                            "                <data name=\"appName\" key=\"ab\"/>\n" +
                            "                <data name=\"videoSize\" key=\"av\"/>\n" +
                            "                <data name=\"streamUrl\" key=\"aw\"/>\n" +
                            "                <data name=\"deliveryType\" key=\"ax\"/>\n" +
                            "\n" +
                            "                <data name=\"port\" key=\"ad\"/>\n" +
                            "                <data name=\"protocol\" key=\"ae\"/>\n" +
                            "                <data name=\"connectTime\" key=\"an\"/>\n" +
                            "                <data name=\"bufferingTime\" key=\"ao\"/>\n" +
                            "                <data name=\"startupTime\" key=\"ap\"/>\n" +
                            "                <data name=\"outlierStartupTime\" key=\"ya\" />\n" +
                            "                <data name=\"streamLength\" key=\"aq\"/>\n" +
                            "                <data name=\"bucketLength\" key=\"ba\"/>\n" +
                            "                <data name=\"bytesTotal\" key=\"ar\"/>\n" +
                            "                <data name=\"encodedFPS\" key=\"as\"/>\n" +
                            "                <data name=\"isVisitStart\" key=\"be\" sendOnce=\"1\"/>\n" +
                            "\n" +
                            "\n" +
                            "                <data name=\"totalPlayClockTime\" key=\"tx\"/>\n" +
                            "                <data name=\"totalPlayStreamTime\" key=\"ty\"/>\n" +
                            "                <data name=\"totalRebufferCount\" key=\"tz\"/>\n" +
                            "                <data name=\"totalRebufferTime\" key=\"ta\"/>\n" +
                            "                <data name=\"maxPersistentBitRate\" key=\"tb\"/>\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </error>\n" +
                            "        <split>\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"partNumber\" key=\"za\"/>\n" +
                            "                <data name=\"totalParts\" key=\"zb\"/>\n" +
                            "            </dataMetrics>\n" +
                            "        </split>\n" +
                            "\n" +
                            "        <visit eventCode=\"V\">\n" +
                            "            <dataMetrics>\n" +
                            "                <data name=\"isVisitEnd\" key=\"vb\"/>\n" +
                            "\n" +
                            "                <data name=\"visitAttempts\" key=\"vc\"/>\n" +
                            "                <data name=\"visitPlays\" key=\"vd\"/>\n" +
                            "                <data name=\"visitViews\" key=\"ve\"/>\n" +
                            "                <data name=\"visitErrors\" key=\"vf\"/>\n" +
                            "\n" +
                            "                <data name=\"visitInterval\" key=\"vg\"/>\n" +
                            "\n" +
                            "                <data name=\"visitPlayClockTime\" key=\"vh\"/>\n" +
                            "                <data name=\"visitPlayStreamTime\" key=\"vi\"/>\n" +
                            "                <data name=\"visitRebufferCount\" key=\"vj\"/>\n" +
                            "                <data name=\"visitRebufferTime\" key=\"vk\"/>\n" +
                            "\n" +
                            "                <data name=\"visitMaxPersistentBitRate\" key=\"vl\"/>\n" +
                            "\n" +
                            "            </dataMetrics>\n" +
                            "        </visit>\n" +
                            "        <heartBeat eventCode=\"H\">\n" +
                            "            <dataMetrics>\n" +
                            "            </dataMetrics>\n" +
                            "        </heartBeat>\n" +
                            "    </statistics>\n" +
                            "</AkamaiPlayerAnalyticsConfig>";
                } else {
                    // Any other URI reaching the body provider gets this fixed placeholder body.
                    return ":)";
                }
            }
        };

        // Feeds proxy events into metrics keyed by the exchange's connection id, so the open,
        // response, byte counts and close for one exchange land on one entry.
        eventListener = new EventListener() {
            @Override
            public void onTransfer(Exchange exchange, MappedUri mappedUri, Side source, Side destination, long transferred) {
                // Only bytes moving from the origin (TARGET) into the proxy are counted; bytes
                // sent on to the client or sent toward the origin are ignored, so each downloaded
                // byte is counted once.
                if (source.equals(Side.TARGET) && destination.equals(Side.PROXY)) {
                    metrics.updateBytes(exchange.getConnectionId(), mappedUri, transferred);
                }
            }

            @Override
            public void onResponse(Exchange exchange, MappedUri mappedUri, StatusLine response) {
                // Logs the original URI rather than the local one, so log lines show the origin
                // address.
                log.debug(String.format("RESPONSE: %s [%s]", mappedUri.getOriginalUri().toString(), response.toString()));
                metrics.recordResponse(exchange.getConnectionId(), mappedUri, response);
            }

            @Override
            public void onRequest(Exchange exchange, MappedUri mappedUri) {
                // Opens the metrics entry with the client's request, before any response is
                // recorded for it.
                metrics.openConnection(exchange.getConnectionId(), mappedUri, exchange.getRequest());
            }

            @Override
            public void onComplete(Exchange exchange, MappedUri mappedUri) {
                int connectionId = exchange.getConnectionId();
                exchange.getRequest();
                // Closes the entry opened in onRequest for the same connection id.
                metrics.closeConnection(connectionId, mappedUri);
            }

        };

        // Decides the origin target for each request and rewrites Location headers and manifest
        // bodies on the way back. Per-response state (manifestPending, blocked, manifestBuffer)
        // lives in fields of this single object and only reset() clears it, so the callbacks
        // handle one response at a time: interleaved responses would share the same flags and
        // buffer.
        manifestHandler = new Backend() {
            // Set in onResponseStart when the body is a manifest; makes onResponseBody buffer and
            // rewrite chunks instead of passing them through.
            private boolean manifestPending;
            // Set when the headers mark the response as a manifest or an error status; on the
            // final chunk of a non-manifest response it makes onResponseBody submit the response
            // itself.
            private boolean blocked;
            // used to accumulate intermediate results
            private ByteArrayOutputStream manifestBuffer;

            {
                // Starts empty; the first manifest chunk creates the buffer.
                manifestBuffer = null;
            }

            // Returns all three fields to their initial values, discarding any partly buffered
            // manifest.
            @Override
            public void reset() {
                manifestPending = false;
                manifestBuffer = null;
                blocked = false;
            }

            // Resolves the request's local URL to a MappedUri, trying an exact existing mapping
            // first and otherwise building a child of the parent found by findMapping. It then
            // attaches the mapping to the exchange and picks an HttpHost target. Returns
            // Result(true, true) for unmapped URLs, Result(true, false) on success and
            // Result(false, true) when anything throws.
            @Override
            public Result onRequest(final Exchange exchange) {
                try {
                    HttpRequest request = exchange.getRequest();
                    // Same local-key construction as in connectHandler, so both query the mapper
                    // identically.
                    Url url = new Url("http://127.0.0.1" + request.getRequestLine().getUri())
                                      .replacePrefix(String.format("http://127.0.0.1:%d", proxy.getPort()));
                    MappedUri mappedUri;
                    // look for an existing mapping
                    if (uriMapper.containsMappedUri(url)) {
                        mappedUri = uriMapper.getByMappedUri(url);
                    } else {
                        // findMapping yields the parent mapping, which may be null, and a
                        // MappingError that is passed on to the parent's callback below.
                        Pair<MappedUri, MappingError> lookup = uriMapper.findMapping(url);
                        MappedUri parent = lookup.getFirst();
                        // check if it's a valid child-mappable resource
                        if (parent != null) {
                            // strip the leading numeric path segment
                            String urlPath = request.getRequestLine().getUri().replaceFirst("\\/\\d*", "");
                            Url parentOriginal = parent.getOriginalUri();
                            // Appends the stripped path to the parent's original prefix, e.g.
                            // "/12/seg-5.ts" becomes "/seg-5.ts"; when no digits follow the first
                            // slash only that slash is removed, so "/seg.ts" becomes "seg.ts".
                            Url rebuilt = new Url(parentOriginal.getPrefix() + urlPath);
                            // map the child
                            mappedUri = uriMapper.mapChild(parent, rebuilt);
                            // propagate mapping events
                            if (mappedUri.getParent() != null) {
                                // Only children that the mapper linked to a parent notify it; the
                                // callback receives the new mapping and the MappingError from
                                // findMapping.
                                mappedUri.getParent().getCallback().onMapped(mappedUri, lookup.getSecond());
                            }
                        } else {
                            log.debug(String.format("Requested URI is not mapped: %s", url.toString()));
                            // Unmapped requests get no target; this is the only Result(true, true)
                            // return.
                            return new Result(true, true);
                        }
                    }

                    log.debug(String.format("Requested URI mapping: %s", mappedUri.toString()));

                    // The mapping is stored on the exchange before the target is set;
                    // onResponseStart and onResponseBody read it back through getMapped().
                    exchange.setMapped(mappedUri);
                    String host;
                    int port;
                    String protocol;

                    // A connection not yet started gets the origin's host, port and scheme as its
                    // target; otherwise the connection is stopped and the target keeps only the
                    // scheme, with a null host and port 0.
                    if (!exchange.getConnection().isStarted()) {
                        host = mappedUri.getOriginalUri().getHost();
                        port = mappedUri.getOriginalUri().getPort();
                        protocol = mappedUri.getOriginalUri().getScheme();

                        exchange.setTarget(new HttpHost(host, port, protocol));
                    } else {
                        exchange.getConnection().stop();
                        exchange.getConnection().stop();
                        protocol = mappedUri.getOriginalUri().getScheme();
                        exchange.setTarget(new HttpHost((String) null, 0, protocol));
                    }
                    // Success: the exchange now carries both the mapping and the target.
                    return new Result(true, false);
                } catch (Exception e) {
                    // Any failure here, including in the mapper or in URL parsing, is logged and
                    // reported as Result(false, true).
                    log.error("Error creating outgoing proxy socket", e);
                    return new Result(false, true);
                }
            }

            // Only 301, 302 and 307 count as redirects; 303 and 308 fall through to the manifest
            // and error checks.
            private boolean isRedirect(Exchange exchange) {
                int status = exchange.getResponse().getStatusLine().getStatusCode();
                return (status == 301) || (status == 302) || (status == 307);
            }

            // Classifies the response by its headers in priority order: redirect, then manifest
            // Content-Type, then error status. Manifests and errors set blocked and return
            // HeaderResult(true, true), redirects return (true, false), and anything else returns
            // null.
            @Override
            public HeaderResult onResponseHeaders(Exchange exchange) {
                // The manifest check below applies only when exactly one Content-Type header is
                // present.
                Header[] contentType = exchange.getResponse().getHeaders("Content-Type");
                if (isRedirect(exchange)) {
                    if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_REDIRECTS)) {
                        log.debug("Handling redirect url rewrite.");
                    }
                    // A redirect without a Location header passes through unchanged.
                    if (exchange.getResponse().containsHeader("Location")) {
                        Header location = exchange.getResponse().getFirstHeader("Location");
                        // The Location value is passed to uriMapper.map and replaced by the
                        // resulting mapped URI, so the client follows the redirect back through
                        // this proxy instead of to the origin.
                        MappedUri mappedUri = uriMapper.map(new Url(location.getValue()));
                        org.apache.http.message.BasicHeader newLocation = new org.apache.http.message.BasicHeader("Location", mappedUri.getMappedUri().toString());
                        // Removing that exact header object and adding a new one replaces only the
                        // first Location header; any others stay.
                        exchange.getResponse().removeHeader(location);
                        exchange.getResponse().addHeader(newLocation);
                    }
                    // Redirects skip the manifest and error checks, even a 3xx response with a
                    // manifest Content-Type.
                    return new HeaderResult(true, false);
                } else if ((contentType.length == 1) && (AmpClient.AMPConfigurationResultEvent.isManifestType(contentType[0].getValue()))) {
                    // For manifests, onResponseStart also sets manifestPending, so onResponseBody
                    // takes the rewrite branch rather than the blocked pass-through branch.
                    blocked = true;
                    return new HeaderResult(true, true);
                } else if ((exchange.getResponse().getStatusLine().getStatusCode() > 400) && (exchange.getResponse().getStatusLine().getStatusCode() <= 600)) {
                    // The status test is 400 < status <= 600, so 401 through 600 block the
                    // response and 400 does not; e.g. 404 and 503 set blocked, while 200 and 400
                    // return null.
                    blocked = true;
                    return new HeaderResult(true, true);
                }
                // null is the result for every response not matched above.
                return null;
            }

            @Override
            public BodyResult onResponseStart(Exchange exchange) {
                Header[] contentType = exchange.getResponse().getHeaders("Content-Type");
                if (isRedirect(exchange)) {
                    return new BodyResult(true, false);
                }
                // Zero or several Content-Type headers skip both type checks and return null.
                if (contentType.length == 1) {
                    if (AmpClient.AMPConfigurationResultEvent.isManifestType(contentType[0].getValue())) {
                        manifestPending = true;
                        return new BodyResult(true, true);
                    }
                    if (contentType[0].getValue().startsWith("video/")) {
                        // Adds CHUNK to the mapped resource's kinds; the response itself is not
                        // changed.
                        exchange.getMapped().getProperties().getTypes().add(UriProperties.ResourceKind.CHUNK);
                    }
                }
                return null;
            }

            // Called once per body chunk. For a manifest it appends each chunk to manifestBuffer
            // and returns BodyResult(true, true) until eof; at eof it decodes, parses, re-encodes
            // and installs the new body and returns (true, false), or returns (false, false) on
            // any exception. Other responses return (true, false), and the held response is
            // submitted at eof when blocked is set.
            @Override
            public BodyResult onResponseBody(Exchange exchange, boolean eof) {
                if (manifestPending) {
                    try {
                        // Created by the first chunk and kept until reset(), so all chunks of one
                        // manifest append to the same buffer.
                        if (manifestBuffer == null) {
                            manifestBuffer = new ByteArrayOutputStream();
                        }
                        ByteBuffer buffer = exchange.getBody();
                        ((Buffer) buffer).flip();
                        // The exchange buffer arrives in write mode; flip sets position 0 and
                        // limit to the bytes written, so remaining() is the chunk size, e.g. 4096
                        // bytes written gives a 4096-byte array; the clear that follows resets
                        // position and limit so the next chunk is written from the start.
                        byte[] rawChunk = new byte[buffer.remaining()];
                        buffer.get(rawChunk, 0, rawChunk.length);
                        manifestBuffer.write(rawChunk, 0, rawChunk.length);
                        ((Buffer) buffer).clear();
                        // Nothing is rewritten or sent until the final chunk; earlier chunks
                        // return (true, true) from the else branch below.
                        if (eof) {
                            // gzip is decided only from the entity's Content-Encoding, compared
                            // case-insensitively; other encodings such as deflate are treated as
                            // plain bytes.
                            boolean gzip = ((exchange.getResponse().getEntity().getContentEncoding() != null) && (exchange.getResponse().getEntity().getContentEncoding().getValue().equalsIgnoreCase("gzip")));
                            byte[] manifestBytes;
                            String result;
                            if (gzip) {
                                if (Debug.debugEventTypes(Debug.DebugEvents.PROXY_GZIP)) {
                                    log.debug("Detected gzip encoded manifest");
                                }
                                // The whole buffered body is decompressed at once;
                                // ByteStreams.toByteArray reads the stream to its end.
                                GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(manifestBuffer.toByteArray()));
                                manifestBytes = com.google.common.io.ByteStreams.toByteArray(in);
                                in.close();
                            } else {
                                manifestBytes = manifestBuffer.toByteArray();
                            }
                            // With no value here the bytes are read as UTF-8. text/xml and
                            // application/vnd.ms-sstr+xml are read as UTF-16 when they start with a
                            // UTF-16 byte-order mark, else as UTF-8, and any other value as UTF-8.
                            if (exchange.getResponse().getEntity().getContentType() == null) {
                                result = new String(manifestBytes, "UTF-8");
                            } else if ((exchange.getResponse().getEntity().getContentType().getValue().equalsIgnoreCase("text/xml")) ||
                                    (exchange.getResponse().getEntity().getContentType().getValue().equalsIgnoreCase("application/vnd.ms-sstr+xml"))) {
                                // Java's UTF-16 decoder uses the byte-order mark to choose big- or
                                // little-endian and drops it, e.g. FF FE 3C 00 decodes to "<"; the
                                // length check keeps bodies of zero or one byte on the UTF-8 path.
                                result = new String(manifestBytes, (manifestBytes.length > 1 && ((manifestBytes[0] == (byte) 0xFE && manifestBytes[1] == (byte) 0xFF) || (manifestBytes[0] == (byte) 0xFF && manifestBytes[1] == (byte) 0xFE))) ? "UTF-16" : "UTF-8");
                            } else {
                                result = new String(manifestBytes, "UTF-8");
                            }
                            // Stays null when neither parser recognises the text; the decompressed
                            // original bytes are then passed on.
                            ManifestSource manifestSource = null;

                            // Smooth Streaming is tried before HLS; once one check passes, the
                            // other format is not tried.
                            if (SmoothStreamingManifest.isManifest(result)) {
                                MappedUri mapped = exchange.getMapped();
                                UriMapper mapper = uriMapper;
                                manifestSource = SmoothStreamingManifest.parse(mapped, result);
                            } else if (M3U8Playlist.isM3U8Header(result)) {
                                manifestSource = M3U8Playlist.parse(exchange.getMapped(), uriMapper, result);
                                // For HLS the playlist's media sequence is stored as the mapping's
                                // index.
                                exchange.getMapped().getProperties().setIndex(((M3U8Playlist) manifestSource).getMediaSequence());
                            }
                            if (manifestSource != null) {
                                // toBytes produces the rewritten manifest that replaces the origin
                                // body.
                                manifestBytes = manifestSource.toBytes();

                            } else {
                                // The body is still forwarded, unrewritten.
                                log.error("Encountered what appeared to be a manifest but is not.");
                            }
                            // Re-compressing keeps the body consistent with the gzip
                            // Content-Encoding that the client still receives.
                            if (gzip) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                GZIPOutputStream gz = new GZIPOutputStream(out);
                                gz.write(manifestBytes);
                                gz.close();
                                // Closing gz first writes the gzip trailer, so it has to happen
                                // before out.toByteArray() to yield a complete stream.
                                manifestBytes = out.toByteArray();
                                out.close();
                            }
                            log.debug("Injecting new headers");
                            // The Content-Length header is dropped and, when the entity is a
                            // BasicHttpEntity, its length is set to the new byte count, e.g. a
                            // 1200-byte playlist rewritten to 1350 bytes reports 1350; with gzip
                            // it is the compressed size.
                            exchange.getResponse().removeHeaders("Content-Length");
                            if (exchange.getResponse().getEntity() instanceof org.apache.http.entity.BasicHttpEntity) {
                                ((org.apache.http.entity.BasicHttpEntity) exchange.getResponse().getEntity()).setContentLength(manifestBytes.length);
                            }

                            // trigger outgoing write
                            org.apache.http.nio.protocol.HttpAsyncExchange continuation = exchange.getContinuation();
                            // Submits only if a continuation exists and has not completed, since
                            // submitting a response to a completed HttpAsyncExchange fails; the
                            // ResponseProducer wraps this exchange.
                            if (continuation != null && !continuation.isCompleted()) {
                                log.debug("[client<-TARGET] " + exchange.getConnectionId() + " response triggered");
                                continuation.submitResponse(new ResponseProducer(exchange));
                            }
                            log.debug("New body length:" + manifestBytes.length);
                            // The rewritten bytes replace the exchange body as a buffer with
                            // position 0 and limit equal to their length.
                            exchange.setBody(ByteBuffer.wrap(manifestBytes));
                            if (manifestSource != null) {
                                // Releases the parsed manifest once its bytes have been taken.
                                manifestSource.clear();
                            }
                            // Clears blocked only; manifestPending and manifestBuffer stay set
                            // until reset().
                            blocked = false;
                        } else {
                            return new BodyResult(true, true);
                        }
                        return new BodyResult(true, false);
                    } catch (Exception e) {
                        log.error("Error", e);
                        // Errors in decompression, decoding, parsing or re-encoding are logged and
                        // return BodyResult(false, false).
                        return new BodyResult(false, false);
                    }
                } else {
                    // For a response blocked by onResponseHeaders but not buffered as a manifest,
                    // such as an error status, the held response is submitted once the last chunk
                    // has arrived.
                    if (blocked && eof) {
                        org.apache.http.nio.protocol.HttpAsyncExchange continuation = exchange.getContinuation();
                        if (continuation != null && !continuation.isCompleted()) {
                            log.debug("[client<-TARGET] " + exchange.getConnectionId() + " response triggered");
                            continuation.submitResponse(new ResponseProducer(exchange));
                        }
                    }

                    // Pass-through chunks, including the final one, return BodyResult(true,
                    // false).
                    return new BodyResult(true, false);
                }
            }
        };

        // metrics and proxy are created after the handlers that use them, but registration happens
        // only after both exist.
        metrics = new ConnectionMetrics(metricsSink);
        // The proxy is created with the port but not started; start() has to be called separately.
        proxy = new AsyncHttpProxy(port);

        // Each handler goes to its own hook: backend for routing and body rewriting, filter for
        // metrics events, body provider for debug pages, and response filter for direct origin
        // fetches, alongside the caller's connection listener.
        proxy.setBackend(manifestHandler);
        proxy.setFilter(eventListener);
        proxy.setBodyProvider(debugHandler);
        proxy.setListener(connectionListener);
        proxy.setResponseFilter(connectHandler);
    }

    /**
     * Exposes the underlying proxy, e.g. to read the port it was given.
     */
    public AsyncHttpProxy getProxy() {
        return proxy;
    }

    /**
     * Returns the instance the handlers update, not a copy.
     */
    public ConnectionMetrics getMetrics() {
        return metrics;
    }

    /**
     * Turns an origin URL into the local URL clients should request; an existing mapping is
     * reused, otherwise the result of uriMapper.map is used.
     */
    public Url resolveTarget(Url original) {
        if (uriMapper.containsOriginalUri(original)) {
            return uriMapper.getByOriginalUri(original).getMappedUri();
        } else {
            MappedUri mappedUri = uriMapper.map(original);
            return mappedUri.getMappedUri();
        }
    }
    /**
     * Reverse lookup from a local URL to its origin URL; returns null both when there is no
     * mapping and when the lookup throws, so callers have to handle null.
     */
    public Url findTarget(Url original) {
        try {
            MappedUri result = uriMapper.getByMappedUri(original);
            if (result != null) {
                return result.getOriginalUri();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delegates to the proxy; AmpProxy keeps no running state of its own.
     */
    public boolean isStarted() {
        return proxy.isStarted();
    }

    /**
     * Starts the proxy; the constructor has already registered the handlers.
     */
    public void start() {
        proxy.start();
    }

    /**
     * Stops the proxy; mappings and metrics are not touched here.
     */
    public void stop() {
        proxy.stop();
    }

    /**
     * Empties the mapper only; metrics, handler state and the proxy are left as they are.
     */
    public void clearMappings() {
        uriMapper.clear();
    }
}
