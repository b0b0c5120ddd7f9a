package com.rensarix.media.hls;

import com.rensarix.media.StreamingType;
import com.rensarix.media.UriPropertiesBase;
import com.rensarix.proxy.amp.MappedUri;

public final class HlsUriProperties extends UriPropertiesBase {

	public HlsUriProperties(MappedUri node) {
		super(node);
		this.streamType = StreamingType.HLS;
	}

    @Override
    public final long getSize() {
        // If the bitrate is 0, this chunk might be offset; walk up the tree until we find an ancestor with
        // a manifest record locating us in a stream.

        if(this.bitrate == 0){
            MappedUri p = node.getParent();
            while (p != null) {
                if(p.getProperties().getSize() != 0){
                    return p.getProperties().getSize();
                }
                p = p.getParent();
            }
        }
        return this.bitrate;
    }
}
