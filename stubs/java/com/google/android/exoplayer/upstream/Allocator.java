/* Stand-in for ExoPlayer r1 (player and renderer, not served): hands out media buffers. */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
