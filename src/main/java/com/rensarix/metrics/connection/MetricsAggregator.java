/*
 * Turns events from a Guava AsyncEventBus (player actions, finished HTTP requests, network and
 * location updates, user quality ratings and host status codes) into MetricPackets and hands them
 * to an AmpSender. Every packet starts with the current stream UUID and a timestamp, and all of
 * them go through sendPacket. A session starts on the first reported request that completes after
 * resetSession has prepared one. At that point two daemon threads start: one sends keep-alive
 * packets, the other posts ManualMetricCollectionEvent every 10 s. Packets built while no session
 * is active wait in pendingPackets. End-of-playback player or envelope events send
 * STREAMING_SESSION_END, and then endSession disables the sender and stops both threads.
 */
package com.rensarix.metrics.connection;

import com.rensarix.communication.amp.client.AmpClient;
import com.rensarix.listeners.AMPConnectionListener;
import com.rensarix.listeners.HttpErrorListener;
import com.rensarix.listeners.VeriStreamListener;
import com.rensarix.metrics.events.Envelope;
import com.rensarix.metrics.events.ManualMetricCollectionEvent;
import com.rensarix.metrics.events.PlayerEvent;
import com.rensarix.metrics.events.Status;
import com.rensarix.metrics.events.UserReportedQualityEvent;
import com.rensarix.metrics.location.events.LocationReading;
import com.rensarix.metrics.net.ResolvedAddress;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.veristream.UriEvent;

/**
 * The constructor registers the instance on the event bus, so handlers can run before any listener
 * or media player is set. Each of those references is therefore null-checked before use.
 */
public class MetricsAggregator {
    private static final com.rensarix.logging.LoggerFactory.Logger log = com.rensarix.logging.LoggerFactory.getLogger(MetricsAggregator.class.getName());
    /**
     * Optional. If set, it is told the VeriStream level of every completed chunk request: 0 for
     * error responses, otherwise the report level.
     */
    private com.rensarix.listeners.VeriStreamListener veriStreamListener;
    /**
     * Optional. If set, it is called with the original URI and status code of each completed
     * request whose stats mark an error response.
     */
    private com.rensarix.listeners.HttpErrorListener httpErrorListener;
    /**
     * Optional. If set, it is told whether the sender's configuration result succeeded or failed.
     */
    private com.rensarix.listeners.AMPConnectionListener ampConnectionListener;
    /**
     * Put as bytes at the head of every packet. resetSession replaces it, so packets from
     * different sessions carry different UUIDs.
     */
    private java.util.UUID streamId = java.util.UUID.randomUUID();
    /**
     * Null until an available LocationReading arrives while not paused. While it is null, request
     * packets carry no GEO_LOCATION entry.
     */
    private com.rensarix.metrics.location.GeoPoint location = null;
    /**
     * True until a completed request has been reported. Standalone location packets are sent only
     * once it is false. Both endSession and resetSession set it back to true.
     */
    private boolean firstRequestPending = true;
    /**
     * Both worker loops run only while this is true. While it is false, sendPacket parks packets
     * in pendingPackets instead of enqueueing them.
     */
    private boolean sessionActive = false;
    /**
     * Holds UNKNOWN until a valid ResolvedAddress arrives. Its code is written into every
     * completed-request packet.
     */
    private com.rensarix.metrics.network.NetworkType connectionType = com.rensarix.metrics.network.NetworkType.UNKNOWN;
    /**
     * Null until a valid ResolvedAddress arrives. Only after that do request packets get an
     * IPV4_ADDRESS entry.
     */
    private java.net.InetAddress ipAddress;
    /**
     * Null when no worker runs. stopKeepAlive interrupts the thread, waits for it with join and
     * only then clears this field.
     */
    private Thread keepAliveThread = null;
    /**
     * Holds the keep-alive pinger once the collection thread has taken over keepAliveThread. It is
     * stopped together with that thread.
     */
    private Thread spareThread = null;
    /**
     * Only resetSession sets this; endSession clears it. A completed request can start a session
     * only while it is true, so resetSession has to run before each session.
     */
    private boolean sessionPrepared = false;
    /**
     * Stays true from resetSession until the first reported request has been sent. While it is
     * true, sendPacket enqueues each packet three times and the keep-alive loop sends nothing.
     * endSession does not touch it.
     */
    private boolean requestPending = true;
    /**
     * Built in the constructor and then updated in place with network type, location,
     * configuration and stream UUID. toString returns its text.
     */
    private com.rensarix.metrics.connection.SessionInfo sessionInfo = null;
    /**
     * Null until setMediaPlayer is called. It is read for the playback bitrate and the buffer
     * size, and -1 stands for "no player" in both places.
     */
    private com.rensarix.metrics.mediaplayer.MediaPlayerAdapter mediaPlayer = null;
    /**
     * The last packet sent while requestPending was true. sendPacket enqueues it again ahead of
     * later packets until sentCount reaches 3.
     */
    private com.rensarix.communication.amp.AmpPacket lastPacket = null;
    /**
     * Counts sendPacket calls made while a session is active (once per call, even when the packet
     * is enqueued three times). Only resetSession sets it back to 0.
     */
    private int sentCount = 0;
    /**
     * Starts at -1. A buffer size entry is added only when the player's value differs from this
     * one. resetSession leaves it unchanged.
     */
    private long lastBufferSize = -1;
    /**
     * Null until a successful configuration result arrives. Its parsed version decides whether
     * chunk packets carry VERISTREAM or VERISTREAM_EXT.
     */
    private com.rensarix.communication.amp.configuration.AMPConfiguration ampConfiguration = null;
    /**
     * Set by host status code 1 and cleared by code 2 or by resetSession. While it is set,
     * keep-alive sends, manual bitrate collection and location updates are suppressed. It does not
     * stop other packets.
     */
    private boolean paused = false;
    /**
     * A concurrent queue, because handlers on bus threads and the keep-alive thread both add to
     * it. endSession and resetSession empty it, which drops packets that were never flushed.
     */
    private java.util.Queue<com.rensarix.communication.amp.AmpPacket> pendingPackets = new java.util.concurrent.ConcurrentLinkedQueue<com.rensarix.communication.amp.AmpPacket>();
    /**
     * Runs on the keep-alive daemon thread. It checks once per second whether the sender has been
     * quiet for 10 s.
     */
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (sessionActive) {
                    // All four conditions must hold: not paused, the first request already sent,
                    // the sender has sent at least once (getLastSendTime() > 0), and 10000 ms have
                    // passed since then. Example: last send at t=0 and a check at 9,500 ms means
                    // another 1 s sleep; the check at 10,500 ms sends.
                    if (!paused && !requestPending && ampClient.getLastSendTime() > 0 && System.currentTimeMillis() - ampClient.getLastSendTime() >= 10000) {
                        // A keep-alive packet carries only the stream UUID, the current time and
                        // the KEEP_ALIVE event code.
                        com.rensarix.communication.amp.events.MetricPacket packet =
                                new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.KEEP_ALIVE.getCode())).build();
                        // Goes through sendPacket like any other packet. It therefore counts
                        // toward sentCount and may be preceded by a repeat of lastPacket.
                        sendPacket(packet);
                        log.info("Sent keep alive packet.");
                        // After a send it waits the full interval, because the send itself renews
                        // the sender's last send time.
                        Thread.sleep(10000);
                    } else {
                        // Short poll while the conditions fail, so pausing, resuming or a new send
                        // is noticed within about a second.
                        Thread.sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                // stopKeepAlive interrupts a sleeping thread, and this return is how the loop ends
                // quietly on that interrupt.
                return;
            } catch (Exception ex) {
                // Any other failure logs the error and ends the thread. No new pinger runs until
                // the next session start.
                log.error("Keep alive exception", ex);
            }
        }
    };

    /**
     * Also used by the manual collection thread, which posts events back to this object's own
     * handler.
     */
    private final com.google.common.eventbus.AsyncEventBus eventBus;
    /**
     * Receives every packet via enqueue. endSession switches it off with setEnabled(false) and
     * resetSession switches it back on.
     */
    private final com.rensarix.communication.amp.AmpSender ampClient;
    /**
     * resetSession clears it. The stale-manifest check on HLS manifest requests reads the per-host
     * request history from it.
     */
    private final ConnectionMetrics segmentTracker;
    /**
     * Only assigned in the constructor. It is handed to SessionInfo and kept apart from streamId,
     * which changes on every reset.
     */
    private java.util.UUID sessionId;
    /**
     * Its findUrl maps URIs reported by the player. A null result makes the packet carry the raw
     * string instead.
     */
    private final MetricsSession uriResolver;

    /**
     * The single exit for packets. It holds them back before a session, repeats early packets, and
     * flushes anything queued earlier.
     */
    private void sendPacket(com.rensarix.communication.amp.AmpPacket packet) {
        // Locks the instance because bus handler threads and the keep-alive thread call this at
        // the same time. sentCount, lastPacket and the flush must change together.
        synchronized (this) {
            // Before a session starts (or after it ends) the packet is only queued. For example, a
            // PLAYER_OPEN_URI packet from before the first completed request waits here.
            if (!sessionActive) {
                pendingPackets.add(packet);
                return;
            }
            // Once the first request has been sent, the remembered packet is sent again in front
            // of each of the next packets. Trace from a reset: the first request packet is
            // enqueued 3 times (sentCount 1), then once more with each of the next two sends
            // (sentCount 2 and 3), 5 times in all.
            if (!requestPending) {
                if (sentCount < 3) {
                    if (lastPacket != null) {
                        ampClient.enqueue(lastPacket);
                    }
                }
            }
            // The current packet goes out before any queued older ones, so the order the sender
            // receives differs from the order the packets were built in.
            ampClient.enqueue(packet);
            ++sentCount;
            // While the first request is still pending, the packet is enqueued twice more and
            // remembered in lastPacket for the repeats described above.
            if (requestPending) {
                ampClient.enqueue(packet);
                ampClient.enqueue(packet);
                lastPacket = packet;
            }
            // Drains packets parked while no session was active. poll on the concurrent queue
            // never returns an item twice.
            if (!pendingPackets.isEmpty() && sessionActive) {
                while (!pendingPackets.isEmpty()) {
                    ampClient.enqueue(pendingPackets.poll());
                }
            }
        }
    }

    /**
     * Metrics aggregator
     *
     * @param eventBus        The event bus
     * @param ampClient       The amp client
     * @param segmentTracker  The segment tracker
     * @param sessionId       The session Id
     * @param uriResolver     The uri resolver
     */
    public MetricsAggregator(com.google.common.eventbus.AsyncEventBus eventBus,
                             com.rensarix.communication.amp.AmpSender ampClient, ConnectionMetrics segmentTracker, java.util.UUID sessionId, MetricsSession uriResolver) {
        // Field initialisers, including both worker Runnables, have already run at this point.
        // Registering makes every @Subscribe method below receive matching events from now on.
        this.eventBus = eventBus;
        this.eventBus.register(this);
        this.ampClient = ampClient;
        this.segmentTracker = segmentTracker;
        this.sessionId = sessionId;
        // location is still null here. Later readings reach SessionInfo through setGeoLocation,
        // and the network type through setNetworkType.
        sessionInfo = new SessionInfo(this.sessionId, location, this.segmentTracker);
        this.uriResolver = uriResolver;
    }

    /**
     * Sets the VeriStream listener
     * @param listener The VeriStream listener
     */
    public final void setVeriStreamListener(VeriStreamListener listener) {
        // Called once for each completed chunk request, with the level or 0.
        veriStreamListener = listener;
    }

    /**
     * Sets the HTTP error listener
     * @param listener The HTTP error listener
     */
    public final void setHttpErrorListener(HttpErrorListener listener) {
        // Called from the completed-request handler for error responses only.
        httpErrorListener = listener;
    }

    /**
     * Sets the AMP connection listener
     * @param listener The AMP connection listener
     */
    public final void setAMPConnectionListener(AMPConnectionListener listener) {
        // Called from the configuration result handler on success and on failure.
        ampConnectionListener = listener;
    }

    /**
     * Stops both worker threads. interrupt wakes a sleeping loop, which then returns. join blocks
     * the caller, often a bus handler thread, until that thread has exited.
     */
    private void stopKeepAlive() {
        if (keepAliveThread != null) {
            try {
                // If the thread is inside a send rather than sleep, the interrupt flag stays set
                // and its next Thread.sleep throws at once. The thread still ends within one
                // iteration.
                keepAliveThread.interrupt();
                keepAliveThread.join();
                // The field is cleared only after join returns. If interrupt or join throws, the
                // old thread stays referenced and the error is only logged.
                keepAliveThread = null;

                if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                    log.debug("Keep alive pinger stopped.");
            } catch (Exception ex) {
                log.error("Could not stop keep alive pinger", ex);
            }
        }
        // The pinger moved into spareThread when the session started, so it needs the same
        // interrupt-and-join treatment.
        if (spareThread != null) {
            try {
                spareThread.interrupt();
                spareThread.join();
                spareThread = null;
            } catch (Exception ex) {
                log.error("Could not stop keep alive pinger", ex);
            }
        }
    }

    /**
     * Closes the active session. Callers send STREAMING_SESSION_END before calling this, because
     * afterwards the sender is disabled and nothing can be queued for a flush. It keeps streamId,
     * requestPending and sentCount. A later session still needs resetSession, since
     * sessionPrepared becomes false here.
     */
    private void endSession() {
        if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
            log.debug("Session stopped.");
        // Both worker loops test this flag, and from now on sendPacket parks packets instead of
        // enqueueing them.
        sessionActive = false;
        // Standalone location packets stop until a new first request has been reported.
        firstRequestPending = true;
        sessionPrepared = false;
        // Parked packets are thrown away, so anything built between the session end and the next
        // start is never sent.
        pendingPackets.clear();
        ampClient.setEnabled(false);
        stopKeepAlive();
    }

    /**
     * Runs on the collection daemon thread. Every 10 s it reads the player bitrate and posts it
     * onto the bus. onManualMetricCollectionEvent then turns it into a packet on a bus thread.
     */
    private Runnable manualCollectionTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (sessionActive) {
                    // With no player attached, or while paused, nothing is posted, but the 10 s
                    // sleep still happens.
                    if (mediaPlayer != null && !paused) {
                        ManualMetricCollectionEvent event = new ManualMetricCollectionEvent();
                        long bitrate = mediaPlayer != null ? mediaPlayer.getCurrentPlaybackBitrate() : -1;
                        // -1 means no bitrate reading. The event is posted without one, and the
                        // handler sends only when getBitrate() is non-null.
                        if (bitrate != -1)
                            event.setBitrate(bitrate);
                        // AsyncEventBus runs the handler on its executor, so this thread returns
                        // at once to the sleep below.
                        eventBus.post(event);
                    }
                    if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                        log.info("Collected metrics.");
                    Thread.sleep(10000);
                }
            } catch (InterruptedException e) {
                // The interrupt from stopKeepAlive ends the loop here.
                return;
            } catch (Exception ex) {
                // Any other exception ends the collection thread until the next session start.
                log.error("Manual metric colllection exception", ex);
            }
        }
    };

    /**
     * Handles a manual metric collection event
     *
     * @param event The event
     */
    @com.google.common.eventbus.Subscribe
    public void onManualMetricCollectionEvent(ManualMetricCollectionEvent event) {
        // Builds a header from the stream UUID and the event's own timestamp, then adds
        // BITRATE_PLAYBACK when a bitrate is present. A packet with only the header is dropped, so
        // events without a bitrate send nothing.
        try {
            com.rensarix.communication.amp.events.MetricPacket packet =
                    new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, event.getTimestamp())).build();
            boolean haveEntries = false;
            if (event.getBitrate() != null) {
                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.BITRATE_PLAYBACK, event.getBitrate()));
                haveEntries = true;
            }
            if (haveEntries)
                sendPacket(packet);
        } catch (Exception ex) {
            // Failures are logged here and do not reach the event bus.
            log.error("Failed to handle ManualMetricCollectionEvent", ex);
        }
    }

    /**
     * Handles a host application event
     *
     * @param event The event
     */
    @com.google.common.eventbus.Subscribe
    public void onHostApplicationEvent(Status event) {
        // Status code 1 during an active session sends STREAMING_SESSION_PAUSED and then sets
        // paused. Code 2 during an active session clears it. Other codes, and any code outside a
        // session, are ignored. A repeated code 1 sends another pause packet.
        try {
            if (event.getCode() == 1 && sessionActive) {
                sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.STREAMING_SESSION_PAUSED.getCode())).build());
                // Setting paused after the send does not matter for that packet, because
                // sendPacket does not look at paused.
                paused = true;
            } else if (event.getCode() == 2 && sessionActive) {
                // Resuming sends no packet. The keep-alive, collection and location paths simply
                // pick up again on their next check.
                paused = false;
            }
        } catch (Exception ex) {
            log.error("Failed to handle HostApplicationEvent", ex);
        }
    }

    /**
     * Compares only elements 0 to 2, whatever the array length. Examples: (404, 404, 404) gives
     * true and (200, 304, 200) gives false. Fewer than three arguments throws
     * ArrayIndexOutOfBoundsException. Extra arguments are ignored.
     */
    private static boolean allEqual(int ... arr) {
        int prev = arr[0];
        for (int i = 1; i < 3; i++) {
            if (arr[i] != prev) return false;
        }
        return true;
    }

    /**
     * Handles a URI collection event
     *
     * @param event The connection event
     */
    @com.google.common.eventbus.Subscribe
    public void onURIMetricCollectorEvent(ConnectionMetrics.ConnectionEvent event) {
        // Type 1 is ignored. Type 3, a completed request, builds the full request packet, may
        // start the session, and sends the packet. Any other type matches no case and does
        // nothing.
        try {
            switch (event.getType()) {
                case 1: // ignored
                    return;
                case 3: // request completed
                    // Excluded resources return before any state changes, so they never start a
                    // session or clear requestPending.
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.EXCLUDE_FROM_METRICS)) {
                        // excluded resources are not reported
                        return;
                    }

                    // The timestamp is the request's start time from its stats, not the time of
                    // the report.
                    com.rensarix.communication.amp.events.MetricPacket packet = new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, event.getStats().getStartTime())).build();

                    // The labelled break leaves only this if-block. If the session is not
                    // prepared, the packet keeps its STREAMING_SESSION_START entry, the session
                    // stays inactive, and sendPacket parks the packet in pendingPackets.
                    sessionStart:
                    if (!sessionActive) {
                        // On a session start the packet carries two EVENT_TYPE entries: this one
                        // and the manifest or chunk entry added below.
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.STREAMING_SESSION_START.getCode()));
                        if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR)) {
                            log.debug("Session started.");
                        }
                        if (!sessionPrepared) {
                            log.debug("Attempt to start a new session when not in a prepared state.");
                            break sessionStart;
                        }
                        // Set before the threads start so their while (sessionActive) loops do not
                        // exit on their first test.
                        sessionActive = true;
                        // Any worker left from an earlier session is stopped and joined before new
                        // ones take the fields.
                        stopKeepAlive();
                        // Daemon threads do not keep the JVM alive once the host application's own
                        // threads have ended.
                        keepAliveThread = new Thread(keepAliveTask);
                        keepAliveThread.setName("Keep Alive Pinger");
                        keepAliveThread.setDaemon(true);
                        keepAliveThread.start();

                        if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                            log.debug("Keep alive pinger started.");
                        spareThread = keepAliveThread;
                        // The pinger is kept in spareThread and the field now holds the collection
                        // thread; endSession and resetSession stop both.
                        keepAliveThread = new Thread(manualCollectionTask);
                        keepAliveThread.setName("Manual Metric Collection");
                        keepAliveThread.setDaemon(true);
                        keepAliveThread.start();

                        if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                            log.debug("Manual metric collection started.");
                    }
                    // add event type
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.MANIFEST)) {
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.MANIFEST_FETCHED.getCode()));
                    } else if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.CHUNK)) {
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.CHUNK_FETCHED.getCode()));
                    } else {
                        log.info("Encountered neither a chunk or manifest.");
                    }

                    // add http status
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.HTTP_RESULT, event.getStats().getResponse().getStatusCode()));
                    // The listener call sits outside the packet and happens whether or not the
                    // packet is sent later. The HTTP_RESULT entry holds the raw status code.
                    if (event.getStats().isErrorResponse() && httpErrorListener != null) {
                        httpErrorListener.onNewHtpError(event.getConnection().getSummary().getOriginalUri().toString(), event.getStats().getResponse().getStatusCode());
                    }

                    // add url
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_URL, event.getConnectionKey().getOriginalUri().toString()));

                    // add ip
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.SERVER_IP, com.google.common.net.InetAddresses.coerceToInteger(com.google.common.net.InetAddresses.forString(event.getConnectionKey().getLabel()))));

                    // user agent
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.MANIFEST)) {
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.USER_AGENT, event.getStats().getUserAgent()));
                    }

                    // duration
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.DURATION, event.getStats().getElapsedMs()));

                    // bytes
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.BYTE_COUNT, event.getStats().getBytesTransferred()));

                    // Only chunk requests get VeriStream, download bitrate and indicated bitrate
                    // entries.
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.CHUNK)) {
                        if (veriStreamListener != null)
                            veriStreamListener.onNewVeriStreamValue(event.getStats().isErrorResponse() ? 0 : (int) (byte) event.getReport().getLevel());
                        // veristream
                        int[] version = new int[3];
                        // Without a configuration the version stays {0, 0, 0}, which selects the
                        // older VERISTREAM entry.
                        if (ampConfiguration != null)
                            version = ampConfiguration.parsedVersionNumber();
                        // Versions from 1.0.14 on pass: 1.0.14, 2.0.5 and 2.5.20 pass; 1.0.13 and
                        // 0.9.20 fail. A version array whose length is not 3 always fails.
                        boolean supportsNewVeriStream = version.length == 3 && (version[0] > 1 || (version[0] == 1 && (version[1] > 0 || version[2] >= 14)));
                        // Error responses report zeros: level 0 with both float values 0 in the
                        // extended form, or level 0 in the older form.
                        if (event.getStats().isErrorResponse()) {
                            if (supportsNewVeriStream) // new veristream info
                                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.VERISTREAM_EXT, 0, 0f, 0f));
                            else
                                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.VERISTREAM, (byte) 0));
                        } else {
                            // Successful responses take the level and the two frame values from
                            // the request's VeriStream report.
                            com.rensarix.veristream.VeriStreamStatus stats = event.getReport();
                            if (supportsNewVeriStream) // new veristream info
                                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.VERISTREAM_EXT, (byte) stats.getLevel(), stats.getFrbSys(), stats.getFrbFt()));
                            else
                                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.VERISTREAM, (byte) event.getReport().getLevel()));
                        }

                        // download rate
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.BITRATE_DL, event.getStats().getBitsPerSecond()));

                        // indicated bit rate
                        long size = event.getConnectionKey().getProperties().getSize();
                        // A size of 0 means the connection key has none. It is derived only when
                        // the weight and the transferred byte count are both positive; otherwise 0
                        // is sent as it is.
                        if (size == 0 // not set: derive it from the transfer
                                && event.getConnectionKey().getProperties().getWeight() > 0
                                && event.getStats().getBytesTransferred() > 0)
                        {
                            // Example: 2,000,000 bytes transferred with weight 4 gives 500,000. A
                            // byte rate of 300,000 is positive and lower, so it replaces that:
                            // 300,000.
                            size = (long)(event.getStats().getBytesTransferred() / event.getConnectionKey().getProperties().getWeight());
                            if (event.getStats().getBytesPerSecond() > 0 && event.getStats().getBytesPerSecond() < size)
                                size = (long)event.getStats().getBytesPerSecond();
                            // The shift by 3 multiplies by 8, turning bytes into bits: 300,000
                            // becomes 2,400,000. A size that came from the key is sent without
                            // this shift.
                            size <<= 3;
                        }
                        // Always added for chunk requests, including the value 0 when nothing
                        // could be derived.
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.BITRATE_IND, size));
                    }

                    // connection type
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.CONNECTION_TYPE, connectionType.getCode()));

                    // ip address
                    if (ipAddress != null)
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.IPV4_ADDRESS, com.google.common.net.InetAddresses.coerceToInteger(ipAddress)));

                    // stream type
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_TYPE, event.getConnectionKey().getProperties().getMediaType().getTypeId()));

                    // The latest stored reading goes into every request packet once one exists.
                    // Readings taken while paused are never stored.
                    if (location != null)
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.GEO_LOCATION, location.getLatitude(), location.getLongitude()));

                    // -1 stands for no attached player and is never reported.
                    long bufferSize = mediaPlayer != null ? mediaPlayer.getCurrentPlayerBufferSize() : -1;
                    // Only changes are sent. Example: sizes 4000, 4000, 6000 on three requests
                    // produce entries on the first and third only.
                    if (bufferSize != -1 && bufferSize != lastBufferSize) {
                        packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_BUFFER_SIZE_CHANGED.getValue(), bufferSize));
                        lastBufferSize = bufferSize;
                    }

                    /* Bitmask */
                    java.util.BitSet bitmask = new java.util.BitSet(16);
                    // Bit 0 marks audio and bit 1 marks video. A resource typed as both sets both
                    // bits, and one typed as neither sends an empty bitmask.
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.AUDIO))
                        bitmask.set(0);
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.VIDEO))
                        bitmask.set(1);
                    packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.BITMASK, bitmask));

                    /* stale manifest detection via the last 3 entries */
                    if (event.getConnectionKey().getProperties().getTypes().contains(com.rensarix.proxy.amp.UriProperties.ResourceKind.MANIFEST) && event.getConnectionKey().getProperties().getMediaType().equals(com.rensarix.media.StreamingType.HLS)) {
                        // Only HLS manifest requests are checked. The same host returning one
                        // status code on its last three recorded requests is reported as a stale
                        // manifest.
                        com.rensarix.utils.url.Url url = event.getConnectionKey().getOriginalUri();
                        // The per-host history comes from segmentTracker, which resetSession
                        // clears, so only requests of the current session count.
                        com.google.common.collect.ListMultimap<MappedUri, com.rensarix.metrics.transfer.UriRequestDetails> index = segmentTracker.filterByHost(url);
                        // With fewer than three recorded requests the check is skipped.
                        if (index.size() >= 3) {
                            int size = index.size();
                            // Skips ahead so that exactly the last three entries, in the
                            // multimap's iteration order, remain. Example: 7 entries skip 4 and
                            // keep entries 5 to 7.
                            Iterable<java.util.Map.Entry<MappedUri, com.rensarix.metrics.transfer.UriRequestDetails>> entriesToCheck = (size > 3) ? com.google.common.collect.Iterables.skip(index.entries(), size - 3) : index.entries();
                            java.util.List<Integer> numbers = new java.util.ArrayList<Integer>();
                            for (java.util.Map.Entry<MappedUri, com.rensarix.metrics.transfer.UriRequestDetails> entry : entriesToCheck)
                                numbers.add(entry.getValue().getStatusCode());
                            // Example: codes 200, 200, 200 add STALE_MANIFEST_DETECTED with value
                            // 0; codes 200, 304, 200 add nothing.
                            if (allEqual(numbers.get(0), numbers.get(1), numbers.get(2)))
                                packet.addEntry(com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32,
                                         com.rensarix.communication.amp.events.PlayerEvent.STALE_MANIFEST_DETECTED.getValue(), 0));
                        }
                    }

                    // send it to AMP
                    sendPacket(packet);
                    // These flags are cleared only after the send. The very first request packet
                    // therefore still goes out under the requestPending rules: enqueued three
                    // times and remembered.
                    firstRequestPending = false;
                    // From now on the keep-alive loop may send, and later packets carry the
                    // repeats of lastPacket.
                    requestPending = false;

                    if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                        log.debug("Request complete event: " + event.getStats().toString());
                    // Ends case 3; other event types fall out of the switch untouched.
                    break;
            }
        } catch (Exception ex) {
            // An exception anywhere above drops this packet. If it came after the session start,
            // the session stays active with both threads running.
            log.error("Failed to handle URIMetricCollectionEvent", ex);
        }
    }

    /**
     * Handles user quality events
     *
     * @param event The user reported quality event
     */
    @com.google.common.eventbus.Subscribe
    public void onUserReportedQualityEvent(UserReportedQualityEvent event) {
        // Sent whatever the session state; outside a session the packet is parked. An alarm with a
        // null value becomes QUALITY_ALARM_RECOVERY, a non-null alarm is sent as QUALITY_ALARM,
        // and a non-alarm event sends its rating narrowed through int to byte, e.g. 4 becomes 4.
        try {
            if (event.isAlarm()) {
                if (event.getAlarm() == null) { // recovery
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.QUALITY_ALARM_RECOVERY.getCode())).build());
                } else {
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.QUALITY_ALARM, event.getAlarm())).build());
                }
                if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                    log.debug("User quality alarm.");
            } else {
                sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                        com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.QUALITY_RATING, (byte) (int) event.getRating())).build());
                if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                    log.debug("User quality rating: " + event.getRating());
            }
        } catch (Exception ex) {
            log.error("Failed to handle UserReportedQualityEvent", ex);
        }
    }

    /**
     * Handles player events
     *
     * @param event The player event
     */
    @com.google.common.eventbus.Subscribe
    public void onMediaPlayerEvent(PlayerEvent event) {
        // Maps each player event type to one packet. The three end types also close the session.
        // Types not listed are ignored. Most cases read values from getProperties(), and a missing
        // map or value throws, which the catch below logs.
        try {
            switch (event.getType()) {
                case PLAYER_PLAYBACK_COMPLETE:
                case PLAYER_PLAYBACK_ERROR:
                case PLAYER_STOP:
                    // The stop details packet needs "pos" and a StopReason under "reason". A
                    // missing reason throws, which skips the session end packet and endSession as
                    // well.
                    if (event.getProperties() != null) {
                        sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_X2, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_STOP.getValue(), event.getProperties().get("pos"), ((com.rensarix.metrics.mediaplayer.StopReason) event.getProperties().get("reason")).getCode())
                        ).build());
                    }
                    // Sent before endSession because that call disables the sender and empties
                    // pendingPackets. Sent afterwards, the packet would be lost.
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.STREAMING_SESSION_END.getCode())).build());
                    if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                        log.debug("Media player event: " + event.getType().toString());
                    // Stops both worker threads and joins them on this bus thread before the
                    // handler returns.
                    endSession();
                    break;
                // Reports the "count" property under PLAYER_FRAME_DROPS.
                case PLAYER_FRAMES_DROPPED:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_FRAME_DROPS.getValue(), event.getProperties().get("count"))
                    ).build());
                    break;
                // Reports the "count" property under PLAYER_FREEZE_FRAMES.
                case PLAYER_FREEZE_FRAMES:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_FREEZE_FRAMES.getValue(), event.getProperties().get("count"))
                    ).build());
                    break;
                // Two values: the playback position "pos" and the buffering "status".
                case PLAYER_BUFFER_STATUS_UPDATE:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_X2, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_BUFFERING_STATUS.getValue(), event.getProperties().get("pos"), event.getProperties().get("status"))
                    ).build());
                    break;
                // The player's URI is passed through uriResolver. A null result means the raw
                // string is sent.
                case PLAYER_OPEN_URI:
                    final String uri = (String) event.getProperties().get("uri");
                    final com.rensarix.utils.url.Url resolvedUri = uriResolver.findUrl(new com.rensarix.utils.url.Url(uri));
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_STRING, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_OPEN_URI.getValue(), resolvedUri != null ? resolvedUri.toString() : uri)
                    ).build());
                    break;
                // Carries the PLAYER_START code with a fixed second value of 0 and reads no
                // properties.
                case PLAYER_START:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_START.getValue(), 0)
                    ).build());
                    break;
                // The "cat" property must be a MediaCategoryType; its id goes in next to "pos".
                case PLAYER_PLAYING:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_X2, com.rensarix.communication.amp.events.PlayerEvent.PlAYER_PLAYING.getValue(), event.getProperties().get("pos"), ((com.rensarix.media.MediaCategoryType) event.getProperties().get("cat")).getId())
                    ).build());
                    break;
                // Sends the current position and the seek target, in that order.
                case PLAYER_SEEK:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_X2, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_SEEK.getValue(), event.getProperties().get("pos"), event.getProperties().get("targetpos"))
                    ).build());
                    break;
                // Only reports the position. It does not set paused, which only host status code 1
                // does.
                case PLAYER_PAUSE:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_PAUSE.getValue(), event.getProperties().get("pos"))
                    ).build());
                    break;
                // A missing "message" is sent as an empty string, so the string field is never
                // null.
                case PLAYER_FAIL:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_STRING, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_FAIL.getValue(), event.getProperties().get("pos"), event.getProperties().get("message") != null ? event.getProperties().get("message") : "")
                    ).build());
                    break;
                // Reports the position under PLAYER_SUSPEND.
                case PLAYER_SUSPEND:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_SUSPEND.getValue(), event.getProperties().get("pos"))
                    ).build());
                    break;
                // Reports the position under PLAYER_RESUME.
                case PLAYER_RESUME:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_RESUME.getValue(), event.getProperties().get("pos"))
                    ).build());
                    break;
                // The codec error carries a fixed value of 0 and reads no properties.
                case PLAYER_CODEC_ERROR:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_CODEC_ERROR.getValue(), 0)
                    ).build());
                    break;
                // Sends width and height as the two values of the resolution change.
                case PLAYER_VIDEO_RES_CHANGE:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT32_X2, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_RES_CHANGE.getValue(), event.getProperties().get("width"), event.getProperties().get("height"))
                    ).build());
                    break;
                // A null or empty "lang" sends nothing.
                case PLAYER_AUDIO_LANG_CHANGE:
                    if (event.getProperties().get("lang") != null && !"".equals(event.getProperties().get("lang"))) {
                        sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_STRING, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_AUDIO_LANG_CHANGE.getValue(), event.getProperties().get("lang"))
                        ).build());
                    }
                    break;
                // Same rule as audio: a null or empty "lang" sends nothing.
                case PLAYER_SUBTITLE_LANG_CHANGE:
                    if (event.getProperties().get("lang") != null && !"".equals(event.getProperties().get("lang"))) {
                        sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                                com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_STRING, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_SUBTITLE_LANG_CHANGE.getValue(), event.getProperties().get("lang"))
                        ).build());
                    }
                    break;
                // The Boolean "success" picks DOWNLOAD_END or DOWNLOAD_ABORT. A missing value
                // throws when it is unboxed. The packet then carries uri, size, duration and
                // sequence number as given.
                case PLAYER_SEGMENT_DOWNLOAD:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_SEGMENT_PACKET, (((Boolean) event.getProperties().get("success")).booleanValue() ? com.rensarix.communication.amp.events.PlayerEvent.PLAYER_SEGMENT_DOWNLOAD_END : com.rensarix.communication.amp.events.PlayerEvent.PLAYER_SEGMENT_DOWNLOAD_ABORT).getValue(), event.getProperties().get("uri"), event.getProperties().get("size"), event.getProperties().get("duration"), event.getProperties().get("seq"))
                    ).build());
                    break;
                // The manifest URI is resolved like PLAYER_OPEN_URI and sent with bitrate,
                // duration, sequence and HLS version.
                case PLAYER_HLS_MANIFEST_DOWNLOAD:
                    final String manifestUri = (String) event.getProperties().get("uri");
                    final com.rensarix.utils.url.Url resolvedManifestUri = uriResolver.findUrl(new com.rensarix.utils.url.Url(manifestUri));
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_HLS_MANIFEST, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_EVENT_PLAYBACK_HLS_MANIFEST.getValue(), resolvedManifestUri != null ? resolvedManifestUri.toString() : manifestUri, event.getProperties().get("bitrate"), event.getProperties().get("duration"), event.getProperties().get("seq"), event.getProperties().get("hlsversion"))
                    ).build());
                    break;
                // The key URI is resolved the same way and sent with its encoding and sequence
                // number.
                case PLAYER_HLS_KEY:
                    final String keyUri = (String) event.getProperties().get("uri");
                    final com.rensarix.utils.url.Url resolvedKeyUri = uriResolver.findUrl(new com.rensarix.utils.url.Url(keyUri));
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_HLS_KEY, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_EVENT_PLAYBACK_HLS_KEY.getValue(), resolvedKeyUri != null ? resolvedKeyUri.toString() : keyUri, event.getProperties().get("encoding"), event.getProperties().get("seq"))
                    ).build());
                    break;
                // Sends the previous and next sequence numbers as two 16-bit values.
                case PLAYER_HLS_DISCONTINUITY:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_EVENT_UINT16_X2, com.rensarix.communication.amp.events.PlayerEvent.PLAYER_EVENT_PLAYBACK_HLS_DISCONTINUITY.getValue(), event.getProperties().get("pseq"), event.getProperties().get("nseq"))
                    ).build());
                    break;
            }
        } catch (Exception ex) {
            log.error("Failed to handle MediaPlayerEvent", ex);
        }
    }

    /**
     * Handles session events
     *
     * @param event The session event
     */
    @com.google.common.eventbus.Subscribe
    public void onSessionEvent(Envelope event) {
        // Four envelope messages end the session: the end packet is sent first, then endSession
        // runs, for the same ordering reason as the player end events. Any other message is
        // ignored.
        try {
            switch (event.getMessage()) {
                case MEDIA_PLAYER_STOP:
                case PLAYBACK_ENDED:
                case PLAYBACK_ERROR:
                case SDK_USER_EXIT:
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.EVENT_TYPE, com.rensarix.communication.amp.events.StreamingEvent.STREAMING_SESSION_END.getCode())).build());
                    if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                        log.debug("Session event: " + event.getMessage().toString());
                    endSession();
                    break;
            }
        } catch (Exception ex) {
            log.error("Failed to handle SessionEvent", ex);
        }
    }

    /**
     * Handles device network events
     *
     * @param event The resolved address event
     */
    @com.google.common.eventbus.Subscribe
    public void OnDeviceNetworkEvent(ResolvedAddress event) {
        // Only valid results are used. The stored type and address appear in later request
        // packets. No packet is sent for the network change itself.
        try {
            if (event.isValid()) {
                connectionType = event.getPeer();
                ipAddress = event.getAddress();
                sessionInfo.setNetworkType(connectionType);
                if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                    log.debug("Network event: " + event.getPeer().toString());
            }
        } catch (Exception ex) {
            log.error("Failed to DeviceLocationEvent", ex);
        }
    }

    /**
     * Handles device location reading event
     *
     * @param event The location reading event
     */
    @com.google.common.eventbus.Subscribe
    public void onDeviceLocationEvent(LocationReading event) {
        // Readings are ignored while paused or when not available. A stored reading is also sent
        // on its own, but only after the first request of the session has been reported.
        try {
            if (event.isAvailable() && !paused) {
                location = event.getLocation();
                sessionInfo.setGeoLocation(location);
                // Before the first report, the reading reaches AMP only as the GEO_LOCATION entry
                // inside request packets.
                if (!firstRequestPending) {
                    sendPacket(new com.rensarix.communication.amp.events.MetricPacket.Builder().addEntries(
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.STREAM_UUID, com.rensarix.utils.uuid.UUIDHelper.UUIDAsBytes(streamId)),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.TIMESTAMP, System.currentTimeMillis()),
                            com.rensarix.communication.amp.events.MetricEntry.create(com.rensarix.communication.amp.events.MetricType.GEO_LOCATION, event.getLocation().getLatitude(), event.getLocation().getLongitude())).build());
                }
                if (com.rensarix.utils.debug.Debug.debugEventTypes(com.rensarix.utils.debug.Debug.DebugEvents.METRIC_AGGREGATOR))
                    log.debug("Device location event: " + event.getLocation().toString());
            }
        } catch (Exception ex) {
            log.error("Failed to handle DeviceLocationEvent", ex);
        }
    }
    
    /**
     * Handles AMP configuration events
     *
     * @param event The AMP configuration result event
     */
    @com.google.common.eventbus.Subscribe
    public void onAMPConfigurationResultEvent(AmpClient.AMPConfigurationResultEvent event) {
        // This handler has no try block, so an exception from a listener goes to the event bus's
        // exception handler and the configuration is then not stored.
        if (event.isSuccessful()) {
            // The listener is told before the configuration is stored, so it runs while the older
            // configuration, or none, is still in effect.
            if (ampConnectionListener != null) ampConnectionListener.onConnectedToAMP();
            sessionInfo.setAMPConfiguration(event.getConfiguration());
            // From here on, chunk packets choose between the older and the extended VeriStream
            // entry using this configuration's version.
            ampConfiguration = event.getConfiguration();
        } else {
            if (ampConnectionListener != null)
                ampConnectionListener.onFailedToConnectToAMP(event.getErrorCode(), event.getErrorMessage());
        }
    }

    /**
     * Handles VeriStream events
     *
     * @param event The VeriStream event
     */
    @com.google.common.eventbus.Subscribe
    public void onNewVeriStreamEvent(UriEvent event) {

    }

    /**
     * Prepares a new streaming session
     */
    public final void resetSession() {
        // Starts a new stream UUID and returns every per-session flag to its initial state. This
        // call is what allows the next completed request to start a session.
        streamId = java.util.UUID.randomUUID();
        firstRequestPending = true;
        // Cleared before stopKeepAlive so both worker loops also see the end on their next test.
        sessionActive = false;
        paused = false;
        requestPending = true;
        lastPacket = null;
        sentCount = 0;
        // Waits for any workers from the previous session to exit before the session is marked
        // prepared again.
        stopKeepAlive();
        // Emptying the request history means the stale-manifest check sees only requests of the
        // new session.
        segmentTracker.clear();
        // The next completed request that is not excluded will now start the session and both
        // threads.
        sessionPrepared = true;
        // Packets parked since the previous session are dropped instead of being flushed into the
        // new one.
        pendingPackets.clear();
        // Turns the sender back on after endSession turned it off.
        ampClient.setEnabled(true);
        // Keeps SessionInfo's UUID the same as the one written into every packet from now on.
        sessionInfo.setSessionUUID(streamId);
    }

    @Override
    public String toString() {
        // Returns SessionInfo's text, which holds the session data gathered so far.
        return sessionInfo.toString();
    }

    public final void setMediaPlayer(com.rensarix.metrics.mediaplayer.MediaPlayerAdapter mediaPlayer) {
        // Can be replaced or set to null at any time. Both the collection thread and the request
        // handler read the field anew on each use.
        this.mediaPlayer = mediaPlayer;
    }
}
