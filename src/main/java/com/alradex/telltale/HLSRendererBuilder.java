/*
 * Builds the video and audio renderers for an HLS url in two steps. buildRenderers starts a
 * one-time playlist load; when the playlist arrives on the player's main looper, the sample source
 * and renderers are created and handed to player.onRenderers, while a load error goes to
 * player.onRenderersError. Each build is its own AsyncRendererBuilder, and cancel marks it so its
 * late callback does nothing. The field tracks only the newest build.
 */
package com.alradex.telltale;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * A {@link RendererBuilder} for HLS streams. The playlist must be loaded before the renderers can
 * exist, so the build finishes asynchronously on the player's main handler.
 */
final class HLSRendererBuilder implements RendererBuilder {

    /**
     * Allocator chunk size; the sample source's buffer holds BUFFER_SEGMENTS of these, 256 × 64
     * KiB = 16 MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENTS = 256;

    // The build in progress, or null
    private AsyncRendererBuilder currentAsyncBuilder;

    @Override
    public void buildRenderers(Context context, String userAgent, String url, HLSPlayer player) {
        // The field holds only the newest build, which is the one cancel reaches.
        currentAsyncBuilder = new AsyncRendererBuilder(context, userAgent, url, player);
        currentAsyncBuilder.init();
    }

    @Override
    public void cancel() {
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.cancel();
            currentAsyncBuilder = null;
        }
    }

    /**
     * One build: each has its own canceled flag, so a new build never revives an old one.
     */
    private static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {
        private final Context context;
        private final String url;
        private final HLSPlayer player;
        private final DefaultBandwidthMeter bandwidthMeter;
        private final DefaultUriDataSource dataSource;
        private boolean canceled;

        AsyncRendererBuilder(Context context, String userAgent, String url, HLSPlayer player) {
            this.context = context;
            this.url = url;
            this.player = player;
            // Meter events go to the player on its main handler, and the same meter is handed to
            // the player along with the renderers.
            bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), player);
            // One data source serves both the playlist load and the media segments.
            dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        }

        void init() {
            // singleLoad delivers onSingleManifest or onSingleManifestError on the given looper,
            // here the player's main thread.
            new ManifestFetcher<>(url, dataSource, new HlsPlaylistParser())
                    .singleLoad(player.getMainHandler().getLooper(), this);
        }

        void cancel() {
            canceled = true;
        }

        @Override
        public void onSingleManifestError(IOException e) {
            // A canceled build reports nothing, not even errors.
            if (canceled) return;
            player.onRenderersError(e);
        }

        @Override
        public void onSingleManifest(HlsPlaylist playlist) {
            if (canceled) return;
            // The video and audio renderers share one sample source.
            HlsSampleSource sampleSource = new HlsSampleSource(dataSource, playlist,
                    new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE,
                    player.getMainHandler(), player, HLSPlayer.TYPE_VIDEO);
            // 5000 is the allowed joining time in milliseconds, and 50 is the dropped-frame count
            // at which the player is notified.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                    sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    5000, player.getMainHandler(), player, 50);
            // null means no DRM session manager, and true plays clear samples without waiting for
            // keys.
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                    MediaCodecSelector.DEFAULT, null, true, player.getMainHandler(), player,
                    AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

            // Indexed by the player's track-type constants; any slot other than video and audio
            // stays null.
            TrackRenderer[] renderers = new TrackRenderer[HLSPlayer.RENDERER_COUNT];
            renderers[HLSPlayer.TYPE_VIDEO] = videoRenderer;
            renderers[HLSPlayer.TYPE_AUDIO] = audioRenderer;
            player.onRenderers(renderers, bandwidthMeter);
        }
    }
}
