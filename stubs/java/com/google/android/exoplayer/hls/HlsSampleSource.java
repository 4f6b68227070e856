/* Stand-in for ExoPlayer r1 (player and renderer, not served): samples of an HLS stream, from its loaded playlist. */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class HlsSampleSource implements SampleSource {

    public interface EventListener extends ChunkSampleSource.EventListener {
    }

    private final HlsPlaylist mPlaylist;

    public HlsSampleSource(DefaultUriDataSource dataSource, HlsPlaylist playlist, Allocator allocator,
                           int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
                           int eventSourceId) {
        mPlaylist = playlist;
    }
}
