/*
 * Draws one programme-guide card on a canvas: a background fill, a card inset by margin, the
 * title, subtitle and time text, a progress line and an optional recording icon. Dimensions,
 * colors and paints are loaded only in onFinishInflate, so the view must be inflated from a layout
 * before it is drawn. The setters only store values and never call invalidate, so callers must
 * request a redraw. Alpha from the framework is kept in a field and applied to the text and
 * progress paints during onDraw.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.TypefaceCache;

public class EPGItemView extends View {
    public static final String CLASS_NAME = EPGItemView.class.getName();

    /**
     * Cached in onSizeChanged for the rectangles and the progress scale.
     */
    private int width = 0;
    private int height = 0;
    private int progress = 0;
    /**
     * Progress runs from 0 to this value and is scaled to the view's width.
     */
    private int maxProgress = 1000;

    private String programTitle;
    private String programSubtitle;
    private String timeText;


    private int backgroundColor;
    private int programCardColor;
    private int recordingImageMargin;
    private int recordingImageMarginRight;
    private int recordingImageMarginBottom;
    private int progressThickness;
    private int margin;
    private int titleTextColor;
    private int subtitleColor;
    private int timeTextColor;

    private int titleTextSize;
    private int subtitleTextSize;
    private int SubtitleTopMargin;

    private int timeTextSize;
    private int recordingImageHeight;
    private Drawable recordingStateImage;

    private TextPaint textPaint;
    private Paint progressPaint;

    /**
     * Set through onSetAlpha and applied to the text, progress line and icon paints.
     */
    private int alpha = 255;
    private boolean alignRight = false;

    public EPGItemView(Context context) {
        super(context);
    }

    public EPGItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPGItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextSize = getResources().getDimensionPixelSize(R.dimen.epg_program_item_title_text_size);
        subtitleTextSize = getResources().getDimensionPixelSize(R.dimen.epg_program_item_subtitle_text_size);
        SubtitleTopMargin = getResources().getDimensionPixelSize(R.dimen.epg_program_item_subtitle_top_margin);
        timeTextSize = getResources().getDimensionPixelSize(R.dimen.epg_program_item_time_text_size);
        progressThickness = getResources().getDimensionPixelSize(R.dimen.epg_program_item_progress_thickness);
        margin = getResources().getDimensionPixelSize(R.dimen.epg_program_item_margin);
        recordingImageMargin = getResources().getDimensionPixelSize(R.dimen.epg_recording_state_image_item_margin);
        recordingImageMarginRight = getResources().getDimensionPixelSize(R.dimen.epg_recording_state_image_item_margin_right);
        recordingImageMarginBottom = getResources().getDimensionPixelSize(R.dimen.epg_recording_state_image_item_margin_bottom);
        recordingImageHeight = getResources().getDimensionPixelSize(R.dimen.epg_recording_state_image_item_height);

        backgroundColor = getResources().getColor(R.color.background);
        programCardColor = getResources().getColor(R.color.white);
        titleTextColor = getResources().getColor(R.color.text_color);
        subtitleColor = getResources().getColor(R.color.text_color);
        timeTextColor = getResources().getColor(R.color.sub_text_color);

        // One paint serves both the rectangles and the text. Its color, alpha and size are reset
        // before each use.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
        textPaint.setTypeface(TypefaceCache.getTypeface(getContext(), Typeface.NORMAL));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(getResources().getColor(R.color.brand_color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the new size so onDraw can use the cached values instead of querying them.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw background
        textPaint.setColor(backgroundColor);
        // Fills the whole view first. The card drawn next is inset by margin on every side,
        // leaving a margin-wide border of background color.
        canvas.drawRect(0, 0, width, height, textPaint);

        // Draw the program card
        textPaint.setColor(programCardColor);
        canvas.drawRect(margin, margin, width - margin, height - margin, textPaint);

        if (programTitle != null && !programTitle.isEmpty()) {
            // Turns the HTML-escaped ampersand into a plain one and writes it back to the field,
            // so later draws find nothing left to replace.
            programTitle = programTitle.replaceAll("&amp;", "&");
            textPaint.setColor(titleTextColor);
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(titleTextSize);
            // Text is cut with an ellipsis to the width minus horizontal padding and 2 × margin.
            // The baseline sits at paddingTop + margin + titleTextSize, so with padding 0, margin
            // 8 and size 16 it lands at y = 24.
            canvas.drawText(TextUtils.ellipsize(programTitle, textPaint,
                    width - getPaddingLeft() - getPaddingRight() - (2 * margin),
                    TextUtils.TruncateAt.END).toString(),
                    getPaddingLeft() + margin, getPaddingTop() + margin + titleTextSize, textPaint
            );
        }

        if (programSubtitle != null && !programSubtitle.isEmpty()) {
            programSubtitle = programSubtitle.replaceAll("&amp;", "&");
            textPaint.setColor(subtitleColor);
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(subtitleTextSize);
            // The baseline is one subtitle height plus SubtitleTopMargin below the title's
            // baseline. This layout holds whether or not a title is present.
            canvas.drawText(TextUtils.ellipsize(programSubtitle, textPaint,
                    width - getPaddingLeft() - getPaddingRight() - (2 * margin),
                    TextUtils.TruncateAt.END).toString(),
                    getPaddingLeft() + margin, getPaddingTop() +
                            titleTextSize + subtitleTextSize + SubtitleTopMargin + margin, textPaint
            );
        }

        if (timeText != null && !timeText.isEmpty()) {
            textPaint.setColor(timeTextColor);
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(timeTextSize);
            // The baseline is measured up from the bottom edge by paddingBottom + margin, so the
            // time text sits at the card's lower inner edge.
            canvas.drawText(TextUtils.ellipsize(timeText, textPaint,
                    width - getPaddingLeft() - getPaddingRight() - (2 * margin),
                    TextUtils.TruncateAt.END).toString(),
                    getPaddingLeft() + margin,
                    (getHeight() - getPaddingBottom() - margin), textPaint
            );
        }

        // Draw current progress
        float progressX = ((float) progress / (float) maxProgress) * width;
        // progress 250 of 1000 on a 400 px width gives progressX = 100. The line is drawn only
        // past the left margin, and it is clamped so it never runs into the right margin.
        if (progressX > 0 && progressX > margin) {
            if (progressX > width - margin) {
                progressX = width - margin;
            }
            progressPaint.setStrokeWidth(progressThickness);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setAlpha(alpha);
            // The y value is centered on a stroke ending margin above the bottom.
            // progressThickness / 2 is integer division, so a thickness of 5 gives 2.
            canvas.drawLine(margin, (float) (height - progressThickness / 2) - margin,
                    progressX, (float) (height - progressThickness / 2) - margin, progressPaint);
        }
        if (recordingStateImage != null) {
            final int imageWidth = recordingStateImage.getIntrinsicWidth();
            final int imageHeight = recordingStateImage.getIntrinsicHeight();
            // The icon keeps its intrinsic size and is right-aligned inside the padding. Its
            // bottom sits margin above the bottom padding, the same level as the time text
            // baseline.
            final int imageStartX = getWidth() - getPaddingRight() - imageWidth;
            final int imageStartY = getHeight() - getPaddingBottom() - margin - imageHeight;
            recordingStateImage.setBounds(
                    imageStartX, imageStartY, imageStartX + imageWidth, imageStartY + imageHeight
            );
            recordingStateImage.draw(canvas);
        }
        canvas.save();

    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        this.alpha = alpha;
        return true;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    /**
     * Values above maxProgress are clamped at draw time. Values that map to margin or less draw no
     * line.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setProgramSubtitle(String programSubtitle) {
        this.programSubtitle = programSubtitle;
    }

    public void setProgramCardColor(int programCardColor) {
        this.programCardColor = programCardColor;
    }

    public void setRecordingStateImage(Drawable recordingStateImage) {
        this.recordingStateImage = recordingStateImage;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void setSubtitleColor(int subtitleColor) {
        this.subtitleColor = subtitleColor;
    }

    public void setTimeTextColor(int timeTextColor) {
        this.timeTextColor = timeTextColor;
    }

    /**
     * Unlike the other color setters, this takes a color resource id and resolves it.
     */
    public void setProgresstColor(int progresstColor) {
        this.progressPaint.setColor(getResources().getColor(progresstColor));
    }
}
