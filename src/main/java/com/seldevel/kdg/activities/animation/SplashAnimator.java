/*
 * Plays the splash frame animation on an ImageView and reports when its last frame is showing. The
 * constructor starts a 200 ms polling loop on the handler straight away, before start is called.
 * start only makes the view visible and runs the drawable after a further 200 ms. The finish
 * listener is looked up when the poll succeeds, so it can be set after construction. clear stops
 * the drawable and removes every pending handler callback, which also ends the poll.
 */
package com.seldevel.kdg.activities.animation;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.kabeldeutschland.tvapp.R;

/**
 * Splash screen animation.
 */
public final class SplashAnimator
{
  public static interface OnFinishListener
  {
    void onFinished();
  }

  // ============================================================

  ImageView imageView;
  public AnimationDrawable animation;

  /**
   * Shared by start and the poll, so removeCallbacksAndMessages(null) in clear cancels both.
   */
  public Handler handler = new Handler();
  @SuppressWarnings("FieldCanBeLocal")
  public OnFinishListener finishListener;

  // ============================================================

  public SplashAnimator(@NonNull final ImageView imageView)
  {
    super();

    this.imageView = imageView;
    this.imageView.setVisibility(View.INVISIBLE);
    this.imageView.setBackgroundResource(R.drawable.splash_animation);

    // The cast requires splash_animation to resolve to an AnimationDrawable.
    this.animation = (AnimationDrawable) this.imageView.getBackground();
    awaitLastFrame(this.animation, new OnFinishListener()
    {
      @Override
      public void onFinished()
      {
        if (finishListener != null)
        {
          finishListener.onFinished();
        }
      }
    });
  }

  /**
   * Start Splash screen animation.
   */
  public void start()
  {
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        imageView.setVisibility(View.VISIBLE);
        animation.start();
      }
    }, 200);
  }

  /**
   * Set an action on animation finish.
   * @param finishListener Listener called on animation finish
   */
  public void setFinishListener(final OnFinishListener finishListener)
  {
    this.finishListener = finishListener;
  }

  /**
   * Clean up resources.
   */
  public void clear()
  {
    if (this.animation != null)
    {
      this.animation.stop();
      this.animation = null;
      this.handler.removeCallbacksAndMessages(null);
      System.gc();
    }
  }

  /**
   * Polls the animation until its last frame is shown, then notifies the callback.
   */
  final void awaitLastFrame(@NonNull final AnimationDrawable animation, final OnFinishListener callback)
  {
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        Drawable current = animation.getCurrent();

        // The current frame is compared by identity against the last frame. Because the poll runs
        // every 200 ms, the finish is reported up to about 200 ms after that frame appears. With a
        // null callback, the poll simply stops without rescheduling.
        if (current == animation.getFrame(animation.getNumberOfFrames() - 1))
        {
          if (callback != null)
          {
            callback.onFinished();
            handler.removeCallbacks(this);
          }
        }
        else
        {
          awaitLastFrame(animation, callback);
        }
      }
    }, 200);
  }
}
