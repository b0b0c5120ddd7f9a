/*
 * Wraps an Android PopupWindow built from the given context, with a content view, an optional
 * background and a dismiss callback that subclasses fill in. setContentView must be called before
 * show, which runs the onBeforeShow hook and then sets the touch and focus flags. When the window
 * is dismissed, the shown flag is cleared and the event is forwarded to dismissListener.
 */
package com.seldevel.kdg.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	
	protected Context context;
	protected WindowManager windowManager;
	public PopupWindow popup;
	protected View contentView;
	public boolean shown = false;
	protected final LayoutInflater inflater;
	public PopupWindow.OnDismissListener dismissListener;
	protected Drawable background;

	public BasePopup(Context ctx) {
		this.context = ctx;
		this.inflater = LayoutInflater.from(context);
		this.popup = new PopupWindow(this.context);
		// Runs on every window dismissal, including outside touches, so shown stays in step with
		// the real window state.
		this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				shown = false;
				notifyDismissed();
			}
			
		});
		this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Returns the context the popup was created with.
	 */
	public final Context getContext() {
		return context;
	}
	
	protected final void notifyDismissed() {
        if (dismissListener != null) {
        	
        	dismissListener.onDismiss();
        }
    }
	
	/**
	 * Throws IllegalStateException with an empty message if setContentView was never called.
	 * onBeforeShow runs before the background is applied, so a subclass can set background there
	 * and still have it used.
	 */
	protected final void show(){
		 if (contentView == null) {
		        throw new IllegalStateException(
		                "");
		    }
		 
		 onBeforeShow();
		 shown = true;
		 if(background != null)
			 popup.setBackgroundDrawable(background);
		 
		 popup.setTouchable(true);
		 popup.setFocusable(true);
		 popup.setOutsideTouchable(true);
	}
	
	protected int getLayoutHeight() {
		return LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * Set content view of the popup.
	 */
	public final void setContentView(View view) {
		contentView = view;
		popup.setContentView(contentView);
		
	}
	/**
	 * Tells dismissListener first, then dismisses the window, which also triggers the
	 * constructor's dismiss listener.
	 */
	public final void dismiss(){
		notifyDismissed();
		popup.dismiss();
	}

	protected void onBeforeShow() {}	
}
