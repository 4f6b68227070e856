/* Stand-in for ExoPlayer r1 (player and renderer, not served): the format of a loaded chunk. */
package com.google.android.exoplayer.chunk;

public class Format {
}
