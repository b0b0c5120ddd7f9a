// Stand-in for ExoPlayer 1.x's DefaultHttpDataSource: reads a URL with HttpURLConnection and the given user agent.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {

   private static final int CONNECT_TIMEOUT_MS = 8000;
   private static final int READ_TIMEOUT_MS = 8000;

   private final String userAgent;
   private final TransferListener listener;
   private HttpURLConnection connection;
   private InputStream inputStream;

   public DefaultHttpDataSource(String userAgent) {
      this(userAgent, null);
   }

   public DefaultHttpDataSource(String userAgent, TransferListener listener) {
      this.userAgent = userAgent;
      this.listener = listener;
   }

   @Override
   public long open(DataSpec dataSpec) throws IOException {
      HttpURLConnection opened = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
      opened.setConnectTimeout(CONNECT_TIMEOUT_MS);
      opened.setReadTimeout(READ_TIMEOUT_MS);
      opened.setInstanceFollowRedirects(true);
      opened.setRequestProperty("User-Agent", userAgent);
      opened.connect();
      int responseCode = opened.getResponseCode();
      if (responseCode < 200 || responseCode > 299) {
         opened.disconnect();
         // A plain IOException; ExoPlayer's class throws InvalidResponseCodeException, which also
         // carries the response code and headers.
         throw new IOException("Response code " + responseCode + " for " + dataSpec.uri);
      }
      connection = opened;
      try {
         inputStream = opened.getInputStream();
      } catch (IOException e) {
         connection = null;
         opened.disconnect();
         throw e;
      }
      if (listener != null) {
         listener.onTransferStart();
      }
      return opened.getContentLength();
   }

   @Override
   public int read(byte[] buffer, int offset, int readLength) throws IOException {
      int read = inputStream.read(buffer, offset, readLength);
      if (read > 0 && listener != null) {
         listener.onBytesTransferred(read);
      }
      return read;
   }

   @Override
   public void close() throws IOException {
      if (connection == null) {
         return;
      }
      try {
         if (inputStream != null) {
            inputStream.close();
         }
      } finally {
         inputStream = null;
         connection.disconnect();
         connection = null;
         if (listener != null) {
            listener.onTransferEnd();
         }
      }
   }

   @Override
   public String getUrl() {
      return connection == null ? null : connection.getURL().toString();
   }
}
