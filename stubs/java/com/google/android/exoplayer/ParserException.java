// Stand-in for ExoPlayer 1.x's ParserException: thrown when a manifest or playlist cannot be parsed.
package com.google.android.exoplayer;

import java.io.IOException;

public final class ParserException extends IOException {

   public ParserException(String message) {
      super(message);
   }

   public ParserException(Throwable cause) {
      super(cause);
   }
}
