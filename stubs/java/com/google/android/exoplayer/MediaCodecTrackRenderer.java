/* Stand-in for ExoPlayer r1 (player and renderer, not served): a renderer decoding one track of its sample source. */
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static final class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    private final SampleSource mSource;
    private final MediaFormat mFormat;

    /**
     * The source is never read; the track format is only this MIME type, not taken from the
     * source.
     */
    MediaCodecTrackRenderer(SampleSource source, String mimeType) {
        mSource = source;
        mFormat = new MediaFormat(mimeType);
    }

    @Override
    protected int getTrackCount() {
        return 1;
    }

    @Override
    protected MediaFormat getFormat(int track) {
        if (track != 0) return super.getFormat(track);
        return mFormat;
    }
}
