/*
 * Parses a Smooth Streaming XML manifest into StreamIndex entries keyed by their Type attribute.
 * Each entry holds its quality levels keyed by bitrate and its chunks keyed by their running start
 * time. While parsing, parse registers on the MappedUri one regex per stream, built from the
 * stream's Url template, and tags the manifest URI with resource kinds. It then installs a
 * UrlPropertiesListener, which later matches chunk URIs back to a stream, bitrate and start time
 * and attaches chunk properties to them. The manifest text is kept for toBytes until clear drops
 * it.
 */
package com.rensarix.media.smoothstreaming;

import com.rensarix.communication.amp.client.AmpClient;
import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;
import com.rensarix.media.ManifestSource;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriCallback;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;
import com.rensarix.utils.d.MappingError;
import com.rensarix.utils.d.RegexMatcher;
import com.rensarix.veristream.VeriStreamStatus;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SmoothStreamingManifest implements ManifestSource {

	private static final Logger LOG = LoggerFactory.getLogger(ManifestSource.class.getName());
	/**
	 * Because of MULTILINE, ^ can match at the start of any line, so isManifest's find() accepts
	 * text where any line begins with <SmoothStreamingMedia, in any letter case.
	 */
	private static final MappingError MANIFEST_PATTERN = MappingError.compile("^\\<SmoothStreamingMedia.*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * lookingAt anchors this at the very start: an optional byte order mark, then whitespace, then
	 * an XML declaration whose encoding value begins with utf-16. For example, <?xml version="1.0"
	 * encoding="UTF-16"?> selects UTF-16, and text with no declaration selects UTF-8.
	 */
	private static final Pattern XML_UTF16_DECLARATION = Pattern.compile("^\\uFEFF?\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']utf-16", Pattern.CASE_INSENSITIVE);

	/**
	 * Keyed by the StreamIndex Type attribute, so a later StreamIndex with the same Type replaces
	 * an earlier one. The listener looks streams up here by the track name taken from the chunk
	 * URI.
	 */
	private Map<String, StreamIndex> streams = new HashMap<>();
	private String content;

	public final Map<String, StreamIndex> getStreams() {
		return streams;
	}

	private SmoothStreamingManifest(String content) {
		this.content = content;
	}

	@Override
	public final byte[] toBytes() throws Exception {

		// Uses the same encoding that parse feeds to the XML parser, the one the manifest's XML
		// declaration names. Throws NullPointerException after clear().
		return this.content.getBytes(charsetOf(this.content));
	}

	@Override
	public final void clear() {
		this.content = null;
	}

	/**
	 * UTF-16 when the XML declaration says so, else UTF-8.
	 */
	private static String charsetOf(String content) {
		return XML_UTF16_DECLARATION.matcher(content).lookingAt() ? "UTF-16" : "UTF-8";
	}

	static public boolean isManifest(String content) {
		RegexMatcher matcher = MANIFEST_PATTERN.matcher(content);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	public static final class StreamIndex {
		/**
		 * Quality levels are keyed by bitrate, so duplicate bitrates keep the last one parsed.
		 * Chunks are keyed by their start time, which is the sum of the durations of the chunks
		 * before them in the same stream.
		 */
		public Map<Long, QualityLevel> qualityLevels = new HashMap<>();
		public Map<Long, Chunk> chunks = new HashMap<>();
		private String type;
		private String url;

		public final void setType(String type) {
			this.type = type;
		}

		public final String getType() {
			return this.type;
		}

		public final void setUrl(String url) {
			this.url = url;
		}

		public final String getUrl() {
			return this.url;
		}
	}

	public static final class QualityLevel {
		private Long bitrate;

		/**
		 * Unboxes the stored Long, so this throws NullPointerException while the bitrate is null.
		 */
		public final long getBitrate() {
			return bitrate;
		}

		public final void setBitrate(Long bitrate) {
			this.bitrate = bitrate;
		}

	}

	public static final class Chunk {
		public Long duration;

	}

	/**
	 * Builds the result, fills its stream map from the DOM, and then mutates url: it adds one
	 * pattern per StreamIndex, sets the manifest's properties and sets the callback. Parser
	 * exceptions propagate after the input stream is closed, and then url keeps whatever patterns
	 * were already added.
	 */
	public static SmoothStreamingManifest parse(MappedUri url, String manifest) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setNamespaceAware(false);
		// The manifest comes from the network, so external entities are not resolved
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// The parser does not support these features
		}
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		SmoothStreamingManifest result = new SmoothStreamingManifest(manifest);
		ByteArrayInputStream bais = null;
		try {
			// Re-encodes the string with the charset its declaration names, so the bytes agree
			// with the encoding the XML parser reads from that declaration.
			bais = new ByteArrayInputStream(manifest.getBytes(charsetOf(manifest)));

			Document doc = docBuilder.parse(bais);
			doc.getDocumentElement().normalize();

			com.google.common.primitives.Ints.tryParse(doc.getDocumentElement().getAttribute("MajorVersion"));
			com.google.common.primitives.Ints.tryParse(doc.getDocumentElement().getAttribute("MajorVersion"));
			Long duration = AmpClient.Numbers.toLong(doc.getDocumentElement().getAttribute("Duration"));

			NodeList nodeList = doc.getElementsByTagName("StreamIndex");
			int nodesCount = nodeList.getLength();
			for (int i = 0; i < nodeList.getLength(); i++) {

				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					StreamIndex si = new StreamIndex();
					StreamIndex streamIndex = si;

					Element streamIndexElement = (Element) node;

					streamIndex.setType(streamIndexElement.getAttribute("Type"));
					streamIndexElement.getAttribute("Subtype");
					com.google.common.primitives.Ints.tryParse(streamIndexElement.getAttribute("Chunks"));
					streamIndex.setUrl(streamIndexElement.getAttribute("Url"));
					// Start times restart at 0 for every StreamIndex.
					long startTime = 0;

					// getElementsByTagName matches all descendants of the element in document
					// order, not only its direct children.
					NodeList qualityLevelsNode = streamIndexElement.getElementsByTagName("QualityLevel");
					int qualityLevelCount = qualityLevelsNode.getLength();
					NodeList chunksNode = streamIndexElement.getElementsByTagName("c");
					int chunkCount = chunksNode.getLength();

					// Literal parts of the template are quoted with \Q...\E, and the placeholders
					// become named digit groups. For example,
					// QualityLevels({bitrate})/Fragments(video={start time}) becomes
					// \QQualityLevels(\E(?<bitrate>\d*)\Q)/Fragments(video=\E(?<starttime>\d*)\Q)\E,
					// whose groups the listener reads by name.
					url.addPattern("\\Q" + streamIndex.getUrl().replace("{bitrate}", "\\E(?<bitrate>\\d*)\\Q").replace("{start time}", "\\E(?<starttime>\\d*)\\Q") + "\\E");

					for (int j = 0; j < qualityLevelCount; j++) {

						Node qualityNode = qualityLevelsNode.item(j);

						if (qualityNode.getNodeType() == Node.ELEMENT_NODE) {
							Element qualityLevelElement = (Element) qualityNode;
							QualityLevel qualityLevel = new QualityLevel();
							qualityLevel.setBitrate(AmpClient.Numbers.toLong(qualityLevelElement.getAttribute("Bitrate")));
							qualityLevelElement.getAttribute("FourCC");
							com.google.common.primitives.Ints.tryParse(qualityLevelElement.getAttribute("Width"));
							com.google.common.primitives.Ints.tryParse(qualityLevelElement.getAttribute("Height"));
							qualityLevelElement.getAttribute("CodecPrivateData");
							streamIndex.qualityLevels.put(qualityLevel.getBitrate(), qualityLevel);
						}
					}
					for (int k = 0; k < chunkCount; k++) {

						Node chunkNode = chunksNode.item(k);

						if (chunkNode.getNodeType() == Node.ELEMENT_NODE) {
							Element chunkElement = (Element) chunkNode;
							Chunk chunk = new Chunk();

							com.google.common.primitives.Ints.tryParse(chunkElement.getAttribute("n"));
							chunk.duration = AmpClient.Numbers.toLong(chunkElement.getAttribute("d"));

							// For example, durations 20000000 and 20000000 store chunks at keys 0
							// and 20000000. A chunk whose duration is null does not advance
							// startTime, so the next chunk lands on the same key and replaces it.
							streamIndex.chunks.put(startTime, chunk);

							if (chunk.duration != null) {
								startTime += chunk.duration;
							}
						}
					}

					result.streams.put(streamIndex.getType(), streamIndex);
				}
			}
		} finally {
			// Closing in finally runs even when the parser throws.
			if (bais != null) {
				bais.close();
			}
		}

		// The manifest URI always gets MANIFEST, and it also gets AUDIO or VIDEO only when a
		// stream's Type is exactly "audio" or "video", since containsKey is case-sensitive.
		SmoothStreamingMedia properties = new SmoothStreamingMedia(url);
		properties.getTypes().add(ResourceKind.MANIFEST);

		if (result.streams.containsKey("audio")) {
			properties.getTypes().add(ResourceKind.AUDIO);
		}

		if (result.streams.containsKey("video")) {
			properties.getTypes().add(ResourceKind.VIDEO);
		}

		url.setProperties(properties);

		url.setCallback(new UrlPropertiesListener(url, result));
		return result;
	}

	/**
	 * Callback that turns a proxied chunk URI into SmoothStreamingMedia properties, using the
	 * stream, quality and chunk maps of the manifest it holds.
	 */
	final static class UrlPropertiesListener implements UriCallback {

		private final SmoothStreamingManifest manifest;

		/**
		 * The url argument is not stored; only the manifest is kept.
		 */
		public UrlPropertiesListener(MappedUri url, SmoothStreamingManifest manifest) {
			this.manifest = manifest;
		}

		@Override
		public final void onMapped(MappedUri message, Object context) {
			// Only acts when the context is a MappingError, which is then used as the pattern to
			// re-match the original URI.
			if (!(context instanceof MappingError)) {
				return;
			}

			try {
				boolean result = false;
				MappingError errorMessage = (MappingError) context;
				RegexMatcher matcher = errorMessage.matcher(message.getOriginalUri().toString());
				if (matcher.find()) {

					Long bitrate = AmpClient.Numbers.toLong(matcher.groupByName("bitrate"));
					Long startTime = AmpClient.Numbers.toLong(matcher.groupByName("starttime"));
					String trackName = null;

					// The track name is the run of word characters just before "=<startTime>" in
					// the URI. For example, Fragments(video=20000000) gives "video".
					RegexMatcher trackMatcher = MappingError.compile("(?<track>\\w*)\\=" + startTime).matcher(message.getOriginalUri().toString());

					if (trackMatcher.find()) {
						trackName = trackMatcher.groupByName("track");
					}

					// All three values are required, and the stream lookup uses the exact track
					// name. Properties are replaced only when both the bitrate and the start time
					// exist in that stream's maps.
					if (bitrate != null && startTime != null && trackName != null) {
						StreamIndex stream = manifest.getStreams().get(trackName);
						if (stream != null) {
							QualityLevel quality = stream.qualityLevels.get(bitrate);
							Chunk chunk = stream.chunks.get(startTime);

							if (quality != null && chunk != null) {
								SmoothStreamingMedia properties = new SmoothStreamingMedia(message);
								properties.setBitrate(bitrate);
								if (chunk.duration != null) {
									properties.setDuration((float) (long) chunk.duration);
								}
								VeriStreamStatus status = new VeriStreamStatus(5, 0.0f, 0.0f);
								properties.setStatus(status);

								// Here the track name is compared ignoring case. Names other than
								// video or audio get no CHUNK or media kind.
								if (trackName.equalsIgnoreCase("video")) {
									properties.getTypes().addAll(Arrays.asList(ResourceKind.CHUNK, ResourceKind.VIDEO));
								} else if (trackName.equalsIgnoreCase("audio")) {
									properties.getTypes().addAll(Arrays.asList(ResourceKind.CHUNK, ResourceKind.AUDIO));
								}
								message.setProperties(properties);
								result = true;
							}
						}
					}
				}
				// Logs once when any match or lookup failed; exceptions are logged separately
				// below, with their cause.
				if (!result) {
					LOG.error("Error populating url properties.");
				}
			} catch (Exception ex) {
				LOG.error("Error populating url properties.", ex);
			}
		}

	}

}
