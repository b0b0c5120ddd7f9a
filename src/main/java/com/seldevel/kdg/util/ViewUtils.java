package com.seldevel.kdg.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import com.seldevel.kdg.types.Size;

public class ViewUtils {
	/**
	 * Captures the whole window. On OutOfMemoryError it requests a GC and tries once more. If that
	 * also fails, null is returned. A null activity gives null.
	 */
	private static Bitmap captureBitmap(Activity activity, final Rect cropRect){
		Bitmap returnBitmap = null;
		try{
			if (activity != null){
				returnBitmap = drawRootView(activity, cropRect, returnBitmap);
			}
		} catch (OutOfMemoryError oom) {
			try{
				System.gc();

				if (activity != null){
					returnBitmap = drawRootView(activity, cropRect, returnBitmap);
				}
			}catch (Throwable e){
				String className = ViewUtils.class.getSimpleName();
				oom.printStackTrace();
			}
		}
		return returnBitmap;
	}

	private static Bitmap drawRootView(Activity activity, final Rect cropRect, Bitmap returnBitmap) {
		View rootView = activity.getWindow().getDecorView().getRootView();
		rootView.setDrawingCacheEnabled(true);
		// Destroying first makes getDrawingCache render afresh instead of returning an older
		// capture. Low quality lowers the bitmap's memory use.
		rootView.destroyDrawingCache();
		rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		rootView.getMeasuredWidth();
		rootView.getMeasuredHeight();

		Bitmap temp = rootView.getDrawingCache();

		if (temp != null) {
            // cropRect only trims the top. Rows above cropRect.top are dropped and left, right and
            // bottom are ignored. Example: 1920 rows with top 100 gives 1820 rows.
            int dy = cropRect != null ? cropRect.top : 0;
            int height = cropRect != null ? temp.getHeight() - cropRect.top : temp.getHeight();
            returnBitmap = Bitmap.createBitmap(temp, 0, dy, temp.getWidth(), height);
			temp.recycle();
		}
		// Disabled again so the view does not keep the cache after the capture.
		rootView.setDrawingCacheEnabled(false);
		return returnBitmap;
	}

	public static Bitmap captureScreen(Activity activity){
        return captureDimmedScreen(activity, null);
	}

    /**
     * Overlays black at alpha 0xb2, about 70% opaque, across the captured image. It returns null
     * when the activity is null or the capture fails.
     */
    public static Bitmap captureDimmedScreen(Activity activity, Rect cropRect){
        if (activity != null){
            Bitmap imageBitmap = captureBitmap(activity, cropRect);
            if (imageBitmap != null) {
                Canvas c = new Canvas(imageBitmap);
                Paint p = new Paint();
                p.setColor(Color.parseColor("#b2000000"));
                c.drawRect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), p);
            }
            return imageBitmap;
        }

        return null;
    }

      /**
       * Alpha zero also sets the view INVISIBLE, so it no longer takes touches. Any other alpha
       * makes it VISIBLE.
       */
      public static void setFadeAlpha(View view, float alpha) {
        view.setVisibility(alpha == 0.0f ? View.INVISIBLE : View.VISIBLE);
        view.setAlpha(alpha);
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if(view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Enlarges touch area of child view, inside it's parent(this will have no effect outside it's parent, even if large enough)
     * @param parent parent view
     * @param child child view
     * @param increaseArea area desired to be added to hit-rect of child view, inside it's parent
     */
    public static void expandTouchArea(final View  parent, final View child, final Rect increaseArea){
        // increaseArea values are added as given, so left and top must be negative to grow
        // outward. Example: Rect(-20,-20,20,20) adds 20px per side. The parent keeps a single
        // TouchDelegate, so a later call replaces this one.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()
                Rect hitRect = new Rect();
                child.getHitRect(hitRect);
                hitRect.left += increaseArea.left;
                hitRect.top += increaseArea.top;
                hitRect.right += increaseArea.right;
                hitRect.bottom += increaseArea.bottom;

                // Set the child's touch area to the modified area
                // Set the parent to use this TouchDelegate when deciding which view should receive a touch event
                parent.setTouchDelegate(new TouchDelegate(hitRect,child));
            }
        });

    }

    /**
     * 16:9 height, truncated by integer division. Example: 1280 gives 720 and 100 gives 56.
     */
    public static Size createAspectSize(int width){
        return new Size(width, width *9/16);
    }
}
