/* Stand-in for ExoPlayer r1 (player and renderer, not served): estimates bandwidth from transfers. */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter {

    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
