/*
 * Sends queued packets as UDP datagrams from one background thread once a configuration has
 * arrived. The constructor registers with the event bus. A successful configuration event stores
 * the AMPConfiguration and counts down the gate the worker awaits, and a failed one calls stop.
 * enqueue accepts packets only after setEnabled(true). The worker takes packets in order and holds
 * them while the connectivity monitor reports no connection. It then stamps each one, encodes it
 * with the configured key and IV, and sends it to the configured host and port.
 */
package com.rensarix.communication.amp;

import com.rensarix.communication.amp.client.AmpClient.AMPConfigurationResultEvent;
import com.rensarix.communication.amp.configuration.AMPConfiguration;
import com.rensarix.crypto.CryptoUtils;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;
import com.rensarix.metrics.network.Connectivity;
import com.rensarix.utils.a.Latch;
import com.rensarix.utils.a.PermitGate;
import com.rensarix.utils.debug.Debug;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.concurrent.LinkedBlockingDeque;

public class AmpSender {
    private static final Logger LOG = LoggerFactory.getLogger(AmpSender.class
            .getName());
    private final EventBus eventBus;
    private final Connectivity connectionMonitor;

    /**
     * Only a successful configuration event calls countDown on this; the worker awaits it before
     * it reads config.
     */
    private final Latch gate = new Latch(false);
    private final PermitGate readyToRun = new PermitGate(false);

    /**
     * The worker sets this true after the gate opens and stop sets it false; the loop re-checks it
     * only between packets.
     */
    private boolean running;
    /**
     * Starts false, so enqueue drops every packet until setEnabled(true) is called.
     */
    private boolean enabled;
    private Thread thread;
    private DatagramSocket socket;

    /**
     * Unbounded. take blocks the worker while the queue is empty, and addFirst returns a held
     * packet to the head so the order is kept.
     */
    private final LinkedBlockingDeque<AmpPacket> queue = new LinkedBlockingDeque<AmpPacket>();
    private AMPConfiguration config;
    /**
     * Wall-clock milliseconds of the last successful send; stays 0 until a send succeeds.
     */
    private long lastSendTime = 0;

    private final SimpleDateFormat S_SDF = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    @Subscribe
    public void onAMPConfigurationResultEvent(AMPConfigurationResultEvent event) {
        if (event.isSuccessful()) {
            this.config = event.getConfiguration();
            gate.countDown();
        } else {
            // If start was never called, socket and thread are null here; the resulting exception
            // is caught and logged inside stop.
            this.stop();
        }
    }

    public final long getLastSendTime() {
        return lastSendTime;
    }


    public AmpSender(EventBus eventBus,
                     Connectivity connectionMonitor) {
        this.eventBus = eventBus;
        this.eventBus.register(this);
        this.connectionMonitor = connectionMonitor;
    }

    public final void enqueue(AmpPacket pkt) {
        if ( !enabled ) {
            return;
        }
        queue.add(pkt);
    }

    public final boolean start() {
        try {
            // Unbound socket with a system-chosen local port; each packet's destination comes from
            // config.
            socket = new DatagramSocket();

            thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Blocks until configuration succeeds, so config is set for every packet
                        // below.
                        gate.await();
                        running = true;
                        while (running) {
                            AmpPacket pkt = queue.take();
                            if (connectionMonitor != null
                                    && !connectionMonitor.isConnected()) {
                                LOG.debug("Packet ready to send, however, network is not reporting as connected.  Re-queuing.");
                                // The packet goes back to the head, not the tail, so it is retried
                                // first. The one-second sleep keeps this loop from spinning while
                                // offline.
                                queue.addFirst(pkt);
                                Thread.sleep(1000);
                                continue;
                            }
                            // Set from config.AMP_COOKIE on every send attempt, just before
                            // encoding.
                            pkt.setTimestamp(config.AMP_COOKIE);
                            if (Debug.debugEventTypes(Debug.DebugEvents.DUMP_OUTGOING_PACKETS)) {
                                LOG.debug("Outgoing Packet: " + pkt.toString());
                            }
                            if (pkt == null) {
                                LOG.debug("How did we pull nothing from the queue?");
                                assert (false);
                                continue;
                            }
                            // An encoding or send failure drops only this packet, and the loop
                            // moves on to the next one.
                            try {
                            byte[] encoded = pkt.encode(false,
                                    CryptoUtils.keyBytes(config.ENCRYPTION_KEY),
                                    CryptoUtils.ivBytes(config.ENCRYPTION_IV));
                            DatagramPacket packet = new DatagramPacket(encoded,
                                    encoded.length, InetAddress
                                    .getByName(config.AMP_HOST),
                                    config.AMP_PORT);
                            // If stop closes the socket during a send, this throws and is logged,
                            // and the loop then ends because running is already false.
                            socket.send(packet);
                            AmpSender.this.lastSendTime = System
                                    .currentTimeMillis();
                            LOG.debug(String.format(
                                    "Datagram sent to %s:%d (%d bytes)",
                                    packet.getAddress(), packet.getPort(),
                                    packet.getLength()));
                            } catch (Exception e) {
                                LOG.error("Error sending datagram.", e);
                            }
                        }
                    } catch (InterruptedException ie) {
                        // take or sleep raises this when stop interrupts the worker, which is the
                        // normal way the worker exits.
                        LOG.info("Thread interrupted.  Exiting.");
                        return;
                    } catch (Exception e) {
                        // Any other failure outside encoding and sending is logged and ends the
                        // worker. It is not restarted, and later packets stay queued.
                        LOG.error("Error handling udp socket.", e);
                    }
                }
            });
            thread.setName("AMPQueue");
            thread.start();
            return true;
        } catch (Exception e) {
            LOG.error("Error starting AMPSimulator", e);
            return false;
        }
    }

    public final void stop() {
        try {

            // Order matters. Clearing running and closing the socket first lets a worker in send
            // leave the loop, and the interrupt wakes a worker blocked in take or sleep.
            running = false;
            socket.close();
            thread.interrupt();
            // Waits at most five seconds; stop returns even if the worker is still running.
            thread.join(5000);
            LOG.debug("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& AMPQueue stopped!");
        } catch (Exception e) {
            LOG.error("Error stopping AMPSimulator", e);
        }
    }

    public final void setEnabled(boolean b) {
        this.enabled = b;
    }
}
