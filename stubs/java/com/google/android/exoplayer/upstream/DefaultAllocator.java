/* Stand-in for ExoPlayer r1 (player and renderer, not served): hands out media buffers of one segment size. */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    private final int mIndividualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        mIndividualAllocationSize = individualAllocationSize;
    }
}
