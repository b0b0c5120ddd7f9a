/*
 * Describes a player event as a kind plus an optional property map. The one-argument constructor
 * leaves the map null, so readers must check getProperties before using it.
 */
package com.rensarix.metrics.events;

import java.util.HashMap;
import java.util.Map;

public final class PlayerEvent
{
	private final Map<String, Object> properties;

	public final Map<String, Object> getProperties()
	{
		return properties;
	}

	private final PlayerEventKind type;

	public final PlayerEventKind getType()
	{
		return type;
	}

	public PlayerEvent(PlayerEventKind type)
	{
		this.properties = null;
		this.type = type;
	}

	// Properties are given as alternating key/value pairs
	public PlayerEvent(PlayerEventKind type, Object... properties)
	{
		this.properties = new HashMap<String, Object>();

		// With an odd argument count, the last key has no value and index + 1 runs past the array,
		// which throws. A non-String key fails the cast. A repeated key keeps its last value, e.g.
		// ("pos", 5, "pos", 7) gives {pos=7}.
		for (int index = 0; index < properties.length; index += 2)
		{
			this.properties.put((String) properties[index], properties[index + 1]);
		}

		this.type = type;
	}

	public static enum PlayerEventKind
	{
		PLAYER_STOP,
		PLAYER_PAUSE,
		PLAYER_REWIND,
		PLAYER_FASTFORWARD,
		PLAYER_MUTE,
		PLAYER_UNMUTE,
		PLAYER_VOLUME,
		PLAYER_PLAYBACK_COMPLETE,
		PLAYER_PLAYBACK_ERROR,
		PLAYER_PREPARED,
		PLAYER_FRAMES_DROPPED,
		PLAYER_FREEZE_FRAMES,
		PLAYER_BUFFER_STATUS_UPDATE,
		PLAYER_OPEN_URI,
		PLAYER_START,
		PLAYER_SEEK,
		PLAYER_PLAYING,
		PLAYER_SUSPEND,
		PLAYER_RESUME,
		PLAYER_CODEC_ERROR,
		PLAYER_VIDEO_RES_CHANGE,
		PLAYER_AUDIO_LANG_CHANGE,
		PLAYER_SUBTITLE_LANG_CHANGE,
		PLAYER_SEGMENT_DOWNLOAD,
		PLAYER_HLS_MANIFEST_DOWNLOAD,
		PLAYER_HLS_KEY,
		PLAYER_HLS_DISCONTINUITY,
		PLAYER_FAIL;

		public static PlayerEventKind[] allValues()
		{
			return values().clone();
		}
	}

}
