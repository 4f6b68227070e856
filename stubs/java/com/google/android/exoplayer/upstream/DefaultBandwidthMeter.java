/* Stand-in for ExoPlayer r1 (player and renderer, not served): the bandwidth meter; it reports to its listener. */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    private final Handler mEventHandler;
    private final EventListener mEventListener;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }
}
