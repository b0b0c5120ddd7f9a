/*
 * Sends each read to a local-file source or an HTTP source, chosen by the URI scheme of the opened
 * spec. open picks the source and remembers it, read forwards to it, and close releases it.
 * Clearing the choice lets the next open pick again.
 */
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;

public final class UriDataSource implements DataSource {
   private final DataSource fileSource;
   private final DataSource httpSource;
   private DataSource currentSource;

   public UriDataSource(String userAgent, TransferListener listener) {
      this(new FileDataSource(listener), new DefaultHttpDataSource(userAgent, listener));
   }

   private UriDataSource(DataSource fileSource, DataSource httpSource) {
      this.fileSource = Assertions.checkNotNull(fileSource);
      this.httpSource = Assertions.checkNotNull(httpSource);
   }

   @Override
   public final long open(DataSpec dataSpec) throws IOException {
      // Calling open twice without a close in between fails this state check.
      Assertions.checkState(this.currentSource == null);
      // "file" URIs are read locally, everything else over HTTP
      this.currentSource = "file".equals(dataSpec.uri.getScheme())?this.fileSource:this.httpSource;
      return this.currentSource.open(dataSpec);
   }

   @Override
   public final int read(byte[] buffer, int offset, int readLength) throws IOException {
      // Needs a successful open first, because the current source is set only there.
      return this.currentSource.read(buffer, offset, readLength);
   }

   @Override
   public final void close() throws IOException {
      if(this.currentSource != null) {
         this.currentSource.close();
         // Resetting to null is what makes the next open pass its state check.
         this.currentSource = null;
      }

   }
}
