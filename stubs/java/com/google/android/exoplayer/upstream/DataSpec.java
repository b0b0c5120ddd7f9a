// Stand-in for ExoPlayer 1.x's DataSpec: names the data to read.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

   /**
    * Carries only the URI; ExoPlayer's DataSpec also holds position, length, key and flags.
    */
   public final Uri uri;

   public DataSpec(Uri uri) {
      this.uri = uri;
   }

   @Override
   public String toString() {
      return "DataSpec[" + uri + "]";
   }
}
