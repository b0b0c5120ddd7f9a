/*
 * Button that rewrites every text it is given: uppercased unless caps are off, and letter-spaced
 * through SpacedTextUtils when a spacing attribute is set. setText stores the raw text and
 * applyText builds what is actually shown, so loadAttributes can re-render the same text once
 * typeface, spacing and caps are read. After each changed layout, the left and right compound
 * drawables are moved so that icon and text sit centred together. It also keeps a checked flag
 * that drawables see as state_checked.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.SpacedTextUtils;
import com.seldevel.kdg.util.TypefaceCache;

import java.util.Locale;

public class KDGButton extends Button implements Checkable {
	private float letterSpacing = 0f;
	/**
	 * True when the button is built from code alone; when attributes are read, an unset caps
	 * attribute yields false instead.
	 */
	private boolean allCaps = true;

	private boolean checked = false;


	private Rect        textBounds;
	private Rect        drawableBounds;

	/**
	 * Raw text as last passed in; it has no initializer, so a value stored by setText during the
	 * superclass constructor survives and is re-rendered in loadAttributes.
	 */
	private volatile CharSequence text;



	public KDGButton(Context context) {
		super(context);
		textBounds     = new Rect();
		drawableBounds = new Rect();
	}

	public KDGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		textBounds     = new Rect();
		drawableBounds = new Rect();
		loadAttributes(attrs);
	}

	public KDGButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textBounds     = new Rect();
		drawableBounds = new Rect();
		loadAttributes(attrs);
	}

	private void loadAttributes(AttributeSet attrs) {
		Context context = getContext();
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KDGView, 0, 0);

		if (!isInEditMode()) {

			try {
				// index 2: typeface, 0: letter spacing, 1: all caps
				int typefaceIndex = ta.getInt(2, 0);
				setTypeface(TypefaceCache.getTypeface(getContext(), typefaceIndex));
				letterSpacing      = SpacedTextUtils.scaleDown(ta.getDimensionPixelSize(0, 0));
				allCaps            = ta.getBoolean(1, false);
			} finally {
				ta.recycle();
			}

			// Re-renders the stored text now that spacing and caps are known, since earlier
			// setText calls ran before these values were set.
			applyText(text);
		}
	}

	@Override
	public void setText(CharSequence src, BufferType type) {
		// Null skips caps and spacing and leaves the stored text as it was.
		if (src == null) {
			super.setText(src, BufferType.NORMAL);
			return;
		}

		this.text = src;
		applyText(text);
	}
	
	private void applyText(CharSequence src) {
		if (src == null) {
			super.setText(src, BufferType.NORMAL);
			return;
		}
		String string = applyAllCaps(src.toString());
		
		// Plain text when no spacing is set; otherwise the spaced result is kept as a spannable.
		if (letterSpacing == 0f)
			super.setText(string, BufferType.NORMAL);
		else
			super.setText(SpacedTextUtils.spaceOutText(string, letterSpacing), BufferType.SPANNABLE);
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (!changed)
			return;

		CharSequence text = getText();
		if (!TextUtils.isEmpty(text))
			getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
		else
			textBounds.setEmpty();

		// Content width inside the padding; textBounds holds the measured width of the displayed
		// text.
		int control = getWidth() - (getPaddingLeft() + getPaddingRight());
		int textWidth = textBounds.width();

		Drawable[] drawables = getCompoundDrawables();

		if (drawables[0] != null) {
			drawables[0].copyBounds(drawableBounds);
			// Shifts the left icon inward by half the free space. Example: content 200, text 80,
			// icon 24, no offset and drawable padding 8 give (200 - 104) / 2 - 8 = 40.
			int left = (control - (textWidth + drawableBounds.width()) + getRightPaddingOffset()) / 2;
			left -= getCompoundDrawablePadding();
			drawableBounds.offsetTo(left, 0);
			drawables[0].setBounds(drawableBounds);
		}
		
		if (drawables[2] != null) {
			drawables[2].copyBounds(drawableBounds);
			// Mirror case gives a negative offset that pulls the right icon toward the text: the
			// same numbers give (104 - 200) / 2 + 8 = -40.
			int left = (textWidth + drawableBounds.width() - control + getLeftPaddingOffset()) / 2;
			left += getCompoundDrawablePadding();
			drawableBounds.offsetTo(left, 0);
			drawables[2].setBounds(drawableBounds);
		}
	}

	private String applyAllCaps(String text) {
		return allCaps ? text.toUpperCase(Locale.getDefault()) : text;
	}

	// -------------------------------------------------------------------------------------------
	// Checkable
	// -------------------------------------------------------------------------------------------

	private static final int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) mergeDrawableStates(drawableState, CHECKED_STATE);
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Makes the drawables pick up the changed checked state.
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
