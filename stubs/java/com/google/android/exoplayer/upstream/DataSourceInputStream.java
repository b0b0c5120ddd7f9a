// Stand-in for ExoPlayer 1.x's DataSourceInputStream: an InputStream over a DataSource, opened on first use.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

   private final DataSource dataSource;
   private final DataSpec dataSpec;
   private final byte[] single = new byte[1];
   private boolean opened;
   private boolean closed;

   public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
      this.dataSource = dataSource;
      this.dataSpec = dataSpec;
   }

   /** Opens the source now instead of on the first read. */
   public void open() throws IOException {
      if (!opened) {
         dataSource.open(dataSpec);
         opened = true;
      }
   }

   @Override
   public int read() throws IOException {
      int read = read(single, 0, 1);
      return read == -1 ? -1 : single[0] & 0xFF;
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      // Reading after close throws IOException here; ExoPlayer's class fails it through
      // Assertions.checkState with an IllegalStateException.
      if (closed) {
         throw new IOException("Stream closed");
      }
      open();
      return dataSource.read(buffer, offset, length);
   }

   @Override
   public void close() throws IOException {
      if (!closed) {
         closed = true;
         if (opened) {
            dataSource.close();
         }
      }
   }
}
