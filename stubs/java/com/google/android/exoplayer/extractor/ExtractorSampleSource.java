/* Stand-in for ExoPlayer r1 (player and renderer, not served): samples of a plain media file. */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri mUri;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, Allocator allocator, int requestedBufferSize) {
        mUri = uri;
    }
}
