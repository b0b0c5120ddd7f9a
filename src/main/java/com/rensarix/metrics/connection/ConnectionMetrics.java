/*
 * Records proxied HTTP requests and turns them into events and reports. openConnection creates or
 * reuses one TransferSession per MappedUri, adds a UriRequestDetails under the request id, and
 * appends the same details to an insertion-ordered log. updateBytes, recordResponse and
 * closeConnection look up that session and request by the same uri and id, so they rely on
 * openConnection having run first. Each of them posts a ConnectionEvent to the async bus, and the
 * response and end events also carry a VeriStream status computed over the whole log. toString,
 * toHtml, snapshot and filterByHost read only the log, and clear empties both stores.
 */
package com.rensarix.metrics.connection;

import com.rensarix.media.StreamingType;
import com.rensarix.metrics.transfer.TransferSession;
import com.rensarix.metrics.transfer.UriRequestDetails;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;
import com.rensarix.utils.b.HtmlTag;
import com.rensarix.utils.url.Url;
import com.rensarix.veristream.VeriStreamCalculator;
import com.rensarix.veristream.VeriStreamStatus;

import com.google.common.base.Predicate;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import org.apache.http.StatusLine;
import org.apache.http.HttpRequest;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectionMetrics implements Serializable
{
	/**
	 * Sessions keyed by the MappedUri that first opened them; LinkedHashMap keeps them in
	 * first-open order, and re-putting an existing key keeps its original position.
	 */
	private final Map<MappedUri, TransferSession> connections;
	/**
	 * Every opened request in the order it was opened, with repeats per URI allowed; entries()
	 * walks all keys interleaved in that global order, which the text and HTML output follow.
	 */
	private final ListMultimap<MappedUri, UriRequestDetails> connectionLog;
	private final com.google.common.eventbus.AsyncEventBus listener;

	public ConnectionMetrics(com.google.common.eventbus.AsyncEventBus listener)
	{
		this.connections = new LinkedHashMap<MappedUri, TransferSession>();
		this.connectionLog = LinkedListMultimap.create();
		this.listener = listener;
	}

	public final void openConnection(int id, MappedUri mappedUri, HttpRequest reflectionHelper)
	{
		// Locks are taken as connections then connectionLog here and in the other update methods;
		// keep that order when adding nested locking so the two locks cannot deadlock.
		synchronized (connections)
		{
			TransferSession connection;

			// Reusing the existing session makes repeated requests for one URI accumulate under a
			// single TransferSession.
			if (connections.containsKey(mappedUri))
			{
				connection = connections.get(mappedUri);
			}
			else
			{
				connection = new TransferSession();
				connection.setSummary(mappedUri);
			}
			
			// The parent link is set only if the parent's session already exists, so a child
			// opened before its parent gets linked on a later open.
			if(mappedUri.getParent() != null && connections.containsKey(mappedUri.getParent())) {
				 connection.setParent(connections.get(mappedUri.getParent()));
			}
			
			UriRequestDetails uriDetails = new UriRequestDetails(id, System.currentTimeMillis());
			// A request with no User-Agent header records an empty string rather than null.
			uriDetails.setUserAgent(reflectionHelper.getFirstHeader("User-Agent") == null ? "" : reflectionHelper.getFirstHeader("User-Agent").getValue());
			// Label the mapping with the resolved address of the origin host
			String host = "0.0.0.0";
			try
			{
				host = InetAddress.getByName(mappedUri.getOriginalUri().getHost()).getHostAddress();
			}
			catch (UnknownHostException ignore)
			{
			}
			mappedUri.setLabel(host);

			connection.getRequests().put(id, uriDetails);

			synchronized (connectionLog)
			{
				connectionLog.put(mappedUri, uriDetails);
			}

			synchronized (connections)
			{
				// The key is the session's summary URI, so a reused session stays under the
				// instance that first created it.
				connections.put(connection.getSummary(), connection);
			}
		}

	}

	public final void updateBytes(int id, MappedUri uri, long bytes)
	{
		synchronized (connections)
		{
			connections.containsKey(uri);
			try
			{

				connections.get(uri).getRequests().get(id).addBytesTransferred(bytes);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// BYTES events carry no report; the four-argument constructor fills in DISABLED.
			listener.post(new ConnectionEvent(EventType.BYTES, uri, connections.get(uri), connections.get(uri).getRequests().get(id)));
		}
	}

	public final void closeConnection(int id, MappedUri uri)
	{
		synchronized (connections)
		{
			connections.containsKey(uri);

			connections.get(uri).getRequests().get(id).setEndTime(System.currentTimeMillis());
			// The status is computed from the entire log, not just this URI's requests.
			VeriStreamStatus status = createReport(listener);

			// Include manifest index (if its a manifest request)
			if (uri.getProperties().getTypes().contains(ResourceKind.MANIFEST)
					&& uri.getProperties().getMediaType() == StreamingType.HLS)
			{
				connections.get(uri).getRequests().get(id).setStatusCode(uri.getProperties().getIndex());
			}

			listener.post(new ConnectionEvent(EventType.END, uri, connections.get(uri), connections.get(uri).getRequests().get(id), status));
		}
	}

	public final void recordResponse(int id, MappedUri uri, StatusLine reflectionHelper)
	{
		synchronized (connections)
		{
			connections.containsKey(uri);

			connections.get(uri).getRequests().get(id).setResponse(reflectionHelper);
			// The report is recomputed on every response, so the event reflects all requests
			// opened so far.
			VeriStreamStatus status = createReport(listener);
			listener.post(new ConnectionEvent(EventType.RESPONSE, uri, connections.get(uri), connections.get(uri).getRequests().get(id), status));
		}
	}

	@Override
	public final String toString()
	{
		StringBuilder connectionsList = new StringBuilder();
		synchronized (connectionLog)
		{
			Collection<Map.Entry<MappedUri, UriRequestDetails>> entries = connectionLog.entries();

			for (Map.Entry<MappedUri, UriRequestDetails> entry : entries)
			{
				connectionsList.append(entry.getKey().toString());
				// Each log entry becomes two carriage-return-terminated lines, e.g. "uri\r
				// details\r", with the request details indented by eight spaces.
				connectionsList.append('\r');
				connectionsList.append("        ");
				connectionsList.append(entry.getValue().toString());
				connectionsList.append('\r');
			}
		}
		return connectionsList.toString();
	}

	// Event type codes carried by ConnectionEvent
	public static final class EventType
	{
		protected EventType()
		{
		}

		/**
		 * Plain int codes used as ConnectionEvent.getType values.
		 */
		public static final int RESPONSE = 1, BYTES = 2, END = 3;

		private static final int codes[] = { RESPONSE, BYTES, END };

		public static int[] values()
		{
			// Returns a copy so callers cannot alter the shared code array.
			return codes.clone();
		}

	}

	/**
	 * Inner, non-static class, so each event holds a reference to the ConnectionMetrics that
	 * created it.
	 */
	public final class ConnectionEvent
	{
		private final int type;
		private final MappedUri connectionKey;
		private final TransferSession connection;
		private final UriRequestDetails stats;
		private final VeriStreamStatus report;

		public final int getType()
		{
			return type;
		}

		public final MappedUri getConnectionKey()
		{
			return connectionKey;
		}

		public final TransferSession getConnection()
		{
			return connection;
		}

		public final UriRequestDetails getStats()
		{
			return stats;
		}

		public final VeriStreamStatus getReport()
		{
			return report;
		}

		public ConnectionEvent(int type, MappedUri connectionKey, TransferSession connection, UriRequestDetails stats, VeriStreamStatus report)
		{
			this.type = type;
			this.connectionKey = connectionKey;
			this.connection = connection;
			this.stats = stats;
			this.report = report;
		}

		public ConnectionEvent(int type, MappedUri connectionKey, TransferSession connection, UriRequestDetails stats)
		{
			this.type = type;
			this.connectionKey = connectionKey;
			this.connection = connection;
			this.stats = stats;
			this.report = VeriStreamStatus.DISABLED;
		}

	}

	public final String toHtml()
	{
		HtmlTag driverRoot = new HtmlTag("div");
		HtmlTag tableRoot = new HtmlTag("table").addAttributes("border", "1", "cellpadding", "3");

		tableRoot.appendChildren(MappedUri.buildHeaderRow());
		synchronized (connectionLog)
		{
			Collection<Map.Entry<MappedUri, UriRequestDetails>> entries = connectionLog.entries();
			for (Map.Entry<MappedUri, UriRequestDetails> entry : entries)
			{
				// Each log entry adds the URI's own row plus a nested request table; a URI
				// requested three times therefore appears three times.
				tableRoot.appendChildren(entry.getKey().toHtml());

				HtmlTag rootRowRequests = new HtmlTag("table").addAttributes("border", "1").appendChildren(
						new HtmlTag("tr").appendChildren(
								new HtmlTag("tr").appendChildren(
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("Connection ID"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("User Agent"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("Start Timestamp"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("End Timestamp"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("Bytes Transferred"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("BytesPerSecond"),
										new HtmlTag("td").addStyles("font-weight", "bold").setContent("HTTP Response")),
								entry.getValue().toHtmlRow()));

				// The nested request table is wrapped in a cell spanning four columns and indented
				// 100px under the URI row.
				tableRoot.appendChildren(new HtmlTag("tr").appendChildren(new HtmlTag("td").addAttributes("colspan", "4").addStyles("padding-left", "100px").appendChildren(rootRowRequests)));
			}
		}

		driverRoot.appendChildren(tableRoot);
		return driverRoot.toString();
	}

	public final VeriStreamStatus createReport(com.google.common.eventbus.AsyncEventBus listener)
	{
		VeriStreamStatus status;

		synchronized (connectionLog)
		{
			// Holding the log lock keeps openConnection from appending while the calculator reads
			// the multimap.
			status = VeriStreamCalculator.computeStatus(connectionLog, listener);
		}

		return status;
	}

	public final void clear()
	{
		synchronized (connectionLog)
		{
			connectionLog.clear();
		}

		synchronized (connections)
		{
			connections.clear();
		}
	}

	public final ListMultimap<MappedUri, UriRequestDetails> snapshot()
	{
		LinkedListMultimap<MappedUri, UriRequestDetails> result;

		synchronized (connectionLog)
		{
			// The copy is independent of the live log, so callers can iterate it without locking
			// and later updates do not show up in it.
			result = LinkedListMultimap.create(connectionLog);
		}

		return result;
	}

	public final ListMultimap<MappedUri, UriRequestDetails> filterByHost(final Url targetHost)
	{
		ListMultimap<MappedUri, UriRequestDetails> entries = null;

		synchronized (connectionLog)
		{
			// filterKeys returns a live view, so it is copied before the lock is released.
			entries = Multimaps.filterKeys(connectionLog, new Predicate<Object>()
			{
				@Override
				public final boolean apply(Object uri)
				{
					// Keeps only entries whose MappedUri's original URI is equal to targetHost
					// under equals.
					if (((MappedUri) uri).getOriginalUri().equals(targetHost))
					{
						return true;
					}
					return false;
				}
			});

			return LinkedListMultimap.create(entries);
		}
	}
}
