/* Stand-in for ExoPlayer r1 (player and renderer, not served): a renderer with no tracks. */
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
}
