/*
 * Loads one URL through an HTTP data source and parses the bytes into a result of type T. load
 * opens a stream over the data spec built from the URL and passes it to the parser. The stream is
 * closed even when parsing throws. result and the cancel flag are volatile, so other threads can
 * read them.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;

import java.io.IOException;
import java.io.InputStream;

public final class NetworkLoadable<T> implements Loader.Loadable {
   private final DataSpec dataSpec;
   private final HttpDataSource dataSource;
   private final Parser<T> parser;
   public volatile T result;
   private volatile boolean canceled;

   public NetworkLoadable(String url, HttpDataSource dataSource, Parser<T> parser) {
      this.dataSource = dataSource;
      this.parser = parser;
      dataSpec = new DataSpec(Uri.parse(url));
   }

   @Override
   public final void cancelLoad() {
      canceled = true;
   }

   @Override
   public final boolean isLoadCanceled() {
      return canceled;
   }

   @Override
   public final void load() throws IOException, InterruptedException {
      DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
      try {
         inputStream.open();
         // The parser gets the URL the data source reports after opening, not the string given to
         // the constructor.
         result = parser.parse(dataSource.getUrl(), inputStream);
      } finally {
         inputStream.close();
      }

   }

   public interface Parser<T> {
      T parse(String url, InputStream inputStream) throws ParserException, IOException;
   }
}
