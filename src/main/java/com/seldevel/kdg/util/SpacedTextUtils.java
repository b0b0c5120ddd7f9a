package com.seldevel.kdg.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;

public final class SpacedTextUtils {

    /** A divisor used to scale-down the horizontal skewing */
    private static float divisor = 4.0f;
    /**
     * Scales the specified character space value to a skews (scale) text.
     * @param space a char space in pixels
     * @return a X scale value
     */
    public static float scaleDown(final int space) {
        // Example: space 8 gives 2.0f. divisor is not final.
        return space / divisor;
    }

	/**
	 * Adds "extra" blank space inside a text.
	 *
	 * @param text text
	 * @param scalePct horizontal scale of each inserted space
	 * @return string
	 */
	public static Spannable spaceOutText(final CharSequence text, final float scalePct) {
        if (text == null) {
            return null;
        }
        // Null returns null. Text under two characters comes back as a plain copy with nothing
        // inserted.
        if (text.length() < 2) {
            return new SpannableString(text);
        }

        final SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Walks backwards so each insert does not shift positions still to visit. Example: "abc"
        // becomes "a b c", and each inserted no-break space is scaled.
        for (int i = text.length() - 1; i > 0; i--) {
	        sb.insert(i, "\u00A0");
	        sb.setSpan(new ScaleXSpan(scalePct), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    return sb;
	}
}
