/* Stand-in for ExoPlayer r1 (player and renderer, not served): the format of a track. */
package com.google.android.exoplayer;

public final class MediaFormat {
    public final String mimeType;

    public MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "MediaFormat(" + mimeType + ")";
    }
}
