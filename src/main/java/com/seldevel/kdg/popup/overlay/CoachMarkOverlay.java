/*
 * Shows a full-screen overlay with a swipe hint, setting the layout's text1 view to an
 * illustration above the hint string. show centres it in the anchor's window and reports it
 * visible through the OverlayPopup listener.
 */
package com.seldevel.kdg.popup.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;

public final class CoachMarkOverlay extends OverlayPopup {

	public CoachMarkOverlay(Context context, int kind) {
		super(context, kind);
		View content = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.coach_marcs_overlay, null);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.OverlayCoachAnimation);
		setBackgroundDrawable(null);
		
		// The text view is looked up by the platform id text1 and is only styled when the layout
		// contains it.
		if(getContentView() != null) {
			TextView text = ((TextView)getContentView().findViewById(android.R.id.text1));
			if(text != null) {
				text.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.zapping_illustration, 0, 0);
				text.setText(R.string.couch_swipe_to_browse_channels);
			}
		}
		
	}
	
	public final void show(View anchor) {
		// Offsets of zero with CENTER gravity place the overlay in the middle of the anchor's
		// window.
		showAtLocation(anchor, Gravity.CENTER, 0, 0);		
		notifyShown();
	}


}
