/*
 * Builds a multi-line text report of a session from its configuration fields and from a walk over
 * the ConnectionMetrics snapshot. Setters fill the configuration, session, location and network
 * fields after construction. toString prints n/a for fields that are unset, then scans every
 * snapshot entry in iteration order. During that scan it sums bytes, counts 4xx and 5xx responses,
 * and lets later manifest and chunk entries overwrite earlier ones.
 */
package com.rensarix.metrics.connection;

import com.rensarix.build.Build;
import com.rensarix.communication.amp.configuration.AMPConfiguration;
import com.rensarix.media.StreamingType;
import com.rensarix.metrics.location.GeoPoint;
import com.rensarix.metrics.network.NetworkType;
import com.rensarix.metrics.transfer.UriRequestDetails;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;
import com.rensarix.utils.uuid.UUIDHelper;
import com.rensarix.veristream.VeriStreamStatus;

import java.util.Map;
import java.util.UUID;

/**
 * Debug information about the current session
 */
public final class SessionInfo {
	/**
	 * The constructor always overwrites this default, and toString calls userUUID.toString(), so
	 * the UUID passed in must not be null.
	 */
	private UUID userUUID = UUIDHelper.UInt64ToUUID(0);
	private GeoPoint geoLocation;
	private NetworkType networkType = NetworkType.UNKNOWN;
	private UUID sessionUUID;
	/**
	 * toString calls snapshot() on this, so it must be non-null by then.
	 */
	private ConnectionMetrics sessionListener = null;
	private AMPConfiguration ampConfiguration = null;

	/**
	 * Constructs a new {@see SessionInfo} object
	 * 
	 * @param userUUID
	 *            The UUID of the current user
	 * @param geoLocation
	 *            The {@see GeoPoint} location of the current user
	 */
	public SessionInfo(UUID userUUID, GeoPoint geoLocation, ConnectionMetrics sessionListener) {
		this.userUUID = userUUID;
		this.geoLocation = geoLocation;
		this.sessionListener = sessionListener;
	}

	/**
	 * @return The assigned result of the debugging report
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		// Without a configuration, this line reads "AMP Gateway: n/a:0".
		sb.append(String.format("AMP Gateway: %s:%d\r\n", ampConfiguration != null ? ampConfiguration.AMP_GATEWAY : "n/a", ampConfiguration != null ? ampConfiguration.AMP_GATEWAY_PORT : 0));
		sb.append(String.format("SDK Version: %s\r\n", Build.Version()));
		sb.append(String.format("AMP Version: %s\r\n", ampConfiguration != null ? ampConfiguration.AMP_VERSION : "n/a"));
		sb.append(String.format("User UUID: %s\r\n", userUUID.toString()));
		sb.append(String.format("Session UUID: %s\r\n", sessionUUID != null ? sessionUUID.toString() : "n/a"));
		sb.append(String.format("Geo Location: %s\r\n", geoLocation != null ? String.format("%f,%f", geoLocation.getLatitude(), geoLocation.getLongitude()) : "n/a"));
		sb.append(String.format("Network Connection Type: %s\r\n", networkType.getLabel()));
		String lastManifestUrl = "n/a";
		String lastChunkUrl = "n/a";
		StreamingType streamingType = StreamingType.UNKNOWN;
		int errorsClient = 0;
		int errorsServer = 0;
		int totalDownloadBytes = 0;
		VeriStreamStatus status = VeriStreamStatus.DISABLED;
		long keyStart = -1;
		for (Map.Entry<MappedUri, UriRequestDetails> conversation : sessionListener.snapshot().entries()) {
			MappedUri uri = conversation.getKey();
			UriRequestDetails details = conversation.getValue();
			if (keyStart == -1) {
				keyStart = details.getStartTime();
			}
			// Find the most recent manifest and segment urls
			totalDownloadBytes += details.getBytesTransferred();
			// Codes 400–499 count as client errors and 500–599 as server errors; for example, 404
			// counts as client, 503 as server, and 302 as neither.
			if (details.getResponse().getStatusCode() >= 400 && details.getResponse().getStatusCode() < 500) {
				errorsClient++;
			} else if (details.getResponse().getStatusCode() >= 500 && details.getResponse().getStatusCode() < 600) {
				errorsServer++;
			}
			// The MANIFEST check comes first, so an entry tagged both MANIFEST and CHUNK counts as
			// a manifest. Each match overwrites the earlier one, so the report shows the last
			// entry in snapshot order.
			if (uri.getProperties().getTypes().contains(ResourceKind.MANIFEST)) {
				streamingType = uri.getProperties().getMediaType();
				lastManifestUrl = uri.getOriginalUri().toString();
				String label = uri.getLabel();
			} else if (uri.getProperties().getTypes().contains(ResourceKind.CHUNK)) {
				// The status is taken only from active chunk entries; if there are none, the
				// report shows DISABLED.
				if (uri.getProperties().isActive()) {
					status = uri.getProperties().getStatus();
				}
				lastChunkUrl = uri.getOriginalUri().toString();
				uri.getProperties().getSize();
			}
		}
		sb.append(String.format("Stream Type: %s\r\n", streamingType));
		sb.append(String.format("Last Manifest URL:\r\n    %s\r\n", lastManifestUrl));
		sb.append(String.format("Last Chunk URL:\r\n    %s\r\n", lastChunkUrl));
		sb.append(String.format("HTTP 4xx Errors: %d\r\n", errorsClient));
		sb.append(String.format("HTTP 5xx Errors: %d\r\n", errorsServer));
		sb.append(String.format("Last %s\r\n", status.toString()));
		sb.append(String.format("Total Bytes Transferred: %d\r\n", totalDownloadBytes));

		return sb.toString();
	}

	/**
	 * @param ampConfiguration
	 *            The ampConfiguration to set
	 */
	public final void setAMPConfiguration(AMPConfiguration ampConfiguration) {
		this.ampConfiguration = ampConfiguration;
	}

	/**
	 * @param sessionUUID
	 *            The sessionUUID to set
	 */
	public final void setSessionUUID(UUID sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	/**
	 * @param geoLocation
	 *            The geoLocation to set
	 */
	public final void setGeoLocation(GeoPoint geoLocation) {
		this.geoLocation = geoLocation;
	}

	/**
	 * @param networkType
	 *            The networkType to set
	 */
	public final void setNetworkType(NetworkType networkType) {
		this.networkType = networkType;
	}
}
