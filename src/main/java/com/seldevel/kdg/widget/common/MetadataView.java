/*
 * Draws a two-column list: each item's title on the left, uppercased and wrapped within the title
 * width, and its values on the right, one per line. setMetadataItems fills the items and a
 * matching list of title layouts at the same indices, which measuring and drawing both read.
 * getNeededHeight and onDraw use the same row height, the larger of title height and value block,
 * plus line spacing. One paint serves both columns, so the title style is set again before each
 * title measurement.
 */
package com.seldevel.kdg.widget.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.metadata.MetadataItem;
import com.seldevel.kdg.util.TypefaceCache;
import com.seldevel.kdg.text.TextLayout;

import java.util.ArrayList;
import java.util.ListIterator;

public class MetadataView extends View {

    private ArrayList<MetadataItem> items;
    private ArrayList<TextLayout>   textLayouts;

    private int                     viewWidth;
    private int                     viewHeight;

    private TextPaint               paint;
    private int                     titleTextSize;
    private int                     subTextColor;

    private int                     lineSpacing;
    private int                     titleSpacing;

    private int                     valueTextSize;
    private int                     columnSpacing;
    private int                     titleWidth;

    /**
     * Fraction of the text size added to each line as leading; values use it once per line.
     */
    private float                   lineSpacingFactor;

    private Typeface                titleTypeface;
    private Typeface               valueTypeface;

    public MetadataView(Context context) {
        super(context);
        initialize();
    }

    public MetadataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MetadataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        items = new ArrayList<MetadataItem>();

        titleTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_title_text_size);
        titleWidth = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_title_width);
        subTextColor = getContext().getResources().getColor(R.color.sub_text_color);
        lineSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_line_spacing);

        valueTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_value_text_size);
        columnSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_title_text_size);

        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(subTextColor);
        
        titleTypeface = TypefaceCache.getTypeface(getContext(), 0);
        valueTypeface = TypefaceCache.getTypeface(getContext(), 2);
        lineSpacingFactor = 0.2f;
        titleSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.player_infopanel_program_meta_title_spacing);

        textLayouts = new ArrayList<TextLayout>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = getNeededHeight();
        // Height is forced to the needed height whatever the parent allows; width follows the
        // normal measure.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private int getNeededHeight() {
        int h = 0;

        for (int i = 0; i < items.size(); i++) {
            // Restores the title style on the shared paint before the title layout is measured.
            applyTitleStyle();

            MetadataItem item = items.get(i);
            TextLayout layout = textLayouts.get(i);

            // Value block height is 1.2 times the value size per line. Example: size 20 and three
            // values give 72; with a title of 50 and line spacing 10 the row adds 82.
            float textHeight = (valueTextSize + valueTextSize * lineSpacingFactor) * item.values.size();
            float actualHeight = layout.measureHeight() > textHeight ? layout.measureHeight() : textHeight;

            // Compound assignment to an int drops the fraction of each row.
            h += actualHeight + lineSpacing;
        }

        h += getPaddingTop() + getPaddingBottom(); // add padding to the neededHeight
        return h;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth  = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        for (int i = 0; i < items.size(); i++) {
            applyTitleStyle();
            // Nudges the title down by a fifth of the title size; this is undone when moving to
            // the value column.
            canvas.translate(0, titleTextSize * lineSpacingFactor);

            MetadataItem item  = items.get(i);
            TextLayout layout  = textLayouts.get(i);
            
            // Titles missing text, paint or width are skipped, while the values are still drawn.
            if ((layout.text != null) && (layout.paint != null) && (layout.maxWidth != 0)) {
                int pos = canvas.save();

                float xTranslate = 0;
                // First baseline: the text size plus the extra spacing, plus a fifth of the size
                // when the layout has a trailing line.
                canvas.translate(0, (layout.hasTrailingLine ? layout.paint.getTextSize() * 0.2f : 0) + layout.spacingAdd + layout.paint.getTextSize());
                // draw the title character by character, wrapping when the line is full
                for (int charIndex = 0; charIndex < layout.text.length(); charIndex++) {
                    float charWidth = layout.paint.measureText(layout.text, charIndex, charIndex+1);
                    // Width the line would have if this character and, except for the last, the
                    // gap after it were placed.
                    float totalWidth = xTranslate + charWidth  + (TextLayout.isLastIndex(layout.text.length(), charIndex) ? 0 : layout.wordGap);
                    if (totalWidth > layout.maxWidth) {
                        // Wraps to a new line of text size, extra spacing and a fifth of the size;
                        // the character that did not fit starts the new line at x 0.
                        canvas.translate(0, layout.paint.getTextSize() + layout.spacingAdd + layout.paint.getTextSize() * 0.2f);
                        xTranslate = 0;
                    }

                    canvas.drawText(layout.text, charIndex, charIndex + 1, xTranslate, 0, layout.paint);
                    xTranslate += charWidth + layout.wordGap;
                }

                // Undoes the title's vertical moves so the values start at the row top.
                canvas.restoreToCount(pos);
            }

            ArrayList<String> values = item.values;
            float translationX = titleWidth + columnSpacing;
            canvas.translate(translationX, -titleTextSize * lineSpacingFactor);

            paint.setTypeface(valueTypeface);
            paint.setTextSize(valueTextSize);
            
            float textSize = 0f;

            for (ListIterator<String> iter = values.listIterator(); iter.hasNext(); ) {
                String text = iter.next();
                // Baseline sits 1.1 value sizes into a line slot 1.2 sizes tall. Example: size 20
                // gives baselines 22, 46 and 70.
                float actualHeight  = valueTextSize + valueTextSize * lineSpacingFactor / 2;
                canvas.drawText(text, 0, actualHeight + textSize, paint);
                textSize += valueTextSize + valueTextSize * lineSpacingFactor;
            }

            float actualHeight = -titleWidth - columnSpacing;
            applyTitleStyle();
            // Row advance matches getNeededHeight: the larger of title height and value block,
            // then line spacing, while moving back to the left column.
            textSize = layout.measureHeight() > textSize ? layout.measureHeight() : textSize;

            canvas.translate(actualHeight, textSize + lineSpacing);
        }

        canvas.restoreToCount(count);
    }

    public void setMetadataItems(ArrayList<MetadataItem> items) {
        textLayouts.clear();
        this.items.clear();
        // Null or an empty list clears the view.
        if (items != null)
            this.items.addAll(items);

        applyTitleStyle();
        for (MetadataItem item : this.items) {
            // One layout per item, built while the title style is on the paint; titles are
            // uppercased in the default locale.
            textLayouts.add(new TextLayout(item.title.toUpperCase(), paint, TextUtils.TruncateAt.END, titleSpacing, titleWidth));
        }

        // Height depends on the items, so a new layout pass is needed, not only a redraw.
        requestLayout();
        invalidate();
    }

    private void applyTitleStyle() {
        paint.setTypeface(titleTypeface);
        paint.setTextSize(titleTextSize);
    }
}
