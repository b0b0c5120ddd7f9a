// Stand-in for ExoPlayer 1.x's ManifestFetcher: loads and parses a manifest once, reporting on a given looper.
package com.google.android.exoplayer.util;

import android.os.Looper;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.NetworkLoadable;

import java.io.IOException;

/**
 * Only loads once; ExoPlayer's fetcher also holds the latest manifest and refreshes it through
 * requestRefresh, getManifest and enable/disable.
 */
public class ManifestFetcher<T> {

   public interface ManifestCallback<T> {
      void onSingleManifest(T manifest);

      void onSingleManifestError(IOException e);
   }

   private final NetworkLoadable.Parser<T> parser;
   private final HttpDataSource httpDataSource;
   private final String manifestUrl;

   public ManifestFetcher(String manifestUrl, HttpDataSource httpDataSource, NetworkLoadable.Parser<T> parser) {
      this.manifestUrl = manifestUrl;
      this.httpDataSource = httpDataSource;
      this.parser = parser;
   }

   /** Loads the manifest once; the callback runs on callbackLooper. */
   public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
      new SingleFetchHelper(new NetworkLoadable<T>(manifestUrl, httpDataSource, parser), callbackLooper, callback).startLoading();
   }

   private final class SingleFetchHelper implements Loader.Callback {
      private final NetworkLoadable<T> singleUseLoadable;
      private final Looper callbackLooper;
      private final ManifestCallback<T> wrappedCallback;
      private final Loader singleUseLoader = new Loader("manifestLoader:single");

      SingleFetchHelper(NetworkLoadable<T> singleUseLoadable, Looper callbackLooper, ManifestCallback<T> wrappedCallback) {
         this.singleUseLoadable = singleUseLoadable;
         this.callbackLooper = callbackLooper;
         this.wrappedCallback = wrappedCallback;
      }

      void startLoading() {
         singleUseLoader.startLoading(callbackLooper, singleUseLoadable, this);
      }

      @Override
      public void onLoadCompleted(Loader.Loadable loadable) {
         try {
            wrappedCallback.onSingleManifest(singleUseLoadable.result);
         } finally {
            singleUseLoader.release();
         }
      }

      @Override
      public void onLoadCanceled(Loader.Loadable loadable) {
         try {
            wrappedCallback.onSingleManifestError(new IOException("Load cancelled"));
         } finally {
            singleUseLoader.release();
         }
      }

      @Override
      public void onLoadError(Loader.Loadable loadable, IOException e) {
         try {
            wrappedCallback.onSingleManifestError(e);
         } finally {
            singleUseLoader.release();
         }
      }
   }
}
