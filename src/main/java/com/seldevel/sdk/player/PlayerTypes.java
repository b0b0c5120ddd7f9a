/*
 * Enumerations for player state, events and errors. Each event carries a mark flag; the eight
 * flagged true, first_play through swoosh, are the ones MediaHitTracker sends as media marks when
 * its 0x1 bit is set.
 */
package com.seldevel.sdk.player;

public final class PlayerTypes {
	public enum PlayerState {
		IS_PLAYING , PAUSED , STOPPED , INIT , STATE_ERROR , PREPARED
	}
	
	public enum PlayerEvent {
		first_play(true) , play(true) , pause(true) , stop(true) , finish(true) , load(true) , bitrate_changed(true) , swoosh(true) ,
		init(false) , enter_fullScreen(false) , exit_fullScreen(false) , buffering_start(false) , buffering_end(false) , viewCreated(false) , viewDestroyed(false) , viewSizeChanged(false) , playerDestroyed(false), langInfoAvailable(false);
		
		private boolean mark;
		
		private PlayerEvent (boolean mark) {
			this.mark = mark;
		}
		
		public final boolean isMediaMark () {
			return this.mark;
		}
	}
	
	public enum PlayerError {
		no_connection , no_drm ,  unkonwn , player_not_loaded
	}	
}
