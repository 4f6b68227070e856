/* Stand-in for ExoPlayer r1 (player and renderer, not served): the device's audio output capabilities. */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {
    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
