/*
 * Reasons why playback stopped, each with an integer code; MediaPlayerAdapter substitutes UNKNOWN
 * when no reason is given.
 */
package com.rensarix.metrics.mediaplayer;

import java.util.HashMap;
import java.util.Map;

public enum StopReason {
  UNKNOWN   (0),
  END    (1),
  INTERRUPTED    (2);

  private final int code;
  
  /**
   * Filled once by the static block, with each constant stored under its code.
   */
  private static final Map<Integer, StopReason> codeLookup =
        new HashMap<Integer, StopReason>();

  static { for (StopReason s : values()) codeLookup.put(s.code, s); }
  
  private StopReason(int c) {
      code = c;
  }

  public final int getCode() {
      return code;
  }
  
}
