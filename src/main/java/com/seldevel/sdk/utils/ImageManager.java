/*
 * Lazily created singleton that loads images from URLs into ImageViews through a Volley request
 * queue. The queue is backed by a 20 MB disk cache, and a byte-sized in-memory LRU bitmap cache
 * takes an eighth of the app's memory class. Construction picks the HTTP stack, chooses the cache
 * directory, starts a four-thread queue and hands both caches to TvinciImageLoader. loadImage
 * keeps at most one live request per view by storing its container in the view's tag and
 * cancelling the earlier one. A listener from createListener then applies the bitmap with an
 * optional fade, or an error or placeholder image, reading the placeholder and fade fields when
 * the response arrives.
 */
package com.seldevel.sdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.KalturaOTTHurlStack;
import com.android.volley.toolbox.TvinciBasicNetwork;
import com.android.volley.toolbox.TvinciImageLoader;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.io.File;

public final class ImageManager {

    /**
     * Set by the first getInstance call and reused afterward; nothing in this class resets it.
     */
    private static ImageManager instance;

    /**
     * -1 means no placeholder resource; when placeholderDrawable is also set, the drawable wins
     * because every branch checks it first.
     */
    int placeholderResId = -1;
    Drawable placeholderDrawable = null;
    /**
     * When null, showing an error or placeholder image leaves the view's current scale type
     * unchanged.
     */
    ImageView.ScaleType placeholderScaleType = null;
    /**
     * Only affects bitmaps whose response was not flagged as cached; cached bitmaps are set
     * directly without animation.
     */
    boolean fadeInOnLoad;
    
    TvinciImageLoader imageLoader = null;

    LruCache<String, Bitmap> memoryCache;
    final int timeoutMs = 5000;
    Cache diskCache;

    private RequestQueue requestQueue;
    private Network network;
    private final Object lock = new Object();
    private boolean cacheEnabled = true;
    /**
     * Upper bound in bytes handed to DiskBasedCache: 1024*1024*20 = 20,971,520.
     */
    private int diskCacheSize = 1024*1024*20;

    /**
     * Adapter that gives the loader access to memoryCache; null keys or bitmaps are dropped
     * because LruCache.put throws on nulls.
     */
    private TvinciImageLoader.ImageCache imageCache = new TvinciImageLoader.ImageCache() {

        @Override
        public final void putBitmap(String cacheKey, Bitmap value) {
            if (cacheKey == null || value == null) {
                return;
            }
            if (memoryCache != null) {
                memoryCache.put(cacheKey, value);
            }
        }

        @Override
        public final Bitmap getBitmap(String cacheKey) {
            // A null result means a miss, both for an absent key and when no memory cache exists.
            if (memoryCache != null) {
                return memoryCache.get(cacheKey);
            }
            return null;
        }
    };

    private ImageManager() {
        requestQueue = null;

        // The SDK context must be available before the first getInstance call, since the
        // constructor dereferences it here and again below.
        ActivityManager am = (ActivityManager) SeldevelSDK.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        //etsablish image memory cache
        final int maxMemory = 1024 * 1024 * am.getMemoryClass();
        // The budget is in bytes: with a 64 MB memory class, maxMemory is 67,108,864 and the cache
        // holds up to 8,388,608 bytes of bitmaps.
        final int memCacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap bitmap) {
                // Sizing entries in bytes turns the LruCache limit into a byte budget rather than
                // an entry count; a 100x100 ARGB_8888 bitmap has 400 row bytes and counts as
                // 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        //etsablish disk cache
        final Context context = SeldevelSDK.getContext();
        HttpStack stack;
        // API 11 and above use KalturaOTTHurlStack; older releases fall back to HttpClientStack
        // over AndroidHttpClient with its own user-agent string.
        if (Build.VERSION.SDK_INT >= 11) {

            stack = new KalturaOTTHurlStack();
        } else {
            stack = new HttpClientStack(
                    AndroidHttpClient.newInstance("SeldevelVolleyImages/1.0"));
        }

        network = new TvinciBasicNetwork(stack);

        File cacheDir = null;

        File externalCacheDir = context.getExternalCacheDir();

        // External cache is used only when storage is mounted or not removable and
        // getExternalCacheDir returned a directory; every other case falls back to the internal
        // cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (externalCacheDir != null) {
                cacheDir = context.getExternalCacheDir();
            } else {
                cacheDir = context.getCacheDir();
            }
        } else {
            cacheDir = context.getCacheDir();
        }
        // Images go into their own tImages subfolder, so DiskBasedCache trims only that folder
        // when it reaches its size limit.
        cacheDir = new File(cacheDir.getPath() + File.separator + "tImages");
        diskCache = new DiskBasedCache(cacheDir, diskCacheSize);
        // Four network dispatcher threads; start() launches the dispatchers that serve every
        // request the loader adds to this queue.
        requestQueue = new RequestQueue(diskCache, network, 4);
        requestQueue.start();

        imageLoader = new TvinciImageLoader(requestQueue, imageCache);
    }

    /**
     * The first call does all setup, including starting the queue's threads; every later call
     * returns that same object.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    /**
     * Sets the image URL to be displayed within a specified ImageView. This will automatically clear the ImageView of previous content,
     * and will request the image using the view's current size.
     *
     * Override existing configurations using the appropriate parameters to
     * ImageManager.loadImage only if necessary.
     *
     * @param url          URL to be displayed.
     * @param view         ImageView to be loaded into.
     * @return             Container of the request, stored as the view's tag.
     */
    public final TvinciImageLoader.ImageContainer load(String url, final ImageView view) {
        // Before layout the view's width and height are 0, which takes loadImage's 50-or-less
        // branch and requests the image without a size; -1 for both ids means no error or default
        // image.
        return loadImage(url, view, view.getWidth(), view.getHeight(), -1, -1, null, null);
    }

    /**
     * Sets the image URL to be displayed within a specified ImageView. This will automatically clear the ImageView of previous content,
     * and will request the image with the provided size parameters.
     * @param url                   URL to be displayed.
     * @param view                  ImageView to be loaded into.
     * @param targetWidth           Requested width. If either requested size is 50 or less, the image is requested without a size.
     * @param targetHeight          Requested height. If either requested size is 50 or less, the image is requested without a size.
     * @param errorImageId          If not -1, sets this resource to display if the request fails. When the URL is null, it is
     *                              displayed if positive.
     * @param defaultImageId        Default image resource passed to the image loader.
     * @param scaleType             ScaleType passed to the image loader, also used when displaying the error image.
     * @param listener              Optional ImageListener; when null, a listener that sets the result into the view is used.
     * @return                      Container of the new request, or the cancelled previous container if the URL is null.
     */
    public final TvinciImageLoader.ImageContainer loadImage(String url, final ImageView view, int targetWidth, int targetHeight, int errorImageId, int defaultImageId, ImageView.ScaleType scaleType, TvinciImageLoader.ImageListener listener) {

        //clear old requests
        TvinciImageLoader.ImageContainer oldContainer = null;
        // Only an ImageContainer tag counts as an earlier request; cancelling it keeps a slow
        // response for an old URL from landing in a reused view.
        if (view.getTag() != null && view.getTag() instanceof TvinciImageLoader.ImageContainer) {
            oldContainer = (TvinciImageLoader.ImageContainer) view.getTag();
        }
        if (oldContainer != null) {
            oldContainer.cancelRequest();
            view.setTag(null);
        }

        //load new request
        TvinciImageLoader.ImageContainer newContainer = null;
        if (url != null) {
            TvinciImageLoader.ImageListener currListener = listener;
            if (listener == null) {
                currListener = createListener(url, view, errorImageId, scaleType);
            }
            // Either side at 50 or less drops both: a 40x300 request asks the loader for 0x0,
            // while 300x300 passes through unchanged.
            if (targetWidth <= 50 || targetHeight <= 50) {
                newContainer = imageLoader.get(url, currListener, 0, 0, defaultImageId, scaleType);
            } else {
                newContainer = imageLoader.get(url, currListener, targetWidth, targetHeight, defaultImageId, scaleType);
            }
            // The tag lets the next loadImage call cancel this request and lets the listener
            // discard responses for other URLs.
            view.setTag(newContainer);
        } else {
            // With no URL, the already cancelled earlier container, or null if there was none, is
            // returned and the view shows the error image or placeholder right away.
            newContainer = oldContainer;
            //remove old image
            view.setImageBitmap(null);
            view.setTag(null);
            // Here any positive id counts, so 0 and -1 both fall through to the placeholder.
            if (errorImageId > 0) {
                view.setImageResource(errorImageId);
            } else {
                if (placeholderDrawable != null) {
                    view.setImageDrawable(placeholderDrawable);
                } else if (placeholderResId != -1) {
                    view.setImageResource(placeholderResId);
                }
            }
        }

        return newContainer;
    }
    
    /**
     * The view's scale type is captured now, at request time, and restored when the response
     * container carries no scale type of its own.
     */
    private TvinciImageLoader.ImageListener createListener(String url, final ImageView view, final int errorImageId, final ImageView.ScaleType errorScaleType) {
        final ImageView.ScaleType imageViewScaleType = view.getScaleType();
        TvinciImageLoader.ImageListener imageListener = new TvinciImageLoader.ImageListener() {
            @Override
            public final void onResponse(final TvinciImageLoader.ImageContainer container, boolean wasCached) {
                // If the tag holds a container for another URL, a newer request owns the view and
                // this response is dropped.
                if ((view.getTag() != null && view.getTag() instanceof TvinciImageLoader.ImageContainer && !((TvinciImageLoader.ImageContainer) view.getTag()).getRequestUrl().equals(url))) {
                    return;
                }
                // Clearing the tag marks the view as having no pending request once this response
                // is applied.
                view.setTag(null);
                if (container.getBitmap() != null) {
                    if (!wasCached && fadeInOnLoad) {
                        // Shrinks to 95% and fades out over 250 ms, or 0 ms when the view has no
                        // drawable, then swaps the bitmap and animates back; the return animation
                        // clears the shared listener so its end does not rerun this callback in a
                        // loop.
                        view.animate().scaleY(0.95f).scaleX(0.95f).alpha(0).setDuration((view.getDrawable() == null) ? 0 : 250).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (container.getScaleType() == null) {
                                    view.setScaleType(imageViewScaleType);
                                } else {
                                    view.setScaleType(container.getScaleType());
                                }
                                view.setImageBitmap(container.getBitmap());
                                view.animate().alpha(1).scaleY(1).scaleX(1).setDuration(250).setListener(null);
                            }
                        });
                    } else {
                        if (container.getScaleType() == null) {
                            view.setScaleType(imageViewScaleType);
                        } else {
                            view.setScaleType(container.getScaleType());
                        }
                        view.setImageBitmap(container.getBitmap());
                    }
                } else {
                    //immediate response without a bitmap: show the error or placeholder image
                    if (wasCached) {
                        // Error image takes precedence over placeholders, and a container scale
                        // type wins over placeholderScaleType; a non-cached response without a
                        // bitmap changes nothing.
                        if (errorImageId != -1) {
                            if (placeholderScaleType != null) {
                                view.setScaleType((container.getScaleType() == null) ? placeholderScaleType : container.getScaleType());
                            }
                            view.setImageResource(errorImageId);
                        } else {
                            if (placeholderDrawable != null) {
                                if (placeholderScaleType != null) {
                                    view.setScaleType((container.getScaleType() == null) ? placeholderScaleType : container.getScaleType());
                                }
                                view.setImageDrawable(placeholderDrawable);
                            } else if (placeholderResId != -1) {
                                if (placeholderScaleType != null) {
                                    view.setScaleType((container.getScaleType() == null) ? placeholderScaleType : container.getScaleType());
                                }
                                view.setImageResource(placeholderResId);
                            }
                        }
                    }
                }
            }

            @Override
            public final void onErrorResponse(VolleyError error) {
                // Same order as the cached empty response (error image, then drawable, then
                // resource), but the scale type falls back from the errorScaleType argument
                // instead of the container's.
                if (errorImageId != -1) {
                    if (placeholderScaleType != null) {
                        view.setScaleType((errorScaleType == null) ? placeholderScaleType : errorScaleType);
                    }
                    view.setImageResource(errorImageId);
                } else {
                    if (placeholderDrawable != null) {
                        if (placeholderScaleType != null) {
                            view.setScaleType((errorScaleType == null) ? placeholderScaleType : errorScaleType);
                        }
                        view.setImageDrawable(placeholderDrawable);
                    } else if (placeholderResId != -1) {
                        if (placeholderScaleType != null) {
                            view.setScaleType((errorScaleType == null) ? placeholderScaleType : errorScaleType);
                        }
                        view.setImageResource(placeholderResId);
                    }
                }
            }
        };
        return imageListener;
    }

}
