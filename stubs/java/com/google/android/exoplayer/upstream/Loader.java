// Stand-in for ExoPlayer 1.x's Loader: runs one Loadable at a time on its own thread and reports on a looper.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Has no isLoading(), which ExoPlayer's Loader offers.
 */
public final class Loader {

   public interface Loadable {
      void cancelLoad();

      boolean isLoadCanceled();

      void load() throws IOException, InterruptedException;
   }

   public interface Callback {
      void onLoadCompleted(Loadable loadable);

      void onLoadCanceled(Loadable loadable);

      void onLoadError(Loadable loadable, IOException e);
   }

   private final ExecutorService executor;
   private Loadable current;
   private Future<?> currentTask;

   public Loader(final String threadName) {
      executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
            return new Thread(r, threadName);
         }
      });
   }

   public void startLoading(Looper looper, final Loadable loadable, final Callback callback) {
      if (current != null) {
         throw new IllegalStateException("A load is already running");
      }
      final Handler handler = new Handler(looper);
      current = loadable;
      currentTask = executor.submit(new Runnable() {
         @Override
         public void run() {
            IOException error = null;
            try {
               if (!loadable.isLoadCanceled()) {
                  loadable.load();
               }
            } catch (IOException e) {
               error = e;
            } catch (InterruptedException e) {
               loadable.cancelLoad();
            } catch (RuntimeException e) {
               // Runtime failures become a plain IOException; ExoPlayer's loader wraps them in
               // Loader.UnexpectedLoaderException.
               error = new IOException("Unexpected " + e, e);
            }
            final IOException loadError = error;
            handler.post(new Runnable() {
               @Override
               public void run() {
                  current = null;
                  currentTask = null;
                  if (loadable.isLoadCanceled()) {
                     callback.onLoadCanceled(loadable);
                  } else if (loadError != null) {
                     callback.onLoadError(loadable, loadError);
                  } else {
                     callback.onLoadCompleted(loadable);
                  }
               }
            });
         }
      });
   }

   public void cancelLoading() {
      if (current != null) {
         current.cancelLoad();
         currentTask.cancel(true);
      }
   }

   public void release() {
      cancelLoading();
      executor.shutdownNow();
   }
}
