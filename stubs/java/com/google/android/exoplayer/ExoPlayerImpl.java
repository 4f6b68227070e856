/* Stand-in for ExoPlayer r1 (player and renderer, not served): the plain player behind ExoPlayer.Factory. prepare takes
 * the renderers to ready, stop back to idle; messages are handed to their target at once. */
package com.google.android.exoplayer;

import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Looper mLooper = Looper.myLooper();
    private final int[] mSelectedTracks;
    private TrackRenderer[] mRenderers;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mPositionMs;

    ExoPlayerImpl(int rendererCount) {
        mSelectedTracks = new int[rendererCount];
    }

    private void setState(int state) {
        mState = state;
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Unlike ExoPlayer, which passes through STATE_PREPARING on its playback thread, this stub
     * sets STATE_READY at once and tells listeners on the calling thread.
     */
    @Override
    public void prepare(TrackRenderer... renderers) {
        mRenderers = renderers;
        setState(STATE_READY);
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return mRenderers == null ? 0 : mRenderers[rendererIndex].getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return mRenderers[rendererIndex].getFormat(trackIndex);
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        mSelectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return mSelectedTracks[rendererIndex];
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            setState(mState);
        }
        for (Listener listener : mListeners) {
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        mPositionMs = positionMs;
    }

    @Override
    public void stop() {
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        mRenderers = null;
        mState = STATE_IDLE;
        mListeners.clear();
    }

    /**
     * The target handles the message on the calling thread, not on a playback thread as in
     * ExoPlayer.
     */
    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : mListeners) {
                listener.onPlayerError(e);
            }
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    /**
     * A fixed UNKNOWN_TIME here; ExoPlayer reports the prepared media's duration.
     */
    @Override
    public long getDuration() {
        return UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        return mPositionMs;
    }

    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    @Override
    public Looper getPlaybackLooper() {
        return mLooper;
    }
}
