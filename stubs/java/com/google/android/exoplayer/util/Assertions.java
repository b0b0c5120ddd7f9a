// Stand-in for ExoPlayer 1.x's Assertions: argument and state checks that throw on failure.
package com.google.android.exoplayer.util;

/**
 * Offers only two checks; ExoPlayer's Assertions also has checkArgument and overloads that take a
 * message.
 */
public final class Assertions {

   private Assertions() {
   }

   public static void checkState(boolean expression) {
      if (!expression) {
         throw new IllegalStateException();
      }
   }

   public static <T> T checkNotNull(T reference) {
      if (reference == null) {
         throw new NullPointerException();
      }
      return reference;
   }
}
