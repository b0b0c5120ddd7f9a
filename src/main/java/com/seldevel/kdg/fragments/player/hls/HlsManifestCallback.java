/*
 * Turns a fetched HLS playlist into a video and an audio track renderer and passes them, tagged
 * with the request id, to a RendererListener, or passes the fetch error to it instead. The
 * constructor does not set the public listener and eventHandlers fields, so they must be assigned
 * before the fetcher calls back.
 */
package com.seldevel.kdg.fragments.player.hls;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.seldevel.kdg.fragments.player.PlayerHost;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.io.IOException;

public final class HlsManifestCallback implements ManifestFetcher.ManifestCallback {

    public RendererListener listener;
    private final String requestId;
    public PlayerHost eventHandlers;
    public final String userAgent;
    public final String url;

    @Override
    public final void onSingleManifest(Object obj) {
        HlsPlaylist playList = (HlsPlaylist) obj;
        // One meter is shared by the data source and the chunk source, so the chunk source sees
        // the bandwidth measured by its own downloads.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        UriDataSource uriDataSource = new UriDataSource(userAgent, bandwidthMeter);
        HlsChunkSource hlsChunkSource = new HlsChunkSource(uriDataSource, url, playList,
                bandwidthMeter);
        HlsSampleSource sampleSource = new HlsSampleSource(hlsChunkSource);

        // Both renderers read the same sample source, and only the video renderer gets the host's
        // event listener.
        TrackRenderer[] build = { new MediaCodecVideoTrackRenderer(sampleSource,
                eventHandlers.getHandler(), eventHandlers.getEventListener()),
                new MediaCodecAudioTrackRenderer(sampleSource, SeldevelSDK.getMainHandler()) };

        listener.onRenderersBuilt(requestId, build);

    }

    public HlsManifestCallback(String userAgent,
                               String url,
                               String requestId) {
        this.userAgent = userAgent;
        this.url = url;
        this.requestId = requestId;
    }

    @Override
    public final void onSingleManifestError(IOException e) {
        // The request id lets the listener tell which request failed.
        listener.onError(requestId, e);
    }
}
