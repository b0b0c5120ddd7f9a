package com.rensarix.communication.amp.events;

/**
 * Each constant carries a fixed numeric code, 0 through 24 with no gaps. Use getValue rather than
 * ordinal(), which matches these codes only while the declaration order stays as it is.
 */
public enum PlayerEvent
{
	PLAYER_FRAME_DROPS(0),

	PLAYER_FREEZE_FRAMES(1),
	
	/**
	 * Player buffer state
	 */
	PLAYER_BUFFERING_STATUS(2),
	
	/**
	 * User rating submitted
	 */
	USER_QUALITY_RATING(3),
	
	USER_QUALITY_ALARM(4),

	/**
	 * Buffer size changed
	 */
	PLAYER_BUFFER_SIZE_CHANGED(5),

	PLAYER_OPEN_URI(6),

	/**
	 * Generated when the player initiates playback.
	 */
	PLAYER_START(7),

	/**
	 * playing
	 */
	PlAYER_PLAYING(8),

	PLAYER_SEEK(9),

    /**
	 * playback pauses
	 */
	PLAYER_PAUSE(10),

    /**
	 * playback stops
	 */
	PLAYER_STOP(11),

    /**
	 * playback stops because of error
	 */
	PLAYER_FAIL(12),

    /**
	 * playback interrupted
	 */
	PLAYER_SUSPEND(13),

    /**
	 * playback interruption relieved
	 */
	PLAYER_RESUME(14),

	PLAYER_CODEC_ERROR(15),

    /**
	 * generated when a resolution switch occurs
	 */
	PLAYER_RES_CHANGE(16),

    /**
	 * The player audio language changed
	 */

	PLAYER_AUDIO_LANG_CHANGE(17),
	PLAYER_SUBTITLE_LANG_CHANGE(18),

    /**
	 * When the player completes downloading a segment
	 */
	PLAYER_SEGMENT_DOWNLOAD_END(19),

    /**
	 * When the player aborts the download of a requested segment
	 */
	PLAYER_SEGMENT_DOWNLOAD_ABORT(20),

	/**
	 * When the player detects a HLS manifest
	 */
	PLAYER_EVENT_PLAYBACK_HLS_MANIFEST(21),
	
	/**
	 * When the player detects a HLS key
	 */
	PLAYER_EVENT_PLAYBACK_HLS_KEY(22),

	/**
	 * When the player detects a HLS discontinuity
	 */
	PLAYER_EVENT_PLAYBACK_HLS_DISCONTINUITY(23),
		
	/**
	 * A stale manifest was detected
	 */
	STALE_MANIFEST_DETECTED(24);
	
	private final int value;
 
	private PlayerEvent(int value) {
        this.value = value;
    }
	
	/**
	 * Returns the code passed to the constructor, so renaming or reordering constants leaves it
	 * unchanged.
	 */
	public final int getValue(){
		return this.value;
	}
	
}
