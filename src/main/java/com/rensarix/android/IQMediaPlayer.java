/*
 * Extends the platform MediaPlayer so that starting and stopping playback also post PlayerEvent
 * notices to a Guava EventBus. Every other override passes straight to the superclass, except
 * setOnPreparedListener, which wraps its listener. The bus must be supplied through setEventBus
 * before start() or stop() is called, because both post to it without a null check.
 */
package com.rensarix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.rensarix.metrics.events.PlayerEvent;

import com.google.common.eventbus.EventBus;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * First shot at a wrapper MediaPlayer
 *  
 */
public class IQMediaPlayer extends MediaPlayer {
	/**
	 * Shared by start and stop; only setEventBus assigns it.
	 */
	private EventBus eventBus;
    
    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Posted after super.start(), so if the platform throws IllegalStateException, no start
        // event reaches the bus.
        eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_START));
    }

    @Override
    public void stop() throws IllegalStateException
    {
        super.stop();
        // Same order as start: the stop event is posted only after the platform stop has returned.
        eventBus.post(new PlayerEvent(PlayerEvent.PlayerEventKind.PLAYER_STOP));
    }

    @Override
    public void pause() throws IllegalStateException {
        // Pause posts no event; start and stop are the only calls reported.
        super.pause();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
    }
    
    @Override
    public void prepareAsync() throws IllegalStateException {
        super.prepareAsync();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        super.seekTo(msec);
    }

    @Override
    public void reset()
    {
        super.reset();
    }
    
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // The listener is called through a wrapper; a null listener clears the platform
        // listener instead.
        if (listener == null) {
            // A null is passed straight through to remove any earlier listener, instead of
            // wrapping a null that would fail when called.
            super.setOnPreparedListener(null);
            return;
        }
        super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The wrapper forwards the same MediaPlayer the platform passes in, so the
				// caller's listener sees the same argument.
				listener.onPrepared(mp);
			}
		});
    }
    
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(listener);
    }
    
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        super.setOnBufferingUpdateListener(listener);
    }
    
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        super.setOnSeekCompleteListener(listener);
    }
    
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        super.setOnVideoSizeChangedListener(listener);
    }
    
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        super.setOnInfoListener(listener);
    }

	public void setEventBus(EventBus eventBus) {
		// Must run before start() or stop().
		this.eventBus = eventBus;
	}

	@Override
    public void setDataSource(Context c, Uri u) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
	super.setDataSource(c, u);
    }
    
    @Override
    public void setDataSource(Context c, Uri u, Map<String, String> m) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
	// http headers for the HTTP.
	super.setDataSource(c, u, m);
    }
    
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
	super.setDataSource(path);
    }
    
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
	super.setDataSource(fd);
    }
    
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
	super.setDataSource(fd, offset, length);
    }
}
