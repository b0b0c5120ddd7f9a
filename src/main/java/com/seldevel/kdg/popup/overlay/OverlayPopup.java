/*
 * Base class for focusable overlay popups that report touch-downs and visibility to a single
 * OverlayListener, tagging visibility with the int kind passed in. Subclasses call notifyShown
 * after showing; dismissal is reported by the listener installed in the constructor.
 */
package com.seldevel.kdg.popup.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public abstract class OverlayPopup extends PopupWindow {
	/**
	 * Passed back unchanged in onStateChanged so one listener can tell overlays apart.
	 */
	public int kind;
	protected OverlayListener listener;
	
	public OverlayPopup(Context context, int kind) {
		super(context);
		this.context = context;
		this.kind = kind;
		setFocusable(true);
		// A later setOnDismissListener call would replace this, and dismissals would then stop
		// reaching the OverlayListener.
		this.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				notifyDismiss();
			}
		});
	}
	
	protected Context context;

	@Override
	public void setContentView(View contentView) {
		super.setContentView(contentView);
		if (getContentView() != null) {
			getContentView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
						listener.onTouched(OverlayPopup.this);
					}
					// Touches on the content are always consumed, so views beneath the overlay
					// never receive them.
					return true;
				}
			});
		}
	}
	
	public final void setListener(OverlayListener listener) {
		this.listener = listener;
	}
	
	protected final void notifyDismiss() {
		if (listener != null) {
			listener.onStateChanged(this, kind, false);
		}
	}
	
	protected final void notifyShown() {
		if (listener != null) {
			listener.onStateChanged(this, kind, true);
		}
	}
	
}
