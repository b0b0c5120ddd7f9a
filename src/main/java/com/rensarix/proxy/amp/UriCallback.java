/*
 * The callback contract that MappedUri stores; MappedUri falls back to a no-op when none is set.
 */
package com.rensarix.proxy.amp;

/**
 * Told when a child of the mapping it is set on has been mapped. The context is the pattern of the
 * parent that the child's URL matched, or null.
 */
public interface UriCallback {
    void onMapped(MappedUri uri, Object context);
}
