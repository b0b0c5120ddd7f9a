/*
 * Draws a block of wrapped text in which each line takes a fixed height. setText stores the text
 * and requests layout. onMeasure then rebuilds a DynamicLayout for the width inside the horizontal
 * padding and sizes the view to that layout's height. onDraw paints that layout, shifted by the
 * left and top padding.
 */
package com.seldevel.kdg.widget.infopanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.TypefaceCache;

public class DescriptionView extends View {

    private CharSequence text = "";

    /**
     * Pixel height each line should occupy; onMeasure turns it into extra spacing on top of the
     * text size.
     */
    private int lineHeight;

    TextPaint paint;
    int textSize;
    int textColor;

    /**
     * Stays null until the first onMeasure, which is why onDraw checks it before drawing.
     */
    DynamicLayout layout = null;

    public DescriptionView(final Context context) {
	super(context);
	init();
    }

    public DescriptionView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public DescriptionView(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	textSize = getContext().getResources()
		.getDimensionPixelSize(R.dimen.player_infopanel_program_synops_text_size);
	textColor = getContext().getResources().getColor(R.color.sub_text_color);
	paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	paint.setStyle(Paint.Style.FILL);
	paint.setTextAlign(Paint.Align.LEFT);
	paint.setColor(textColor);
	paint.setTextSize(textSize);
    paint.setTypeface(TypefaceCache.getTypeface(getContext(), 0));

	lineHeight = getContext().getResources()
		.getDimensionPixelSize(R.dimen.player_infopanel_program_synops_line_height);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	// Spacing add is lineHeight minus the text size: with lineHeight 30 and text size 24, each
	// line gets 6 extra pixels beyond its normal height.
	layout = new DynamicLayout(text, paint, widthSize - getPaddingRight() - getPaddingLeft(),
		Layout.Alignment.ALIGN_NORMAL, 1f, // spacing multiplier
		lineHeight - paint.getTextSize(), // spacing add
		true);
	// The height is forced to exactly the layout height, whatever height the parent offered.
	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(layout.getHeight(), MeasureSpec.EXACTLY));
    }

    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	canvas.save();
	canvas.translate(getPaddingLeft(), getPaddingTop());
	if (layout != null) {
	    layout.draw(canvas);
	}
	canvas.restore();
    }

    /**
     * Set Text and invalidates. A null text is shown as empty.
     */
    public void setText(CharSequence text) {
	this.text = text == null ? "" : text;
	// requestLayout is needed because the layout is only rebuilt in onMeasure; invalidate alone
	// would redraw the old text.
	requestLayout();
	invalidate();
    }
}
