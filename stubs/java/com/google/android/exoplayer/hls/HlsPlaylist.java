/* Stand-in for ExoPlayer r1 (player and renderer, not served): a loaded HLS playlist: its address and the URIs it lists. */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsPlaylist {
    public final String baseUri;
    public final List<String> uris;

    public HlsPlaylist(String baseUri, List<String> uris) {
        this.baseUri = baseUri;
        this.uris = uris;
    }
}
