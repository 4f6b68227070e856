/*
 * Builds a video renderer and an audio renderer that read from one extractor-based sample source
 * for a single URL, then passes them and the bandwidth meter to the player through onRenderers.
 * Everything is built synchronously, so cancel has nothing to stop.
 */
package com.alradex.telltale;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
* A {@link RendererBuilder} for streams that can be read using an {@link Extractor}.
*/
final class ExtractorRendererBuilder implements RendererBuilder {

  /**
   * Each segment is 64 * 1024 = 65,536 bytes; with 256 segments the source may buffer up to
   * 16,777,216 bytes (16 MiB).
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENT_COUNT = 256;

  public ExtractorRendererBuilder() {
  }

  @Override
  public void buildRenderers(Context context, String userAgent, String url, HLSPlayer player) {
    Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

    // The same meter measures the data source's reads and is later handed to the player.
    DefaultBandwidthMeter bandwidthMeter =
        new DefaultBandwidthMeter(player.getMainHandler(), null);
    DefaultUriDataSource dataSource =
        new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    
    Uri uri = Uri.parse(url);

    // Both renderers pull their samples from this one source.
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(
        uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
    // Video may take up to 5000 ms to join and reports dropped frames in batches of 50, with
    // events sent on the player's main handler.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000, player.getMainHandler(), player, 50);
    MediaCodecAudioTrackRenderer audioRenderer =
        new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null,
            true, player.getMainHandler(), player, AudioCapabilities.getCapabilities(context),
            AudioManager.STREAM_MUSIC);

    // Video takes index 0 and audio index 1 in the array passed to the player.
    TrackRenderer[] renderers = new TrackRenderer[] {videoRenderer, audioRenderer};
    player.onRenderers(renderers, bandwidthMeter);
  }
  
  @Override
  public void cancel() {
    // Do nothing.
  }

}
