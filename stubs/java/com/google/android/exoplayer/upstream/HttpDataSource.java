// Stand-in for ExoPlayer 1.x's HttpDataSource: a DataSource over HTTP that tells the URL it read from.
package com.google.android.exoplayer.upstream;

/**
 * Declares only getUrl; ExoPlayer's interface also has request-property and response-header
 * methods and nested HttpDataSourceException types.
 */
public interface HttpDataSource extends DataSource {

   /** The URL of the open connection after redirects, or null when nothing is open. */
   String getUrl();
}
