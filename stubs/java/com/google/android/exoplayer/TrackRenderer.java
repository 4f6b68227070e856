/* Stand-in for ExoPlayer r1 (player and renderer, not served): renders the tracks of one kind. This plain renderer
 * renders nothing; the messages it is sent are logged (tag "ExoPlayer"). */
package com.google.android.exoplayer;

import android.util.Log;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    protected int getTrackCount() {
        return 0;
    }

    protected MediaFormat getFormat(int track) {
        throw new IndexOutOfBoundsException("track " + track);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        Log.d("ExoPlayer", getClass().getSimpleName() + " message " + messageType + ": " + message);
    }
}
