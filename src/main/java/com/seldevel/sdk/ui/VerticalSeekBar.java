/*
 * A SeekBar shown and used upright: size and measure callbacks swap width and height so the
 * superclass lays out a horizontal bar as long as the view is tall. onDraw rotates that drawing,
 * and touches set progress from the vertical position.
 */
package com.seldevel.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar
    extends SeekBar {

  private OnTouchListener touchListener = null;

  public VerticalSeekBar(Context context) {
    super(context);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(h, w, oldh, oldw);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec,
      int heightMeasureSpec) {
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onDraw(Canvas c) {
    // Rotating by -90 degrees and shifting by the height puts the bar's start at the bottom edge
    // and its end at the top.
    c.rotate(-90);
    c.translate(-getHeight(), 0);

    super.onDraw(c);
  }

  @Override
  public void setOnTouchListener(OnTouchListener l) {
    touchListener = l;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) return false;

    if (touchListener != null) {
      touchListener.onTouch(this, event);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:

        // Top maps to max and bottom to 0: with max 100 and height 200, y 50 gives 100 - 25 = 75.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));

        onSizeChanged(getWidth(), getHeight(), 0, 0);
        break;

      case MotionEvent.ACTION_CANCEL:
        break;

    }
    // While enabled, every event is consumed, cancel included, and the superclass's own touch
    // handling never runs.
    return true;
  }

}
