/* Stand-in for ExoPlayer r1 (player and renderer, not served): where a renderer's samples come from. */
package com.google.android.exoplayer;

public interface SampleSource {
}
