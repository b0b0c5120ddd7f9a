package com.rensarix.android;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.rensarix.metrics.mediaplayer.StopReason;

/***
* Allows VideoView to be captured.
 * Use
 *
 *   IQPegasus.getInstance().setMediaPlayerAdapter(new AndroidVideoViewAdapter())
 *
 * Then call setVideoView(VideoView) on the adapter before calling start().
 * 
 */
public class AndroidVideoViewAdapter extends AndroidMediaPlayerAdapter {

	private VideoView videoView;

	/**
	 * Set the VideoView.
	 */
	public void setVideoView(VideoView videoView) {
		// A null view is stored as given. The listener setters below then throw
		// MediaPlayerNotSetException.
		this.videoView = videoView;
		// install wrapped default listeners so completion and errors are tracked
		if (videoView != null) {
			videoView.setOnCompletionListener(new ExtendedOnCompletionListener(null));
		}
		if (videoView != null) {
			videoView.setOnErrorListener(new ExtendedOnErrorListener(null));
		}
	}
	
	/**
	 * Return the VideoView
	 */
	public VideoView getVideoView() {
		return videoView;
	}
	
	/**
	 * Must call setVideoView(VideoView) before using.
	 */
	@Override
	public void start() throws MediaPlayerNotSetException{
		// The start is reported to the adapter before the view begins playback.
		this.onMediaPlayerStart();
		videoView.start();
	}
	
	/**
	 * Must call setVideoView(VideoView) before using.
	 */
	@Override
	public void stop() throws MediaPlayerNotSetException{
		// A stop is always reported with 0 and INTERRUPTED before playback is halted.
		this.onMediaPlayerStop(0, StopReason.INTERRUPTED);
		videoView.stopPlayback();
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) throws MediaPlayerNotSetException {
		if (videoView == null) {
            throw new MediaPlayerNotSetException();
        }
		// This replaces the wrapper installed by setVideoView with one around the caller's
		// listener.
		videoView.setOnCompletionListener(new ExtendedOnCompletionListener(onCompletionListener));
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) throws MediaPlayerNotSetException {
		if (videoView == null) {
            throw new MediaPlayerNotSetException();
        }
		videoView.setOnErrorListener(new ExtendedOnErrorListener(onErrorListener));
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) throws MediaPlayerNotSetException {
		if (videoView == null) {
            throw new MediaPlayerNotSetException();
        }
		videoView.setOnPreparedListener(new ExtendedOnPreparedListener(onPreparedListener));
    }
}
