package com.rensarix.metrics.net;

import com.rensarix.metrics.network.NetworkType;

import java.net.InetAddress;

/**
 * Holds a resolved InetAddress together with the NetworkType it belongs to; neither has a setter,
 * so both stay as constructed.
 */
public final class ResolvedAddress {
  private final boolean valid;
  
  /**
   * @return the peer
   */
  public final NetworkType getPeer() {
    return peer;
  }

  /**
   * @return the address
   */
  public final InetAddress getAddress() {
    return address;
  }

  private NetworkType peer;
  private InetAddress address;
  
  /**
   * @return the valid
   */
  public final boolean isValid() {
    return valid;
  }

  public ResolvedAddress(boolean valid, NetworkType peer, InetAddress address) {
    // the flag is taken as passed in
    this.valid = valid;
    this.peer = peer;
    this.address = address;
  }
}
