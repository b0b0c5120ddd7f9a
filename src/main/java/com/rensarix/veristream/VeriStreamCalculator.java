/*
 * Walks every logged request for every mapped URI once, keeping running totals of media seconds
 * and download seconds over qualifying chunks and remembering the chunk whose request ended last.
 * The ratio of the two totals picks a level through levelFor, and the latest chunk's own ratio is
 * kept beside it. The result is written back onto that chunk's UriProperties and optionally
 * posted, so callers reading properties and bus subscribers see the same object.
 */
package com.rensarix.veristream;

import com.rensarix.media.StreamingType;
import com.rensarix.metrics.transfer.UriRequestDetails;
import com.rensarix.proxy.amp.MappedUri;
import com.rensarix.proxy.amp.UriProperties;
import com.rensarix.proxy.amp.UriProperties.ResourceKind;

import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.EventBus;

import java.util.Map;

/**
 * Scores delivery from the request log. For every completed, successful chunk whose media duration
 * is known, the ratio of media time to download time tells how much faster than real time it
 * arrived; the level follows from that ratio over all such chunks.
 */
public final class VeriStreamCalculator {

    // Smooth Streaming durations are in the manifest's default time scale of 10,000,000 per second.
    private static final double SMOOTH_STREAMING_TICKS_PER_SECOND = 10000000.0;

    private VeriStreamCalculator() {
    }

    /**
     * Returns DISABLED while no chunk qualifies. Otherwise the status is also stored on the latest
     * chunk's properties and, when a bus is given, posted as a UriEvent.
     */
    public static VeriStreamStatus computeStatus(ListMultimap<MappedUri, UriRequestDetails> log, EventBus eventBus) {
        double mediaSeconds = 0.0;
        double fetchSeconds = 0.0;
        MappedUri latestChunk = null;
        // Starting at Long.MIN_VALUE lets the first qualifying entry become the latest, and the >=
        // comparison below gives ties to the entry iterated later.
        long latestEnd = Long.MIN_VALUE;
        double latestRatio = 0.0;

        for (Map.Entry<MappedUri, UriRequestDetails> entry : log.entries()) {
            UriProperties properties = entry.getKey().getProperties();
            UriRequestDetails details = entry.getValue();
            // A start or end time of -1 marks a request that has not completed, so those entries
            // are skipped along with error responses, non-chunk resources and URIs without
            // properties.
            if (properties == null || !properties.getTypes().contains(ResourceKind.CHUNK)
                    || details.getStartTime() == -1L || details.getEndTime() == -1L || details.isErrorResponse()) {
                continue;
            }
            double media = properties.getWeight();
            if (properties.getMediaType() == StreamingType.SMOOTHSTREAMING) {
                media /= SMOOTH_STREAMING_TICKS_PER_SECOND;
            }
            // A zero or negative weight counts as unknown duration and is left out of both totals,
            // so it cannot pull the ratio down.
            if (media <= 0.0) {
                continue;
            }
            // Times are in milliseconds; clamping to 1 ms keeps a zero-length or inverted request
            // from producing a zero or negative time. Example: start 1000 and end 1000 give 0.001
            // s, so a 2 s chunk scores a ratio of 2000.
            double fetch = Math.max(details.getEndTime() - details.getStartTime(), 1L) / 1000.0;
            mediaSeconds += media;
            fetchSeconds += fetch;
            if (details.getEndTime() >= latestEnd) {
                latestEnd = details.getEndTime();
                latestChunk = entry.getKey();
                latestRatio = media / fetch;
            }
        }

        if (latestChunk == null) {
            return VeriStreamStatus.DISABLED;
        }
        // Each counted chunk adds at least 0.001 to fetchSeconds, so the division is defined.
        // Example: chunks of 4 s and 6 s fetched in 2 s and 3 s give 10 / 5 = 2.0, which is level
        // 5.
        double systemRatio = mediaSeconds / fetchSeconds;
        VeriStreamStatus status = new VeriStreamStatus(levelFor(systemRatio), (float) systemRatio, (float) latestRatio);
        latestChunk.getProperties().setStatus(status);
        if (eventBus != null) {
            eventBus.post(new UriEvent(latestChunk, status));
        }
        return status;
    }

    /**
     * Lower bounds are inclusive and checked from the top down, so 1.2 gives 3 and 1.19 gives 2;
     * anything not above zero, NaN included, falls through to 0.
     */
    private static int levelFor(double ratio) {
        if (ratio >= 2.0) {
            return 5;
        } else if (ratio >= 1.5) {
            return 4;
        } else if (ratio >= 1.2) {
            return 3;
        } else if (ratio >= 1.0) {
            return 2;
        } else if (ratio > 0.0) {
            return 1;
        }
        return 0;
    }
}
