/*
 * Shows a vertical volume slider in a drop-down PopupWindow below an anchor view, sized from
 * dimension resources. Slider progress, key presses and show or hide changes all go out through
 * the single VolumeListener field, which may be null. The overridden setOnDismissListener only
 * stores the caller's listener. The internal dismiss listener installed in the constructor
 * therefore stays in place, reporting invisibility to VolumeListener and then calling the stored
 * listener.
 */
package com.seldevel.kdg.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.common.KDGVerticalSeekBar;

public final class VolumePopup extends PopupWindow {

	Context context;
	private KDGVerticalSeekBar seekBar;
	/**
	 * Popup width and height in pixels, also used as the touch bounds in the interceptor below.
	 */
	private int volumeWidth;
	private int volumeHeight;
	/**
	 * Extra vertical slack above and below the popup that still counts as inside for touches.
	 */
	private int touchPadding;
	PopupWindow.OnDismissListener dismissListener;
	public VolumeListener listener;
	
	
	public VolumePopup(Context context) {
		super();
		this.context = context;		
		volumeWidth = context.getResources().getDimensionPixelSize(R.dimen.player_volume_width);
		volumeHeight = context.getResources().getDimensionPixelSize(R.dimen.player_volume_heigth);
		touchPadding = context.getResources().getDimensionPixelSize(R.dimen.player_seekbar_touch_padding);
		
		View content = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_volume_popup, null);
		setContentView(content);
		
		getContentView().setFocusableInTouchMode(true);
		// Every key event is consumed, even when no listener is set; only key-down actions are
		// forwarded.
		getContentView().setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN && listener != null) {
					listener.onKeyEvent(event);
				}
				return true;
			}
		});
		setFocusable(true);
		setHeight(volumeHeight);
		setWidth(volumeWidth);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.volume_settings_background));
		
		// Goes to the superclass directly because this class's setOnDismissListener only records
		// the caller's listener.
		super.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(listener != null) {
					listener.onVisibilityChanged(false);
				}
				if(dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
		
		if (getContentView() != null) {
			seekBar = (KDGVerticalSeekBar) getContentView().findViewById(R.id.player_volume_popup_seekbar);
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser is not checked, so progress set through setProgressAndMax also
					// reaches onVolumeChanged.
					if(listener != null)
						listener.onVolumeChanged(progress);
				}
			});
		}
		
		setOutsideTouchable(true);
		// A touch down outside the popup bounds dismisses it; every other touch goes to the seek bar.
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With volumeHeight 200 and touchPadding 20, y from -20 to 220 counts as inside
				// and y = 230 dismisses on touch-down; x gets no padding, so x must lie in 0 to
				// volumeWidth.
				boolean outsideY = event.getY() > volumeHeight + touchPadding || event.getY() < -touchPadding;
				boolean outsideX = event.getX() > volumeWidth || event.getX() < 0;
 				if(event.getAction() == MotionEvent.ACTION_DOWN && (outsideY || outsideX)){
					dismiss();
				} else {
					seekBar.onTouchEvent(event);
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Opens the popup below the anchor, shifted down by the bottom-margin dimension, then reports
	 * it visible.
	 */
	public final void show(View anchor) {
		showAsDropDown(anchor, 0, context.getResources().getDimensionPixelSize(R.dimen.player_volume_margin_bottom));
		if(listener != null) {
			listener.onVisibilityChanged(true);
		}
	}

	@Override
	public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.dismissListener = listener;
    }
	
	/**
	 * Each call fires the seek bar's change listener, which forwards progress to the
	 * VolumeListener.
	 */
	public final void setProgressAndMax(int progress, int max) {
		seekBar.setProgress(progress);
		seekBar.setMax(max);
	}
	
	public interface VolumeListener {
		public void onVolumeChanged(int value);
		public void onVisibilityChanged(boolean shown);
		public void onKeyEvent(KeyEvent event);
	}
	
}
