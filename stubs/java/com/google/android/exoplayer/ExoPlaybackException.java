/* Stand-in for ExoPlayer r1 (player and renderer, not served): a playback failure. */
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
