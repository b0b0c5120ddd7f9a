// Stand-in for the maker's Volley image loader: Volley's ImageLoader whose requests also carry the scale type the caller wants the image shown with.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TvinciImageLoader {

    /** The memory cache the loaded bitmaps go to, keyed as Volley's ImageLoader keys them. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    /** As Volley's ImageLoader.ImageListener: first an immediate call (cached bitmap or none), then the result. */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    /** One caller's request: its url, scale type and, once loaded, the bitmap. */
    public class ImageContainer {
        private final String requestUrl;
        private final ImageView.ScaleType scaleType;
        private ImageLoader.ImageContainer request;

        ImageContainer(String requestUrl, ImageView.ScaleType scaleType) {
            this.requestUrl = requestUrl;
            this.scaleType = scaleType;
        }

        public Bitmap getBitmap() {
            return request == null ? null : request.getBitmap();
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public ImageView.ScaleType getScaleType() {
            return scaleType;
        }

        public void cancelRequest() {
            if (request != null) {
                request.cancelRequest();
            }
        }
    }

    private final ImageLoader loader;

    public TvinciImageLoader(RequestQueue queue, final ImageCache imageCache) {
        loader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return imageCache.getBitmap(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCache.putBitmap(url, bitmap);
            }
        });
    }

    /**
     * Loads the image at most maxWidth x maxHeight (0 = any size), decoded for scaleType (null =
     * CENTER_INSIDE). defaultImageId is taken for the callers' signature; showing a placeholder is
     * left to the listener.
     */
    public ImageContainer get(String requestUrl, final ImageListener listener, int maxWidth, int maxHeight,
                              int defaultImageId, ImageView.ScaleType scaleType) {
        final ImageContainer container = new ImageContainer(requestUrl, scaleType);
        ImageLoader.ImageContainer request = loader.get(requestUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                container.request = response;
                listener.onResponse(container, isImmediate);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }, maxWidth, maxHeight, scaleType == null ? ImageView.ScaleType.CENTER_INSIDE : scaleType);
        container.request = request;
        return container;
    }
}
