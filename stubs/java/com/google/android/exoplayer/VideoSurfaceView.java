// Stand-in for ExoPlayer 1.x's VideoSurfaceView: a SurfaceView that keeps the video's width/height ratio.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {

   private float videoAspectRatio;

   public VideoSurfaceView(Context context) {
      super(context);
   }

   public VideoSurfaceView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setVideoWidthHeightRatio(float widthHeightRatio) {
      if (videoAspectRatio != widthHeightRatio) {
         videoAspectRatio = widthHeightRatio;
         requestLayout();
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int width = getMeasuredWidth();
      int height = getMeasuredHeight();
      if (videoAspectRatio <= 0 || width == 0 || height == 0) {
         return;
      }
      // Shrinks the side that is too long, so the view fits inside the given space.
      float viewAspectRatio = (float) width / height;
      // This stub corrects any mismatch at all, whereas ExoPlayer's VideoSurfaceView leaves the
      // view as measured while the ratios differ by no more than about one percent.
      if (viewAspectRatio > videoAspectRatio) {
         width = (int) (height * videoAspectRatio);
      } else if (viewAspectRatio < videoAspectRatio) {
         height = (int) (width / videoAspectRatio);
      }
      setMeasuredDimension(width, height);
   }
}
