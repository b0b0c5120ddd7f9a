// Stand-in for ExoPlayer 1.x's FileDataSource: reads a local file named by a "file" URI.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

   private final TransferListener listener;
   private RandomAccessFile file;

   public FileDataSource(TransferListener listener) {
      this.listener = listener;
   }

   @Override
   public long open(DataSpec dataSpec) throws IOException {
      file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
      if (listener != null) {
         listener.onTransferStart();
      }
      // Reads from byte 0 and returns the file length; ExoPlayer's class seeks to the DataSpec
      // position and returns the bytes left.
      return file.length();
   }

   @Override
   public int read(byte[] buffer, int offset, int readLength) throws IOException {
      int read = file.read(buffer, offset, readLength);
      if (read > 0 && listener != null) {
         listener.onBytesTransferred(read);
      }
      return read;
   }

   @Override
   public void close() throws IOException {
      if (file == null) {
         return;
      }
      try {
         file.close();
      } finally {
         file = null;
         if (listener != null) {
            listener.onTransferEnd();
         }
      }
   }
}
