/*
 * Shows a SeekBar standing upright. Measuring and size changes swap width and height, drawing
 * rotates the canvas, and touches map the Y position to progress with the top end at max.
 * setOnSeekBarChangeListener keeps the listener here rather than handing it to the base class, so
 * change events come only from onTouchEvent and setProgressAndNotify.
 */
package com.zalrefen.sing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
  private OnSeekBarChangeListener seekListener;

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public final void setProgressAndNotify(int progress, boolean fromUser) {
    // The listener hears only real changes; the size update below runs either way.
    if (progress != getProgress()) {
      super.setProgress(progress);
      if (seekListener != null) {
        seekListener.onProgressChanged(this, progress, fromUser);
      }
    }
    // onSizeChanged here swaps its arguments, so passing the real width and height lets the base
    // class redo its size-dependent layout in the rotated frame.
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Rotating by -90 turns the horizontal bar upright with its start at the bottom; the translate
    // by -height moves the rotated drawing back inside the view.
    canvas.rotate(-90.0f);
    canvas.translate(-getHeight(), 0.0f);
    super.onDraw(canvas);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The view is measured with the two specs swapped, and then the measured results are swapped
    // back.
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(height, width, oldHeight, oldWidth);
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    if (!isEnabled()) {
      return false;
    }
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (seekListener != null) {
          seekListener.onStartTrackingTouch(this);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75; y 0 gives
        // max and y 400 gives 0.
        setProgressAndNotify(getMax() - ((int) ((getMax() * motionEvent.getY()) / getHeight())), true);
        break;
      case MotionEvent.ACTION_UP:
        setProgressAndNotify(getMax() - ((int) ((getMax() * motionEvent.getY()) / getHeight())), true);
        if (seekListener != null) {
          seekListener.onStopTrackingTouch(this);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (seekListener != null) {
          seekListener.onStopTrackingTouch(this);
        }
        break;
    }
    return true;
  }

  @Override
  public final void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
    this.seekListener = onSeekBarChangeListener;
  }

  @Override
  public synchronized void setProgress(int progress) {
    super.setProgress(progress);
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }
}
