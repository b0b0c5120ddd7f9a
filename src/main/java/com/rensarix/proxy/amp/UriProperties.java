/*
 * The descriptive state attached to each MappedUri, which is swapped in through setProperties and
 * rendered into the mapping's HTML row by toHtml. Index and status can be set through this
 * interface; everything else is read-only here.
 */
package com.rensarix.proxy.amp;

import com.rensarix.media.StreamingType;
import com.rensarix.utils.b.HtmlTag;
import com.rensarix.utils.c.Pair;
import com.rensarix.veristream.VeriStreamStatus;

import java.util.Set;

/**
 * What is known about one mapped resource: its kinds, stream type, position in its playlist,
 * duration (weight), bitrate (size) and VeriStream status.
 */
public interface UriProperties {

    /**
     * Kinds a resource can carry. VIRGIN_PROPERTIES marks the placeholder properties of a new
     * mapping that nothing has described yet.
     */
    enum ResourceKind {
        MANIFEST,
        CHUNK,
        AUDIO,
        VIDEO,
        EXCLUDE_FROM_METRICS,
        VIRGIN_PROPERTIES
    }

    int getIndex();

    void setIndex(int index);

    StreamingType getMediaType();

    boolean isActive();

    VeriStreamStatus getStatus();

    void setStatus(VeriStreamStatus status);

    float getWeight();

    long getSize();

    /**
     * Callers change the returned set in place; MappedUri's constructor adds VIRGIN_PROPERTIES to
     * it directly.
     */
    Set<ResourceKind> getTypes();

    /**
     * (has audio, has video), taking the resource's ancestors into account.
     */
    Pair<Boolean, Boolean> getFlags();

    HtmlTag toHtml();
}
