/*
 * Holds one entry of the proxy's URL mapping plus the facts attached to it as the proxy learns
 * about the resource. UriMapper creates it and assigns its id, which findMapping later reads back
 * out of a proxy URL. The patterns are what findMapping tests a child's original URL against.
 * Properties, label and callback can be replaced at any time through volatile fields, with no
 * further locking. buildHeaderRow and toHtml produce matching rows of an HTML table.
 */
package com.rensarix.proxy.amp;

import com.rensarix.media.UriPropertiesBase;
import com.rensarix.utils.b.HtmlTag;
import com.rensarix.utils.d.MappingError;
import com.rensarix.utils.url.Url;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One original URL and the local proxy URL it is served under, with its parent (the manifest that
 * listed it), its properties, the origin address label and the URL patterns of expected children.
 * Identity (equals, hashCode) is the pair of URLs; everything else may change.
 */
public final class MappedUri {

    /**
     * A do-nothing callback used in place of null, so the stored callback can be invoked without a
     * null check.
     */
    private static final UriCallback NO_CALLBACK = new UriCallback() {
        @Override
        public void onMapped(MappedUri uri, Object context) {
        }
    };

    private final int id;
    private final Url originalUri;
    private final Url mappedUri;
    private final MappedUri parent;
    /**
     * Starts as placeholder properties tagged VIRGIN_PROPERTIES and is replaced as a whole by
     * setProperties.
     */
    private volatile UriProperties properties;
    private volatile String label = "";
    private volatile UriCallback callback = NO_CALLBACK;
    /**
     * Copy-on-write, so findMapping can iterate while addPattern appends from another thread
     * without the mapper's lock. Each iteration sees the list as it was when the iteration began.
     */
    private final List<MappingError> patterns = new CopyOnWriteArrayList<MappingError>();

    /**
     * Package-private: mappings are made through UriMapper, which assigns the id and registers the
     * mapping in its lookup maps.
     */
    MappedUri(int id, Url originalUri, Url mappedUri, MappedUri parent) {
        this.id = id;
        this.originalUri = originalUri;
        this.mappedUri = mappedUri;
        this.parent = parent;
        UriPropertiesBase virgin = new UriPropertiesBase(this);
        virgin.getTypes().add(UriProperties.ResourceKind.VIRGIN_PROPERTIES);
        this.properties = virgin;
    }

    final int getId() {
        return id;
    }

    public Url getOriginalUri() {
        return originalUri;
    }

    public Url getMappedUri() {
        return mappedUri;
    }

    public MappedUri getParent() {
        return parent;
    }

    public UriProperties getProperties() {
        return properties;
    }

    public void setProperties(UriProperties properties) {
        this.properties = properties;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public UriCallback getCallback() {
        return callback;
    }

    public void setCallback(UriCallback callback) {
        this.callback = callback == null ? NO_CALLBACK : callback;
    }

    /**
     * Registers a regular expression that URLs of children of this mapping may match.
     */
    public void addPattern(String regex) {
        // Patterns are kept in insertion order, and findMapping takes the first one that matches,
        // so a broad pattern added early hides narrower ones added later.
        patterns.add(MappingError.compile(regex));
    }

    final List<MappingError> getPatterns() {
        return patterns;
    }

    /**
     * The column order must stay in step with the cells toHtml emits.
     */
    public static HtmlTag buildHeaderRow() {
        return new HtmlTag("tr").appendChildren(
                new HtmlTag("td").addStyles("font-weight", "bold").setContent("Original URI"),
                new HtmlTag("td").addStyles("font-weight", "bold").setContent("Mapped URI"),
                new HtmlTag("td").addStyles("font-weight", "bold").setContent("Origin Address"),
                new HtmlTag("td").addStyles("font-weight", "bold").setContent("Properties"));
    }

    public HtmlTag toHtml() {
        // The last cell nests whatever HTML the current properties produce, so a row reflects the
        // properties at the moment it is built.
        return new HtmlTag("tr").appendChildren(
                new HtmlTag("td").setContent(String.valueOf(originalUri)),
                new HtmlTag("td").setContent(String.valueOf(mappedUri)),
                new HtmlTag("td").setContent(label),
                new HtmlTag("td").appendChildren(properties.toHtml()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MappedUri)) {
            return false;
        }
        MappedUri other = (MappedUri) obj;
        // Only the URL pair counts, so changing the properties, label or callback never alters
        // equality or the hash of a mapping stored in a hashed collection.
        return originalUri.equals(other.originalUri) && mappedUri.equals(other.mappedUri);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps the two methods
        // consistent.
        return Arrays.hashCode(new Object[] {originalUri, mappedUri});
    }

    @Override
    public String toString() {
        return "MappedUri{" + originalUri + " -> " + mappedUri + ", label=" + label + ", " + properties + '}';
    }
}
