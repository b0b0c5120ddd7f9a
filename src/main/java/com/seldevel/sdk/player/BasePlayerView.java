/*
 * Abstract player base that drives a once-per-second tick timer on the main looper and fans player
 * callbacks out to weakly held observers. Subclasses implement prepare, release, isPlaying,
 * getDuration and getPosition. setMedia resets the timer and calls prepare, and play, pause and
 * stop start or halt the timer while emitting matching events. The view is itself a
 * PlayerObserver, so a subclass reports through onError, onEvent and onProgress, which update
 * internal flags and then forward to every live listener, pruning cleared weak references
 * afterwards.
 */
package com.seldevel.sdk.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.player.PlayerTypes.PlayerError;
import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;
import com.seldevel.sdk.player.PlayerTypes.PlayerState;
import com.seldevel.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePlayerView implements PlayerObserver {

	/**
	 * Held weakly so the view never keeps an observer alive; each broadcast iterates a snapshot
	 * and then drops references whose target was collected.
	 */
	protected List<WeakReference<PlayerObserver>> listeners;
	
	protected RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1 , -1);
		
	public PlayerState state = PlayerState.INIT;
	
	protected TimerHandler timerHandler; 
	
	protected int lastPosition = 0;
	
	protected String filePath;
	
	public Media media;
	public boolean loadRequested;
	
	public Context context;
	
	protected boolean released;
	protected boolean started;
	
	protected boolean buffering = false;
	protected boolean playerDestroyed = false;
	
	public BasePlayerView(Context context) {
		super();
		this.context = context;
		this.listeners = new ArrayList<WeakReference<PlayerObserver>>();
	}
	
	/**
	 * Resets the tick timer before prepare, so ticks from the previous media do not carry over to
	 * the new one.
	 */
	public void setMedia (Media media , String filePath) {
		
		this.media = media;
		this.filePath = filePath;
		SeldevelSDK.getInstance();
		Logger.debug(getClass().getName() , String.format("setting media to - %s, file_path - %s" ,media, filePath));	
		this.getHandler();
		this.prepare();
	}
	
	/**
	 * Reuses an existing timer by dropping all its pending ticks and runnables and zeroing the
	 * count, or creates one on first use; the owner reference is refreshed so ticks report to this
	 * view.
	 */
	private void getHandler () {
		if (this.timerHandler != null) {
			this.timerHandler.removeCallbacksAndMessages(null);
			this.timerHandler.ticks = 0;
			this.timerHandler.owner = new WeakReference<BasePlayerView>(this);
		} else {
			this.timerHandler = new TimerHandler(this);
		}
	}
	
	/**
	 * Each live observer gets onView with the new view and then a viewCreated event; the lock is
	 * the same monitor held by onEvent and getListeners.
	 */
	protected final void notifyViewCreated (View view) {
		synchronized (this) {
			if (this.listeners != null) {
				List<WeakReference<PlayerObserver>> gcManager = new ArrayList<WeakReference<PlayerObserver>>();
				
				for (WeakReference<PlayerObserver> observer : getListeners()) {
					PlayerObserver listener = observer.get();
					
					if (listener != null) {
						listener.onView(view);
						listener.onEvent(PlayerEvent.viewCreated);
					} else {
						gcManager.add(observer);
					}
				}
				
				this.listeners.removeAll(gcManager);
			}
		}
	}
	
	protected abstract void prepare ();
	
	/**
	 * Iterates a copy so cleared references can be removed from the live list mid-loop; an
	 * observer already present by equals is not added twice.
	 */
	public final void addListener (PlayerObserver listener) {
		boolean contains = false;
		List<WeakReference<PlayerObserver>> listeners = new ArrayList<WeakReference<PlayerObserver>>(this.listeners);
		
		for (WeakReference<PlayerObserver> observerRef : listeners) {
			PlayerObserver observer = observerRef.get();
			
			if (observer != null && observer.equals(listener)) {
				contains = true;
				break;
			} else if (observer == null){
				this.listeners.remove(observerRef);
			}
		}
		
		if (!contains) {
			this.listeners.add(new WeakReference<PlayerObserver>(listener));
		}
	}
	
	public final void removeListener (PlayerObserver listener) {
		List<WeakReference<PlayerObserver>> listeners = new ArrayList<WeakReference<PlayerObserver>>(this.listeners);
		
		for (WeakReference<PlayerObserver> observerRef : listeners) {
			PlayerObserver observer = observerRef.get();
			
			if (observer == null || listener.equals(observer)) {
				this.listeners.remove(observerRef);
			}
		}
	}
	
	/**
	 * Halts the timer by discarding pending ticks and posted position runnables and clearing
	 * running; the tick count itself is kept.
	 */
	private void getEventListener () {
		if (this.timerHandler != null) {
			this.timerHandler.removeMessages(415);
			this.timerHandler.removeCallbacksAndMessages(null);
			
			this.timerHandler.running = false;
			SeldevelSDK.getInstance();
			Logger.error(getClass().getName() , "SeldevelPlayerView stopTimer() invoked, has messages = " + this.timerHandler.hasMessages(415));
		}
	}
	
	public abstract boolean isPlaying ();
	
	@Override
	public void onError(PlayerError error , String message) {
		List<WeakReference<PlayerObserver>> gcManager = new ArrayList<WeakReference<PlayerObserver>>();
		
		for (WeakReference<PlayerObserver> observer : getListeners()) {
			PlayerObserver listener = observer.get();

			if (listener != null) {
				listener.onError(error , message);
			}else {
				gcManager.add(observer);
			}
		}
		
		this.listeners.removeAll(gcManager);
	}

	public abstract int getDuration ();
	public abstract int getPosition ();
	
	/**
	 * Emits first_play on every call, then makes sure a single tick message is queued, so repeated
	 * play calls do not start parallel timers.
	 */
	public void play () {
		this.onEvent(PlayerEvent.first_play);
		
		if (this.timerHandler == null) {
			this.getHandler();
		}

		// 415 is the timer tick message
		if (!this.timerHandler.hasMessages(415)) {
			this.timerHandler.sendEmptyMessage(415);
		}

		// Set after queuing; ticks are handled on the main looper, so when play runs on the main
		// thread the first tick already sees running as true.
		this.timerHandler.running = true;
	}
	
	public void pause () {
		this.onEvent(PlayerEvent.pause);
		this.state = PlayerState.PAUSED;
		this.getEventListener();
	}
	
	/**
	 * Unlike pause, stop zeroes the tick count, so the next play reports positions starting again
	 * from 1.
	 */
	public void stop () {
		this.lastPosition = this.getPosition();
		this.onEvent(PlayerEvent.stop);
		this.state = PlayerState.STOPPED;
		this.getEventListener();
		
		if (this.timerHandler != null) {
			this.timerHandler.ticks = 0;
		}
	}
	
	public abstract void release ();
	
	@Override
	public void onEvent(PlayerEvent event) {
		SeldevelSDK.getInstance();
		Logger.info(getClass().getName() , "OnEvent - " + Utils.nullSafeToString(event));
		
		// Flags are updated before observers are notified; buffering_end also pushes getDuration
		// through onProgress.
		if (event.equals(PlayerEvent.buffering_start)) {
			this.buffering = true;
		} else if (event.equals(PlayerEvent.buffering_end)) {
			this.buffering = false;
			onProgress(this.getDuration());
		} else if (event.equals(PlayerEvent.playerDestroyed)) {
			this.playerDestroyed = true;
		} else if (event.equals(PlayerEvent.init)) {
			this.playerDestroyed = false;
		} else if (event.equals(PlayerEvent.finish)) {
			this.state = PlayerState.STOPPED;
		}
		
		synchronized (this) {
			List<WeakReference<PlayerObserver>> gcManager = new ArrayList<WeakReference<PlayerObserver>>();
			
			for (WeakReference<PlayerObserver> observer : getListeners()) {
				
				PlayerObserver listener = observer.get();
				
				if (listener != null) {
					listener.onEvent(event);				
				} else {
					gcManager.add(observer);
				}
			}	
			
			this.listeners.removeAll(gcManager);
		}
	}
	
	/**
	 * Returns a synchronized snapshot, so a callback can add or remove listeners without
	 * disturbing the loop that invoked it.
	 */
	protected final synchronized List<WeakReference<PlayerObserver>> getListeners () {
		return new ArrayList<WeakReference<PlayerObserver>>(this.listeners);
	}
	
	@Override
	public final void onProgress(int progress) {
		List<WeakReference<PlayerObserver>> gcManager = new ArrayList<WeakReference<PlayerObserver>>();
		
		for (WeakReference<PlayerObserver> observer : getListeners()) {
			
			PlayerObserver listener = observer.get();
			
			if (listener != null) {
				listener.onProgress(progress);			
			} else {
				gcManager.add(observer);
			}
		}
		
		this.listeners.removeAll(gcManager);
	}
	
	public final boolean isBuffering () { return this.buffering; }
	
	/**
	 * Static with a weak owner, so tick messages queued on the main looper do not keep a discarded
	 * player view reachable.
	 */
	protected static final class TimerHandler extends Handler {
		boolean running;
		int baseTicks = 0;
		int ticks = 0;
		
		WeakReference<BasePlayerView> owner;
		
		public TimerHandler(BasePlayerView owner) {
			super(Looper.getMainLooper());
			this.owner = new WeakReference<BasePlayerView>(owner);
		}
		
		@Override
		public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
											
			// ticks grows by one per handled tick only while running; the runnable reads the field
			// when it runs, not when it is created.
			if (msg.what == 415) {
				
				if (this.running) {
					ticks += 1;
				}
				
				final BasePlayerView player = owner.get();
				
				// Sends the current tick count as the position to each live observer, only while
				// isPlaying holds, checked again per observer since a callback may stop playback.
				Runnable r = new Runnable () {
					
					@Override
					public final void run() {
						if (player != null && player.isPlaying()) {
							for (WeakReference<PlayerObserver> observer : player.getListeners()) {
								PlayerObserver listener = observer.get();
								
								if (listener != null && player.isPlaying()) {
									listener.onPosition(ticks);
								}
							}
						} 
					}
				};
				
				// Reschedules itself one second later unless a tick is already queued, keeping a
				// single pending tick.
				if (!this.hasMessages(415)) {
					this.sendEmptyMessageDelayed(415, 1000L);
				}
				// Posted at the front so position delivery runs before other queued work.
				this.postAtFrontOfQueue(r);
			}
		}
	}
}
