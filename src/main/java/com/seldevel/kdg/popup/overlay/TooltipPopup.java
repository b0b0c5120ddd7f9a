/*
 * Shows a tooltip next to an anchor view, on the side of the screen facing the anchor, with an
 * arrow background chosen to match. Pixel distances are read once from resources in the
 * constructor. show computes the window position from the anchor's location and the display size,
 * then reports the popup visible.
 */
package com.seldevel.kdg.popup.overlay;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.DeviceUtils;

public final class TooltipPopup extends OverlayPopup {
	
	private TextView textView;
	private int arrowDistance;
	private int leftAntimargin;
	private int leftOffset;

	public TooltipPopup(Context context, int kind) {
		super(context, kind);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.tooltip_popup, null));
		
		setAnimationStyle(R.style.TooltipAnimation);
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.player_tooltip_width));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		textView = (TextView)getContentView().findViewById(android.R.id.text1);
		arrowDistance = context.getResources().getDimensionPixelSize(R.dimen.player_tooltip_arrow_distance);
		leftAntimargin = context.getResources().getDimensionPixelSize(R.dimen.player_tooltip_left_antimargin_distance);
		// Fixed left position used on phones: the margin plus the item spacing, minus the
		// anti-margin.
		leftOffset = context.getResources().getDimensionPixelSize(R.dimen.recording_screen_my_recordings_margin_left) +
				context.getResources().getDimensionPixelSize(R.dimen.home_recycler_view_item_horizontal_spacing) - leftAntimargin;
	}
	
	
	
	public void show(View anchor, int textRes) {
		show(anchor, textRes, 0, 0);
	}
	
	public void show(View anchor, int textRes, int xOffset, int yOffset) {
		textView.setText(textRes);		
		if(anchor != null) {
			int[] location = new int[2];
			anchor.getLocationInWindow(location);
			WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Point size = new Point();
			mWindowManager.getDefaultDisplay().getSize(size);
			// An anchor whose left edge lies in the left half of the display gets a left-aligned
			// tooltip; the two background drawables swap accordingly.
			final boolean left = location[0] < size.x / 2;
			setBackgroundDrawable(context.getResources().getDrawable(left ? R.drawable.tooltip_background_right : R.drawable.tooltip_background_left));
			// On the right side, x counts from the screen's right edge. With a 1080 display, an
			// anchor at 900 of width 100 and arrowDistance 30, x is 100, so the popup ends at 980
			// and the anchor centre at 950 lies 30 inside that edge.
			int x =  left ? (DeviceUtils.isTablet() ? location[0] - leftAntimargin : leftOffset) : size.x - location[0] - anchor.getWidth() / 2 - arrowDistance;
			int gravity = left ? Gravity.BOTTOM | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
			// With BOTTOM gravity, y counts up from the display bottom. With height 1920 and the
			// anchor top at 1500, y is 420, so the tooltip's bottom meets the anchor's top.
			showAtLocation(anchor, gravity, x + xOffset, size.y - location[1] + yOffset);
		}		
		// Listeners get visible=true even when anchor was null and no window was shown.
		notifyShown();
	}
	
}
