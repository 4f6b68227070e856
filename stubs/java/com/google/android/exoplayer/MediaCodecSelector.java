/* Stand-in for ExoPlayer r1 (player and renderer, not served): chooses decoders. */
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
