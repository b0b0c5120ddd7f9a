/*
 * Holds the metadata attached to a MappedUri node: list index, VeriStream status, duration,
 * bitrate, streaming type and resource kinds, and renders it as text or HTML. Subclasses set
 * streamType in their constructor and may override getSize, as HlsUriProperties does to fall back
 * to an ancestor's bitrate. getFlags combines the audio and video kinds of the node and its
 * ancestors.
 */
package com.rensarix.media;

import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriProperties;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;
import com.rensarix.utils.b.HtmlTag;
import com.rensarix.utils.c.Pair;
import com.rensarix.veristream.VeriStreamStatus;

import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Set;

public class UriPropertiesBase implements UriProperties {
    protected final MappedUri node;
    /**
     * Stays false until setStatus is called; toHtml shows 'NA' instead of the status until then.
     */
    private boolean hasVeriStream = false;
    private VeriStreamStatus veriStream = VeriStreamStatus.DISABLED;
    /**
     * -1 until setIndex assigns a position.
     */
    private int index = -1;
    private float duration;
    /**
     * Protected so subclasses can read it; 0 when never set.
     */
    protected long bitrate;
    protected StreamingType streamType = StreamingType.UNKNOWN;
    /**
     * getTypes hands out this set itself, so callers such as M3U8Playlist.parse add kinds to it
     * directly.
     */
    private Set<ResourceKind> mediaCategories = new HashSet<ResourceKind>();

    public UriPropertiesBase(MappedUri node) {
        this.node = node;
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public final StreamingType getMediaType() {
        return this.streamType;
    }

    @Override
    public final boolean isActive() {
        return this.hasVeriStream;
    }

    @Override
    public final VeriStreamStatus getStatus() {
        return this.veriStream;
    }

    /**
     * Any status, DISABLED included, marks the properties as active.
     */
    @Override
    public final void setStatus(VeriStreamStatus status) {
        this.veriStream = status;
        this.hasVeriStream = true;
    }

    @Override
    public final float getWeight() {
        // The weight is the duration set by setDuration.
        return this.duration;
    }

    /**
     * Setter for duration associated with the Segment, playlist, etc.
     */
    public final void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * Returns the bitrate.
     */
    @Override
    public long getSize() {
        return this.bitrate;
    }

    public final void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public final Set<ResourceKind> getTypes() {
        return this.mediaCategories;
    }

    @Override
    public final Pair<Boolean, Boolean> getFlags() {
        // Reads kinds from node.getProperties() rather than this object's own set, so the node and
        // every visited ancestor must have non-null properties. The result is (audio, video): e.g.
        // a chunk tagged VIDEO under a manifest tagged AUDIO gives (true, true).
        boolean hasVideo = false;
        boolean hasAudio = false;

        // Add the flags for this node.
        hasAudio = this.node.getProperties().getTypes().contains(ResourceKind.AUDIO);
        hasVideo = this.node.getProperties().getTypes().contains(ResourceKind.VIDEO);

        // Now walk up the tree, adding the flags we have not yet seen.
        MappedUri p = this.node.getParent();
        while (p != null) {
            if (p.getProperties().getTypes().contains(ResourceKind.AUDIO)) {
                hasAudio = true;
            }
            if (p.getProperties().getTypes().contains(ResourceKind.VIDEO)) {
                hasVideo = true;
            }
            p = p.getParent();
            // Checked after moving to the parent, so the walk stops as soon as both flags are
            // found.
            if (hasAudio && hasVideo) {
               // All the flags we care about are true, so exit now.
               break;
            }
        }

        return new Pair<Boolean, Boolean>(hasAudio, hasVideo);
    }

    @Override
    public String toString() {
        // Kind order follows the HashSet, so it is not fixed.
        return "URIPropertiesBase{" +
                ", _hasVeriStream=" + hasVeriStream +
                ", _veriStream=" + veriStream.toString() +
                ", _duration=" + duration +
                ", _bitrate=" + bitrate +
                ", _URIPropertyFlags=" + Joiner.on(" | ").join(mediaCategories) +
                '}';
    }

    @Override
    public final HtmlTag toHtml() {
        // Bold label spans alternate with value spans for each field.
        HtmlTag tag = new HtmlTag("div")
                .appendChildren(
                        new HtmlTag("span").addStyles("font-weight", "bold").setContent(" Veristream: "),
                        new HtmlTag("span").setContent(hasVeriStream ? String.valueOf(veriStream) : "NA"),
                        new HtmlTag("span").addStyles("font-weight", "bold").setContent(" Duration: "),
                        new HtmlTag("span").setContent(String.valueOf(duration)),
                        new HtmlTag("span").addStyles("font-weight", "bold").setContent(" Bitrate: "),
                        new HtmlTag("span").setContent(String.valueOf(bitrate)),
                        new HtmlTag("span").addStyles("font-weight", "bold").setContent(" Flags: "),
                        new HtmlTag("span").setContent(Joiner.on("|").join(mediaCategories))
                );
        return tag;
    }
}
