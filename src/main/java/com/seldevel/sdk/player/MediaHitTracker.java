/*
 * Player observer that reports playback to ApiManager: media-mark events are sent as media marks,
 * and position callbacks trigger a media hit every 30 units. The latest value from onPosition is
 * cached and reused as the position of each mark sent by onEvent. A mark response containing
 * "Concurrent" runs onConcurrent on each live ConcurrencyListener. Which reports happen is chosen
 * by the flags bits.
 */
package com.seldevel.sdk.player;

import android.text.TextUtils;
import android.view.View;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.ApiManager.ErrorType;
import com.seldevel.sdk.api.ApiManager.ResponseWrapper;
import com.seldevel.sdk.api.ApiManager.TypedCallback;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.catalog.MediaFile;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.player.PlayerTypes.PlayerError;
import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class MediaHitTracker implements PlayerObserver {

	private Media media;
	private MediaFile mediaFile;
	/**
	 * Last value passed to onPosition, used as the position of media marks.
	 */
	private int position;
	private int lastHitPosition = 0;
	private int progressTicks = 0;
	private int lastTicks = 0;
	/**
	 * Weakly held; listeners are registered by adding to this public list directly.
	 */
	public List<WeakReference<ConcurrencyListener>> listeners;
	// 0x1 sends media marks, 0x10 sends hits by position, 0x100 ignores positions, 0x1000 sends hits by tick count
	public int flags = 0;
	private MediaTrackerCallback callback;
	
	public String sessionToken = null;
	
	public MediaHitTracker (Media media , MediaFile mediaFile , MediaTrackerCallback callback) {
		super();
		this.media = media;
		this.mediaFile = mediaFile;
		this.listeners = new ArrayList<WeakReference<ConcurrencyListener>>();
		// 0x11 sets the 0x1 and 0x10 bits, so by default marks and position-based hits are sent.
		this.flags = 0x11;
		this.callback = callback;
	}

	@Override
	public void onError(PlayerError error, String description) {
	}

	@Override
	public final void onEvent(PlayerEvent event) {
		if (event.equals(PlayerEvent.init) || event.equals(PlayerEvent.viewSizeChanged)) {
			return;
		}
		
		// Captured before the asynchronous call, so the success log reports the position that was
		// sent.
		final int position = this.position;
		
		if ((flags & 0x1) != 0 && event.isMediaMark()) {
			String entityId = this.media.getId();
			
			// A non-empty session token replaces the media id as the entity id, and is also passed
			// on its own.
			if (sessionToken != null && !sessionToken.isEmpty()) {
				entityId = sessionToken;
			}
			
			ApiManager.getInstance().mediaMark(entityId, this.mediaFile.getId(), this.media.getTypeId(), position, event.toString(), this.sessionToken, new TypedCallback<String>() {
				
				@Override
				public void onSuccess(ResponseWrapper<String> responseWrapper) {
					if (!TextUtils.isEmpty(responseWrapper.getResponse()) && responseWrapper.getResponse().contains("Concurrent")) {
						notifyConcurrentListeners();
					}
					
					SeldevelSDK.getInstance();
					Logger.debug(getClass().getName() , "mrdia mark response " + responseWrapper.getResponse());
					SeldevelSDK.getInstance();
					Logger.info(getClass().getName() , "media mark " + event.name() + " was sent at " + position);
				}
				
				@Override
				public void onError(ErrorType error) {
					SeldevelSDK.getInstance();
					Logger.error(getClass().getName() , "media mark wasn't send " + error.toString());
				}
			});
		}
	}

	@Override
	public final void onPosition(final int position) {
		if ((flags & 0x100) == 0) {
			this.position = position;
						
			// Measured in either direction, so a backward jump counts too: with lastHitPosition
			// 30, a position of 60 or of 0 sends a hit and becomes the new reference.
			if (Math.abs(this.position - lastHitPosition) >= 30) {
				lastHitPosition = position;
				if ((flags & 0x10) != 0) {
					sendHit(position);
				}
			}
		}
	
		// Counts calls rather than values: every 30th call sends a hit whose position is the call
		// count, for example 30, then 60.
		if ((flags & 0x1000) != 0) {
			++progressTicks;
			
			if (Math.abs(progressTicks - lastTicks) >= 30) {
				lastTicks = progressTicks;
				this.sendHit(lastTicks);
			} 
		}
	}
	
	private void sendHit (final int position) {
		ApiManager.getInstance().mediaHit(this.media.getId(), this.mediaFile.getId(), this.media.getTypeId(), position, this.sessionToken, new TypedCallback<String>() {
			
			@Override
			public void onSuccess(ResponseWrapper<String> responseWrapper) {
				SeldevelSDK.getInstance();
				Logger.info(getClass().getName() , "Media hit sent at " + position);
			}
			
			@Override
			public void onError(ErrorType error) {
				SeldevelSDK.getInstance();
				Logger.error(getClass().getName() , "media hit wasn't send " + error.toString());
			}
		});
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onView(View view) {
	}
	
	/**
	 * Null and cleared references are collected and removed after the loop.
	 */
	private void notifyConcurrentListeners () {
		List<WeakReference<ConcurrencyListener>> gcd = new ArrayList<WeakReference<ConcurrencyListener>>();
		
		for (WeakReference<ConcurrencyListener> listenerRef : this.listeners) {
			if (listenerRef != null && listenerRef.get() != null) {
				ConcurrencyListener listener = listenerRef.get();
				listener.onConcurrent();
			} else {
				gcd.add(listenerRef);
			}
		}
		
		this.listeners.removeAll(gcd);
	}
	
	public interface MediaTrackerCallback {
		
	}
}
