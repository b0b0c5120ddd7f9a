/*
 * Keeps the table of URL mappings and answers lookups in both directions. mapChild gives each new
 * original URL the next id and registers the same MappedUri in three maps: by original URL, by
 * proxy URL and by id. The lookups each read one map, and findMapping reads the id map. Every
 * method is synchronized on the mapper, and that lock is what guards the plain HashMaps.
 */
package com.rensarix.proxy.amp;

import com.rensarix.utils.c.Pair;
import com.rensarix.utils.d.MappingError;
import com.rensarix.utils.url.Url;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps original URLs to URLs on the local proxy: http://127.0.0.1:&lt;port&gt;/&lt;id&gt;&lt;original path&gt;,
 * where the number id names the mapping. A request for a URL that was never handed out but carries
 * a known id (a relative reference resolved against a mapped manifest) is traced back to that
 * mapping by findMapping.
 */
public final class UriMapper {

    /**
     * Group 1 is the decimal id right after the host and group 2 is the rest of the path. The port
     * is optional, so proxy URLs match with or without one.
     */
    private static final Pattern MAPPED_PATH = Pattern.compile("^http://127\\.0\\.0\\.1(?::\\d+)?/(\\d+)(.*)$");

    private final AmpProxy proxy;
    /**
     * Starts at 1 and only grows. clear does not reset it, so ids issued after clear do not repeat
     * earlier ones.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Url, MappedUri> byOriginal = new HashMap<Url, MappedUri>();
    private final Map<Url, MappedUri> byMapped = new HashMap<Url, MappedUri>();
    private final Map<Integer, MappedUri> byId = new HashMap<Integer, MappedUri>();

    public UriMapper(AmpProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Maps an original URL as a root resource; a URL mapped before keeps its mapping.
     */
    public synchronized MappedUri map(Url original) {
        return mapChild(null, original);
    }

    /**
     * Maps an original URL listed by parent; a URL mapped before keeps its mapping (and parent).
     */
    public synchronized MappedUri mapChild(MappedUri parent, Url original) {
        // The first mapping of an original URL wins. A later call with a different parent returns
        // the old mapping with its old parent and uses up no id.
        MappedUri existing = byOriginal.get(original);
        if (existing != null) {
            return existing;
        }
        int id = nextId.getAndIncrement();
        Url mapped = new Url(String.format("http://127.0.0.1:%d/%d%s", proxy.getProxy().getPort(), id, original.getPath()));
        MappedUri mappedUri = new MappedUri(id, original, mapped, parent);
        byOriginal.put(original, mappedUri);
        byMapped.put(mapped, mappedUri);
        byId.put(id, mappedUri);
        return mappedUri;
    }

    public synchronized boolean containsMappedUri(Url mapped) {
        return byMapped.containsKey(mapped);
    }

    public synchronized MappedUri getByMappedUri(Url mapped) {
        return byMapped.get(mapped);
    }

    public synchronized boolean containsOriginalUri(Url original) {
        return byOriginal.containsKey(original);
    }

    public synchronized MappedUri getByOriginalUri(Url original) {
        return byOriginal.get(original);
    }

    /**
     * For a proxy URL that is not mapped itself: the mapping named by its id (the parent of the
     * resource asked for) and the first of the parent's child patterns that the resource's original
     * URL matches. Either may be null.
     */
    public synchronized Pair<MappedUri, MappingError> findMapping(Url url) {
        Matcher m = MAPPED_PATH.matcher(url.toString());
        // A URL that is not a proxy URL, or one whose id is unknown (for example after clear),
        // yields a pair of two nulls.
        if (!m.matches()) {
            return new Pair<MappedUri, MappingError>(null, null);
        }
        MappedUri parent = byId.get(Integer.valueOf(m.group(1)));
        if (parent == null) {
            return new Pair<MappedUri, MappingError>(null, null);
        }
        String original = parent.getOriginalUri().getPrefix() + m.group(2);
        for (MappingError pattern : parent.getPatterns()) {
            // Matched with find, so a pattern that is not anchored may match anywhere in the
            // rebuilt URL.
            if (pattern.matcher(original).find()) {
                return new Pair<MappedUri, MappingError>(parent, pattern);
            }
        }
        return new Pair<MappedUri, MappingError>(parent, null);
    }

    public synchronized void clear() {
        byOriginal.clear();
        byMapped.clear();
        byId.clear();
    }
}
