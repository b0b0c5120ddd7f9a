// Stand-in for ExoPlayer 1.x's TransferListener: told when a transfer starts, moves bytes and ends.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

   void onTransferStart();

   void onBytesTransferred(int bytesTransferred);

   void onTransferEnd();
}
