/*
 * Manifest that can be serialized to bytes and emptied of entries.
 */
package com.rensarix.media;

public interface ManifestSource {

    public byte[] toBytes() throws Exception;

    public void clear();
}
