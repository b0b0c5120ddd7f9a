/*
 * Runs one metrics session around a single AsyncEventBus that is shared with AmpClient, AmpSender,
 * AmpProxy, the MetricsAggregator and the media player adapter. The constructor only stores
 * settings and creates the AmpClient. start builds the sender, proxy and aggregator, hands the
 * listeners to the aggregator and connects the AmpClient with a configuration payload. The
 * listener setters store their value and forward it to the aggregator once it exists, so they work
 * before or after start. resolveUrl, findUrl and toString dereference objects that start assigns,
 * so start must run first.
 */
package com.rensarix.metrics.connection;

import com.rensarix.communication.amp.AmpSender;
import com.rensarix.communication.amp.client.AMPConfigurationPayload;
import com.rensarix.communication.amp.client.AmpClient;
import com.rensarix.communication.amp.events.PlaybackEndReason;
import com.rensarix.communication.base.Message2;
import com.rensarix.proxy.async.Exchange;
import com.rensarix.proxy.listener.ConnectionListener;
import com.rensarix.listeners.AMPConnectionListener;
import com.rensarix.listeners.HttpErrorListener;
import com.rensarix.listeners.VeriStreamListener;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;
import com.rensarix.metrics.device.DeviceInfo;
import com.rensarix.metrics.events.Envelope;
import com.rensarix.metrics.events.Status;
import com.rensarix.metrics.mediaplayer.MediaPlayerAdapter;
import com.rensarix.metrics.network.Connectivity;
import com.rensarix.proxy.amp.AmpProxy;
import com.rensarix.utils.url.Url;

import com.google.common.eventbus.AsyncEventBus;

import java.util.UUID;
import java.util.concurrent.Executors;

public class MetricsSession {

	private static final Logger LOG = LoggerFactory.getLogger(MetricsSession.class.getName());
	/**
	 * The single-thread executor delivers every posted event on one background thread, one after
	 * another.
	 */
	private final AsyncEventBus eventBus = new AsyncEventBus(Executors.newSingleThreadExecutor());
	private AmpProxy streamProxy = null;
	private AmpSender ampConnection = null;
	/**
	 * Holds the aggregator created in start; it is null before then, which the setters check.
	 */
	private MetricsAggregator smoothStreamingManifest = null;
	private int streamPort = 7171;
	/**
	 * Passed to ampClient.connect on each start. Only markStarted sets it, and nothing here clears
	 * it.
	 */
	private boolean started = false;
	private boolean assetTimestampSet = false;
	private int assetTimestamp = 0;
	private final String ampHost;
	private final int ampPort;
	private final AmpClient ampClient;
	private final UUID apiUUID;
	private final UUID deviceUUID;
	private UUID userUUID;
	private final DeviceInfo deviceInfo;
	private final Connectivity connectivity;
	private VeriStreamListener veriStreamListener;
	private HttpErrorListener httpErrorListener;
	private AMPConnectionListener ampConnectionListener;
	private ConnectionListener connectionListener;
	private MediaPlayerAdapter mediaPlayerAdapter;

	public final void setVeriStreamListener(VeriStreamListener veriStreamListener) {
		this.veriStreamListener = veriStreamListener;
		if (this.smoothStreamingManifest != null) {
			this.smoothStreamingManifest.setVeriStreamListener(this.veriStreamListener);
		}
	}

	public final void setHttpErrorListener(HttpErrorListener httpErrorListener) {
		this.httpErrorListener = httpErrorListener;
		if (this.smoothStreamingManifest != null) {
			this.smoothStreamingManifest.setHttpErrorListener(this.httpErrorListener);
		}
	}

	public final void setAMPConnectionListener(AMPConnectionListener ampConnectionListener) {
		this.ampConnectionListener = ampConnectionListener;
		if (this.smoothStreamingManifest != null) {
			this.smoothStreamingManifest.setAMPConnectionListener(this.ampConnectionListener);
		}
	}

	/**
	 * A null adapter is stored but neither forwarded nor given the event bus.
	 */
	public final void setMediaPlayerAdapter(MediaPlayerAdapter mediaPlayerAdapter) {
		this.mediaPlayerAdapter = mediaPlayerAdapter;
		if (this.mediaPlayerAdapter != null) {
			if (this.smoothStreamingManifest != null) {
				this.smoothStreamingManifest.setMediaPlayer(this.mediaPlayerAdapter);
			}
			this.mediaPlayerAdapter.setEventBus(eventBus);
		}
	}

	public final AsyncEventBus getEventBus() {
		return eventBus;
	}

	public MetricsSession(int streamPort, String ampHost, int ampPort, UUID apiUUID, UUID deviceUUID, UUID userUUID, DeviceInfo deviceInfo, Connectivity connectivity, Message2 selector) {
		this.streamPort = streamPort;
		this.ampHost = ampHost;
		this.ampPort = ampPort;
		this.ampClient = new AmpClient(eventBus, selector);
		this.apiUUID = apiUUID;
		this.deviceUUID = deviceUUID;
		this.userUUID = userUUID;
		this.deviceInfo = deviceInfo;
		this.connectivity = connectivity;
	}

	public final boolean start() {
		// Start Proxy

		ampConnection = new AmpSender(eventBus, connectivity);
		try {
			// The proxy receives connectionListener only here, so setConnectionListener must be
			// called before start to take effect.
			streamProxy = new AmpProxy(eventBus, streamPort, connectionListener);
		} catch (org.apache.http.nio.reactor.IOReactorException e) {
			LOG.error("Error while initializing stream proxy", e);
			// Returns before the aggregator is built or the AmpClient connects, although
			// ampConnection has already been replaced.
			return false;
		}
		streamProxy.start();
		smoothStreamingManifest = new MetricsAggregator(eventBus, ampConnection, streamProxy.getMetrics(), this.userUUID, this);
		smoothStreamingManifest.setVeriStreamListener(this.veriStreamListener);
		smoothStreamingManifest.setHttpErrorListener(this.httpErrorListener);
		smoothStreamingManifest.setAMPConnectionListener(this.ampConnectionListener);
		smoothStreamingManifest.setMediaPlayer(this.mediaPlayerAdapter);
		AMPConfigurationPayload requestEvent = new AMPConfigurationPayload();
		requestEvent.setApiUUID(apiUUID);
		requestEvent.setDeviceUUID(deviceUUID);
		if (userUUID != null) {
			requestEvent.setUserUUID(userUUID);
		}
		requestEvent.setDeviceType(deviceInfo.getDeviceType());
		requestEvent.setOSInfo(deviceInfo.getOSInfo());
		// The asset timestamp is sent only when setAssetTimestamp was last called with true.
		if (assetTimestampSet) {
			requestEvent.setAssetTimestamp(assetTimestamp);
		}

		ampClient.connect(ampHost, ampPort, requestEvent, started);
		// When the sender fails to start, the proxy started above keeps running.
		if (!ampConnection.start()) {
			return false;
		}
		return streamProxy.isStarted();
	}

	public final void stop() {
		// The envelope is only queued on the asynchronous bus; the 200 ms pause lets it be
		// processed before the proxy and sender stop.
		eventBus.post(new Envelope(PlaybackEndReason.SDK_USER_EXIT));
		try {
			Thread.sleep(200);
		} catch (Exception ex) {
		}

		// Exceptions are ignored, and if streamProxy.stop() throws, ampConnection.stop() is
		// skipped.
		try {
			streamProxy.stop();
			ampConnection.stop();
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears the proxy mappings, the aggregator session and Exchange state before resolving, so
	 * data from the previous target does not carry into the new one.
	 */
	public final Url resolveUrl(Url target) {
		streamProxy.clearMappings();
		smoothStreamingManifest.resetSession();
		Exchange.reset();

		return streamProxy.resolveTarget(target);
	}

	public final Url findUrl(Url target) {
		return streamProxy.findTarget(target);
	}

	/**
	 * The aggregator received the user UUID when start built it, so a new value reaches it and the
	 * configuration payload only on the next start.
	 */
	public final void setUserUUID(UUID userUUID) {
		this.userUUID = userUUID;
	}

	public final void markStarted() {
		this.started = true;
	}

	@Override
	public String toString() {
		return smoothStreamingManifest.toString();
	}

	public final void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public final void reportBufferingStart() {
		Status status = new Status(2);
		this.eventBus.post(status);
	}

	public final void reportBufferingEnd() {
		Status status = new Status(1);
		this.eventBus.post(status);
	}

	/**
	 * Read only by start, so the value applies from the next start onward.
	 */
	public final void setAssetTimestamp(boolean assetTimestampSet, int assetTimestamp) {
		this.assetTimestampSet = assetTimestampSet;
		this.assetTimestamp = assetTimestamp;
	}
}
