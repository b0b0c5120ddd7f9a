/*
 * Base class for player integrations that turns playback callbacks into events on a Guava
 * EventBus. Subclasses supply the current position, bitrate and buffer size through the abstract
 * getters. Callers invoke the onMediaPlayer hooks, and each hook builds a PlayerEvent of a
 * matching kind, optionally with alternating key and value arguments such as "pos" in
 * milliseconds, and posts it. Until setEventBus supplies a bus, or after it is set to null, every
 * hook returns without doing anything, so events raised before wiring are lost rather than queued.
 */
package com.rensarix.metrics.mediaplayer;

import com.rensarix.media.MediaCategoryType;
import com.rensarix.metrics.events.PlayerEvent;

import com.google.common.eventbus.EventBus;

public abstract class MediaPlayerAdapter {
  
  /**
   * Buffer fill levels; only the integer code, from 0 for unknown to 3 for full, is placed in
   * buffer status events.
   */
  public enum BufferingStatus {
    BUFFERING_STATUS_UNKNOWN (0),
    BUFFERING_STATUS_EMPTY (1),
    BUFFERING_STATUS_PARTIAL (2),
    BUFFERING_STATUS_FULL (3);
    
    private final int code;
    
    private BufferingStatus(int c) {
        code = c;
    }

    public final int getCode() {
        return code;
    }
  }
  
  /**
   * Shared by all hooks and left protected so subclasses can post their own events on the same
   * bus; null means events are dropped.
   */
  protected EventBus _eventBus;
  
  /**
   * Leaves the bus null, so setEventBus must be called before any event is delivered.
   */
  public MediaPlayerAdapter() {
  }

  /**
   * May be called again at any time to redirect later events; passing null silences the adapter.
   */
  public void setEventBus(EventBus eventBus)
  {
      _eventBus = eventBus;
  }
  
  /**
   * Not called in this class; each subclass reports these values from its own player.
   */
  abstract public long getCurrentPlaybackPositionMs();
  abstract public long getCurrentPlaybackBitrate();
  abstract public long getCurrentPlayerBufferSize();
  
  /**
   * The pos key carries the total played time, not the current position, and a null reason is
   * replaced by StopReason.UNKNOWN so the event always holds a reason.
   */
  public void onMediaPlayerStop(int totalPlayedMs, StopReason reason) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(
          PlayerEvent.PlayerEventKind.PLAYER_STOP,
          "pos", totalPlayedMs,
          "reason", reason != null ? reason : StopReason.UNKNOWN
          )
      );
    }
  }
  
  public void onMediaPlayerStart() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_START));
    }
  }
  
  /**
   * The timestamp is sent under the same pos key that other hooks use for positions.
   */
  public void onMediaPlayerPause(int timestamp) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(
          PlayerEvent.PlayerEventKind.PLAYER_PAUSE,
          "pos", timestamp)
      );
    }
  }
  
  /**
   * Posts a bare event with no position or speed.
   */
  @Deprecated
  public void onMediaPlayerRewind() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_REWIND));
    }
  }
  
  @Deprecated
  public void onMediaPlayerFastForward () {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_FASTFORWARD));
    }
  }
  
  public void onMediaPlayerMute() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_MUTE));
    }
  }
  
  public void onMediaPlayerUnmute() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_UNMUTE));
    }
  }
  
  public void onMediaPlayerSetVolume(double volume) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_VOLUME));
    }
  }
  
  public void onMediaPlayerPlaybackComplete() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_PLAYBACK_COMPLETE));
    }
    
  }
  
  public void onMediaPlayerPlaybackError(Exception exception) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_PLAYBACK_ERROR));
    }
  }
  
  public void onMediaPlayerPrepared() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_PREPARED));
    }
  }
  
  /**
   * The frame count goes under the count key, the same key the freeze frame event uses.
   */
  public void onMediaPlayerFramesDropped (int frames) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_FRAMES_DROPPED,
          "count", frames));
    }
  }
  
  public void onMediaPlayerFreezeFrame (int frames) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_FREEZE_FRAMES,
          "count", frames));
    }
  }
  
  /**
   * Calls status.getCode(), so a null status throws NullPointerException whenever a bus is set;
   * with no bus the status is never read.
   */
  public void onMediaPlayerBufferStatusUpdate(int currentPosMS, BufferingStatus status) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_BUFFER_STATUS_UPDATE,
          "pos", currentPosMS,
          "status", status.getCode()));
    }
  }
  
  public void onMediaPlayerOpenUri(String uri) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_OPEN_URI,
          "uri", uri));
    }
  }
  
  /**
   * The category is posted as the enum object itself, unlike buffering status, which is reduced to
   * its code.
   */
  public void onMediaPlayerPlaying(MediaCategoryType category, int initialPosMS) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_PLAYING,
          "pos", initialPosMS,
          "cat", category));
    }
  }
  
  /**
   * Carries both the position before the seek and the requested target, so listeners can compute
   * the jump, for example 10000 to 45000 is a 35 second skip forward.
   */
  public void onMediaPlayerSeek(int currentPosMS, int targetPosMS) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_SEEK,
          "pos", currentPosMS,
          "targetpos", targetPosMS));
    }
  }
  
  /**
   * Pairs the failure message with the position at which playback failed.
   */
  public void onMediaPlayerFail(int currentPosMS, String message) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_FAIL,
          "pos", currentPosMS,
          "message", message));
    }
  }
  
  public void onMediaPlayerSuspend(int currentPosMS) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_SUSPEND,
          "pos", currentPosMS));
    }
  }
  
  public void onMediaPlayerResume(int currentPosMS) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_RESUME,
          "pos", currentPosMS));
    }
  }
  
  public void onMediaPlayerCodecError() {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_CODEC_ERROR));
    }
  }
  
  /**
   * Width and height are posted as separate keys rather than one combined value.
   */
  public void onMediaPlayerVideoResolutionChange(int width, int height) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_VIDEO_RES_CHANGE,
          "width", width,
          "height", height));
    }
  }
  
  public void onMediaPlayerAudioLanguageChange(String language) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_AUDIO_LANG_CHANGE,
          "lang", language));
    }
  }
  
  public void onMediaPlayerSubtitleLanguageChange(String language) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_SUBTITLE_LANG_CHANGE,
          "lang", language));
    }
  }
  
  /**
   * Posts success, byte count, duration and sequence number together, so one event describes a
   * whole segment fetch whether or not it succeeded.
   */
  public void onMediaPlayerSegmentDownload(String uri, boolean success, int byteCount, int duration, int sequence) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_SEGMENT_DOWNLOAD,
          "uri", uri,
          "success", success,
          "size", byteCount,
          "duration", duration,
          "seq", sequence));
    }
  }
  
  /**
   * The hlsversion key carries the playlist version alongside its bitrate, duration and sequence.
   */
  public void onMediaPlayerHLSManifestDownload(String uri, int bitrate, int duration, int sequence, int hlsVersion) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_HLS_MANIFEST_DOWNLOAD,
          "uri", uri,
          "bitrate", bitrate,
          "duration", duration,
          "seq", sequence,
          "hlsversion", hlsVersion));
    }
  }
  
  public void onMediaPlayerHLSKey(String uri, String encoding, int sequence) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_HLS_KEY,
          "uri", uri,
          "encoding", encoding,
          "seq", sequence));
    }
  }
  
  /**
   * Posts the sequence numbers on each side of the break under pseq and nseq.
   */
  public void onMediaPlayerHLSDiscontinuity(int previousSequence, int nextSequence) {
    if (_eventBus != null) {
      _eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_HLS_DISCONTINUITY,
          "pseq", previousSequence,
          "nseq", nextSequence));
    }
  }

}
