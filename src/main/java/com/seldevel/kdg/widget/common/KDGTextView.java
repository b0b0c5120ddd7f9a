/*
 * Stores the raw text and re-renders it through applyText, so any later change of spacing or caps
 * can be applied to the same source text. loadAttributes reads spacing, caps and a typeface given
 * either as a number or as a name, then re-renders the stored text. After each changed layout the
 * top compound drawable is moved down so it and the text sit centred as one block. A checked flag
 * is exposed to drawables as state_checked.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.SpacedTextUtils;
import com.seldevel.kdg.util.TypefaceCache;

import java.util.Locale;

/**
 * TextView counterpart of KDGButton: caps off by default, "&amp;" decoded, typeface given by index
 * or name, and the top compound drawable placed above the vertically centred text.
 */
public class KDGTextView extends TextView implements Checkable {
	private float letterSpacing = 0f;
	private boolean allCaps = false;

	private boolean checked = false;


	private Rect        textBounds;
	private Rect        drawableBounds;

	/**
	 * Raw text as last passed in; with no initializer, a value stored during the superclass
	 * constructor is kept for the re-render in loadAttributes.
	 */
	private CharSequence text;



	public KDGTextView(Context context) {
		super(context);
		textBounds     = new Rect();
		drawableBounds = new Rect();
	}

	public KDGTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textBounds     = new Rect();
		drawableBounds = new Rect();
		loadAttributes(attrs);
	}

	public KDGTextView(Context context, AttributeSet attrs, int defStyle) {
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
				// index 0: letter spacing, 1: all caps, 2: typeface (index or name)
				letterSpacing      = SpacedTextUtils.scaleDown(ta.getDimensionPixelSize(0, 0));
				allCaps            = ta.getBoolean(1, false);
				// -1 marks that no number was given; the attribute is then read as a name.
				int typefaceIndex = ta.getInt(2, -1);
				if (typefaceIndex == -1){
					String font = ta.getString(2);
					if (!TextUtils.isEmpty(font)) {
						// Maps "medium" to 1, "light" to 2, and any other name or an empty value
						// to 0.
						switch (font){
						case "medium":
							typefaceIndex=1;
							break;
						case "light":
							typefaceIndex=2;
							break;
						default:
							typefaceIndex=0;
							break;
						}
					}else{
						typefaceIndex=0;
					}
				}
			
				setTypeface(TypefaceCache.getTypeface(getContext(), typefaceIndex));	            
			
			} finally {
				ta.recycle();
			}
		}

		// Runs in edit mode too, re-rendering the stored text with whatever spacing and caps are
		// set at this point.
		applyText(text);
	}

	@Override
	public void setText(CharSequence src, BufferType type) {
		// Null skips decoding, caps and spacing and leaves the stored text untouched.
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
		// Decoding comes before uppercasing; afterwards the entity would read "&AMP;" and no
		// longer match.
		String string = applyAllCaps(src.toString().replaceAll("&amp;","&"));
		
		// Plain string when spacing is zero, otherwise the spaced spannable.
		if (letterSpacing == 0f)
			super.setText(string, BufferType.NORMAL);
		else
			super.setText(SpacedTextUtils.spaceOutText(string, letterSpacing), BufferType.SPANNABLE);
	}	
	


	private String applyAllCaps(String text) {
		return allCaps ? text.toUpperCase(Locale.getDefault()) : text;
	}


	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one slot for state_checked so the merge has room.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) mergeDrawableStates(drawableState, CHECKED_STATE);
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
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

	@Override
	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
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

        // Content height inside the padding; textBounds holds the measured height of the displayed
        // text.
        int control = getHeight() - (getPaddingTop() + getPaddingBottom());
        int textHeight = textBounds.height();

        Drawable[] drawables = getCompoundDrawables();

        if (drawables[1] != null) {
            drawables[1].copyBounds(drawableBounds);
            // Moves the top icon down by half the free space. Example: content 100, text 20, icon
            // 40, no offset and drawable padding 8 give (100 - 60) / 2 - 8 = 12.
            int top = (control - (textHeight + drawableBounds.height()) + getBottomPaddingOffset()) / 2;
            top -= getCompoundDrawablePadding();
            drawableBounds.offsetTo(0, top);
            drawables[1].setBounds(drawableBounds);
        }

    }

	// -------------------------------------------------------------------------------------------
	// Checkable
	// -------------------------------------------------------------------------------------------

	private static final int[] CHECKED_STATE = new int[] { android.R.attr.state_checked };

}
