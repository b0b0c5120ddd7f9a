// Stand-in for ExoPlayer 1.x's TrackRenderer: prepares its source and reports a duration; renders nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

   public static final long UNKNOWN_TIME_US = -1;

   protected static final int STATE_UNPREPARED = 0;
   protected static final int STATE_PREPARED = 1;

   private int state = STATE_UNPREPARED;

   /** Called by the player on its internal thread. */
   final int prepare(long positionUs) throws ExoPlaybackException {
      state = doPrepare(positionUs);
      return state;
   }

   final void release() {
      onReleased();
      state = STATE_UNPREPARED;
   }

   protected abstract int doPrepare(long positionUs) throws ExoPlaybackException;

   protected abstract long getDurationUs();

   protected void onReleased() {
   }

   @Override
   public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
      // No messages are handled by default.
   }
}
