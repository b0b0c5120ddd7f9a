/*
 * Callback for OverlayPopup that reports touch-downs on the content and each show or dismiss,
 * tagged with the popup's kind.
 */
package com.seldevel.kdg.popup.overlay;

public interface OverlayListener {
	public void onTouched(OverlayPopup source);
	public void onStateChanged(OverlayPopup source, int kind, boolean visible);
}
