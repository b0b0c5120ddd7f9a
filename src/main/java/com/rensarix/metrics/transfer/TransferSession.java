/*
 * Groups the per-request transfer records of one mapped URI, optionally linked to a parent session
 * to form a chain. Requests are kept in a map ordered by insertion and keyed by an integer.
 * Equality and hashing look only at the summary and the parent, so adding or changing requests
 * never alters a session's identity in sets or maps.
 */
package com.rensarix.metrics.transfer;

import com.rensarix.communication.amp.client.AmpClient.AMPConfigurationResultEvent;
import com.rensarix.proxy.amp.MappedUri;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TransferSession implements Serializable {
  private MappedUri summary;
  private TransferSession parent;
  /**
   * LinkedHashMap, so iteration follows the order in which entries were added; getRequests hands
   * out this same map, and callers add entries to it directly.
   */
  private Map<Integer, UriRequestDetails> requests;
  
  public final MappedUri getSummary() {
    return summary;
  }

  public final void setSummary(MappedUri summary) {
    this.summary = summary;
  }

  public final void setParent(TransferSession transferSession) {
    parent = transferSession;
  }

  public final Map<Integer, UriRequestDetails> getRequests() {
    return requests;
  }

  public TransferSession() {
    requests = new LinkedHashMap<Integer, UriRequestDetails>();
  }

  /**
   * Matches equals by hashing only summary and parent; Arrays.hashCode calls the parent's
   * hashCode, so the hash folds in the whole parent chain, and a null field contributes 0.
   */
  @Override
  public final int hashCode() {
    return Arrays.hashCode(new Object[]{summary, parent});
  }

  @Override
  public final boolean equals(Object obj) {
    if(this == obj)
      return true;
    if(obj == null || getClass() != obj.getClass())
      return false;
    
    TransferSession that = (TransferSession)obj;
    // Sessions with equal summaries still differ when their parents differ.
    return AMPConfigurationResultEvent.Equality.areEqual(summary, that.summary) &&
           AMPConfigurationResultEvent.Equality.areEqual(parent, that.parent);
  }
}
