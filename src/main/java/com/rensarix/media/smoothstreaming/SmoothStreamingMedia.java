/*
 * URI properties for Smooth Streaming resources, with the stream type preset to SMOOTHSTREAMING.
 */
package com.rensarix.media.smoothstreaming;

import com.rensarix.media.StreamingType;
import com.rensarix.media.UriPropertiesBase;
import com.rensarix.proxy.amp.MappedUri;

public final class SmoothStreamingMedia extends UriPropertiesBase {

	public SmoothStreamingMedia(MappedUri url) {
		super(url);
		this.streamType = StreamingType.SMOOTHSTREAMING;
	}
}
