/*
 * Plays an HLS stream through an ExoPlayer with two renderer slots, video at index 0 and audio at
 * index 1, drawing video into a SurfaceTexture bound to a caller's GL texture. setSource clears
 * the error flag, cancels any build in progress and starts a new renderer build; onRenderers then
 * fills empty slots with dummy renderers, sends the current surface to the video renderer and
 * prepares the player. onFrameAvailable sets a flag under the object lock, which the caller polls
 * with checkAndClearFrameAvailablity before calling updateTexture. getPlaybackState folds the
 * error flag, the build state and ExoPlayer's state into one status code.
 */
package com.alradex.telltale;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;

public class HLSPlayer implements ExoPlayer.Listener, ChunkSampleSource.EventListener,
    HlsSampleSource.EventListener, BandwidthMeter.EventListener,
    MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
    SurfaceTexture.OnFrameAvailableListener
{
    // Buffer duration constants
    private static final int    MIN_BUFFER_MS = 1000;
    /**
     * Passed to ExoPlayer.Factory.newInstance in the constructor as the minimum buffer needed to
     * start playback and the minimum needed to resume after a stall, in milliseconds.
     */
    private static final int    MIN_REBUFFER_MS = 5000;
    
    // User agent sent when streaming over http
    private static final String USER_AGENT = "Telltale HLSPlayer";
    
    /**
     * TYPE_VIDEO and TYPE_AUDIO index both the renderer array handed to onRenderers and the
     * renderer argument of track selection, so they must stay below RENDERER_COUNT.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
       
	/**
	 * Codes returned by getPlaybackState; callers see these numbers rather than ExoPlayer's own
	 * state constants.
	 */
	public static final int MOVIESTATUS_NONE		= 0;
	public static final int MOVIESTATUS_ERROR		= 1;
	public static final int MOVIESTATUS_PREPARING	= 2;
	public static final int MOVIESTATUS_BUFFERING	= 3;
	public static final int MOVIESTATUS_PLAYING		= 4;
	public static final int MOVIESTATUS_PAUSED		= 5;
	public static final int MOVIESTATUS_FINISHED	= 6;
	public static final int MOVIESTATUS_STOPPED		= 7;
	public static final int MOVIESTATUS_SLOW		= 8;
	
    /**
     * IDLE holds at construction, after release and after an error; BUILDING holds from setSource
     * until onRenderers; BUILT holds once onRenderers has prepared the player.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;
    
    private BandwidthMeter      mBandwidthMeter;
    
    private final Context       mContext;
    private final Handler 		mMainHandler;
    private final ExoPlayer		mPlayer;
    
    /**
     * Null until onRenderers runs, and null again from setSource onward; pushSurface and setVolume
     * skip their messages while these are null.
     */
    private TrackRenderer       mVideoRenderer;
    private TrackRenderer       mAudioRenderer;
    
    /**
     * mSurface wraps mSurfaceTexture; it is null when no texture has been set, while backgrounded,
     * and after release.
     */
    private Surface             mSurface;
    private SurfaceTexture		mSurfaceTexture;

    private final RendererBuilder mRendererBuilder;
    
    private int mRendererBuildingState;
    /**
     * Written by onFrameAvailable and read-then-cleared by checkAndClearFrameAvailablity, both
     * holding the lock on this player.
     */
    private boolean mbFrameAvailable;
    private boolean mbError;
    
    private boolean mBackgrounded;
    /**
     * Track indices saved by setBackgrounded(true) and selected again by setBackgrounded(false).
     */
    private int mVideoTrackToRestore;
    private int mAudioTrackToRestore;
 
    private static final String TAG = "SDL";
    
    /**
     * Blocks until the playback thread has applied the null surface, so the decoder has let go of
     * it before it is released.
     */
    private void blockingClearSurface() {
    	Surface surface = mSurface;
    	// The field is nulled first so the message that pushSurface sends carries null, while the
    	// old surface is kept locally for release.
    	mSurface = null;
    	pushSurface(true);
    	if (surface != null) surface.release();
    }
    
    private void createSurface() {
    	// Without a texture no surface is made; setTexture calls this again once a texture exists.
    	if(mSurfaceTexture != null) {
            mSurface = new Surface(mSurfaceTexture);
            pushSurface(false);
        }
    }
    
    private void pushSurface(boolean blockForSurfacePush) {
        // Before onRenderers there is no video renderer to address; onRenderers pushes the surface
        // itself once the renderer exists.
        if (mVideoRenderer != null)
        {
            if (blockForSurfacePush)
            {
            	mPlayer.blockingSendMessage(
                        mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
            }
            else
            {
            	// Queued to the playback thread and applied later, so the caller does not wait.
            	mPlayer.sendMessage(
                        mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
            }
        }
    }

    public HLSPlayer(Context context)
    {
        mContext = context;
        mRendererBuilder = new HLSRendererBuilder();
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        mPlayer.addListener(this);//Gotta add in this class as its implementing a means for player.
        // Handler() binds to the constructing thread's Looper, so the player must be created on a
        // thread that has one.
        mMainHandler = new Handler();
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }
    
    public boolean checkAndClearFrameAvailablity() {
    	// Uses the same lock as the synchronized onFrameAvailable, so a frame arriving between the
    	// read and the clear cannot be lost: either this call or the next one reports it.
    	synchronized(this) {
    		boolean bAvailable = mbFrameAvailable;
            mbFrameAvailable = false;
            return bAvailable;
    	}
    }
    
    public boolean getBackgrounded()
    {
    	return mBackgrounded;
    }
    
    public BandwidthMeter getBandwidthMeter()
    {
        return mBandwidthMeter;
    }
    
    public int getBufferedPercentage()
    {
        return mPlayer.getBufferedPercentage();
    }

    public long getCurrentPosition()
    {
        return mPlayer.getCurrentPosition();
    }
    
    public long getDuration()
    {
        return mPlayer.getDuration();
    }
    
    Handler getMainHandler()
    {
        return mMainHandler;
    }

    public boolean getPlayWhenReady()
    {
        return mPlayer.getPlayWhenReady();
    }

    Looper getPlaybackLooper()
    {
        return mPlayer.getPlaybackLooper();
    }
    
    /**
     * Checked in order: error, then building, then the ExoPlayer state. An unlisted ExoPlayer
     * state yields MOVIESTATUS_NONE.
     */
    public int getPlaybackState()
    {
    	int currentState = MOVIESTATUS_NONE;
    	if(mbError) {
			currentState = MOVIESTATUS_ERROR;
		} else if(mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
			currentState = MOVIESTATUS_PREPARING;
		} else {
	        switch(mPlayer.getPlaybackState())
	        {
	            case ExoPlayer.STATE_BUFFERING: currentState = MOVIESTATUS_BUFFERING; break;
	            case ExoPlayer.STATE_ENDED: currentState = MOVIESTATUS_FINISHED; break;
	            case ExoPlayer.STATE_IDLE: 
	            	// An idle player after onRenderers has already called prepare still reads as
	            	// PREPARING; an idle player with no build done reads as NONE.
	            	currentState = (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT ? MOVIESTATUS_PREPARING : MOVIESTATUS_NONE); 
	            	break;
	            case ExoPlayer.STATE_PREPARING: currentState = MOVIESTATUS_PREPARING; break;
	            // READY splits on the play-when-ready flag: true gives PLAYING, false gives
	            // PAUSED.
	            case ExoPlayer.STATE_READY: currentState = (getPlayWhenReady() ? MOVIESTATUS_PLAYING : MOVIESTATUS_PAUSED); break;
	            default: break;
	        }
		}
        return currentState;
    }

    /**
     * inType is a renderer index, TYPE_VIDEO or TYPE_AUDIO.
     */
    public int getSelectedTrack(int inType)
    {
        return mPlayer.getSelectedTrack(inType);
    }
    
    public Surface getSurface()
    {
        return mSurface;
    }

    public int getTrackCount(int inRendererIndex)
    {
        return mPlayer.getTrackCount(inRendererIndex);
    }

    public MediaFormat getTrackFormat(int inRendererIndex, int inTrackIndex)
    {
        return mPlayer.getTrackFormat(inRendererIndex, inTrackIndex);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs,
          long elapsedSinceLastFeedMs) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        // Do nothing.
    }
    
    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate)
    {
        // Do nothing.
    }
    
    @Override
    public void onCryptoError(MediaCodec.CryptoException e)
    {
        // Do nothing.
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e)
    {
        // Do nothing.            
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs)
    {
        // Do nothing.
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs)
    {
        // Do nothing.
    }

    @Override
    public void onDrawnToSurface(Surface surf) {
        // Do nothing.
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs)
    {
        // Do nothing.
    }
   
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May run on a thread other than the caller's; synchronized so the flag pairs with
        // checkAndClearFrameAvailablity.
        mbFrameAvailable = true;
    }
    
    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded)
    {
        // Do nothing.
    }
    
    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
           long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
           long loadDurationMs)
    {
    }
    
    @Override
    public void onLoadError(int sourceId, IOException e)
    {
        // Do nothing.
    }
    
    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
        long mediaStartTimeMs, long mediaEndTimeMs)
    {
        // Do nothing.
    }
    
    @Override
    public void onPlayerError(ExoPlaybackException e)
    {         
        // The error flag outranks everything in getPlaybackState and stays set until the next
        // setSource clears it.
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mbError = true;
        Log.i(TAG, "HLSPlayer.onPlayerError: " + e);
    }
    
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
    	// Logging only; status is computed on demand by getPlaybackState, so this callback keeps
    	// no state.
    	switch(playbackState) {
    	
    	case ExoPlayer.STATE_BUFFERING:
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_BUFFERING");
    		break;
    		
    	case ExoPlayer.STATE_ENDED: 
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_ENDED");
    		break;
    		
    	case ExoPlayer.STATE_IDLE:
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_IDLE");
    		break;
    		
    	case ExoPlayer.STATE_PREPARING:
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_PREPARING");
    		break;
    		
    	case ExoPlayer.STATE_READY:
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_READY");
    		break;
    		
    	default:
    		Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_UNKNOWN");
    		break;
    	}
    }
    
    @Override
    public void onPlayWhenReadyCommitted()
    {
        // Do nothing.
    }
    
    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter)
    {
        // Only the first RENDERER_COUNT entries are checked, so the array must hold at least that
        // many; a missing audio renderer, for example, becomes a DummyTrackRenderer so that
        // prepare gets an object in every slot.
        for(int i = 0; i < RENDERER_COUNT; ++i)
        {
            if(renderers[i] == null)
            {
                // Convert a null renderer to a dummy renderer.
                renderers[i] = new DummyTrackRenderer();
            }
        }

        // Complete preparation.
        mVideoRenderer = renderers[TYPE_VIDEO];
        mAudioRenderer = renderers[TYPE_AUDIO];
        mBandwidthMeter = bandwidthMeter;
        // A surface set by setTexture while the build was running was not sent at the time,
        // because mVideoRenderer was null; it reaches the new video renderer here, before prepare.
        pushSurface(false);
        mPlayer.prepare(renderers);
        // BUILT is set only after prepare, so from here on getPlaybackState reads an idle player
        // as PREPARING.
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }
    
    void onRenderersError(Exception e)
    {
        // Same outcome as onPlayerError: getPlaybackState reports ERROR until setSource is called
        // again.
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mbError = true;
        Log.i(TAG, "HLSPlayer.onRenderersError: " + e);
    }
    
    @Override
    public void onUpstreamDiscarded(int sourceId, long startTimeMs, long endTimeMs)
    {
        // Do nothing.
    }
    
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        Log.i(TAG, "HLSPlayer.onVideoSizeChanged - Width: " + width + " Height: " + height);        
    }
    
    /**
     * Cancels any pending build before the player is released. ExoPlayer cannot be used after
     * release; the surface and its texture are released once the player has let go of them.
     */
    public void release() {
    	mRendererBuilder.cancel();
    	mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    	Surface surface = mSurface;
    	// Nulled before the player is released, so getSurface returns null afterwards.
    	mSurface = null;
    	mPlayer.release();
    	if (surface != null) surface.release();
    	if (mSurfaceTexture != null) mSurfaceTexture.release();
    }
    
    public void seekTo(long positionMs)
    {
        mPlayer.seekTo(positionMs);
    }    
    
    public void setBackgrounded(boolean inBackgrounded)
    {
    	// Repeated calls with the same value do nothing; otherwise a second backgrounding would
    	// save the already disabled -1 as the tracks to restore.
    	if(mBackgrounded != inBackgrounded)
    	{
    		mBackgrounded = inBackgrounded;
    		if(mBackgrounded)
    		{
    			// Each track is read before it is set to -1, which disables that renderer's track,
    			// so the real index is kept for restoring.
    			mVideoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
    			setSelectedTrack(TYPE_VIDEO, -1);
    			mAudioTrackToRestore = getSelectedTrack(TYPE_AUDIO);
    			setSelectedTrack(TYPE_AUDIO, -1);
    			// The surface is cleared only after both tracks are off, and the call waits until
    			// the video renderer has dropped it.
    			blockingClearSurface();
    		}
    		else
    		{
    			// The surface is rebuilt before the tracks are reselected so that video has
    			// somewhere to render; if no texture was ever set, video comes back without a
    			// surface.
    			createSurface();
    			setSelectedTrack(TYPE_VIDEO, mVideoTrackToRestore);
    			setSelectedTrack(TYPE_AUDIO, mAudioTrackToRestore);
    		}
    		
    		Log.i(TAG, "HLSPlayer.setBackgrounded: " + inBackgrounded);
    	}
    }
    
    public void setPlayWhenReady(boolean inPlayWhenReady)
    {
        mPlayer.setPlayWhenReady(inPlayWhenReady);
    }
    
    public void setSelectedTrack(int type, int inTrackIndex)
    {
        mPlayer.setSelectedTrack(type, inTrackIndex);
    }
    
    public void setSource(String inUrl)
    {
    	Log.i(TAG, "HLSPlayer.setSource: " + inUrl);
    	
        //Stop the player if it's setup. This is in case the player is used repeatedly
        if(mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT)
        {
            // Only a player that onRenderers has already prepared is stopped and rewound to 0
            // before the new source is loaded.
            mPlayer.stop();
    	    mPlayer.seekTo(0L);
        }
        
        // Reset any error
        mbError = false;
        
        //Cancel any ongoing builder as we're planning to use a new one
    	mRendererBuilder.cancel();
    	
    	//Invalidate the current renderers
    	mVideoRenderer = null;
    	// With both fields null, pushSurface and setVolume do nothing until onRenderers assigns
    	// the new pair.
    	mAudioRenderer = null;
    	
    	//Note in the state of preparing the renderer
    	mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
    	
    	//Fire off the building of the new renderers
    	//Once done, onRenderers will be called
    	mRendererBuilder.buildRenderers(mContext, USER_AGENT, inUrl, this);
    	
        // Set the player play ready to true
        setPlayWhenReady(true);
    }
    
    /**
     * The SurfaceTexture attaches to the GL texture in the calling thread's current context.
     * updateTexture must run on that same thread. A previous texture and its surface are released
     * once the decoder has let go of them.
     */
    public void setTexture(int hardwareTextureId) {
    	// Cleared so that a frame from the previous texture is not reported against the new one.
    	mbFrameAvailable = false;
    	if (mSurfaceTexture != null) {
    		blockingClearSurface();
    		mSurfaceTexture.release();
    	}
    	mSurfaceTexture = new SurfaceTexture(hardwareTextureId);
    	// The listener is attached before the surface exists, so the first decoded frame already
    	// sets the flag.
    	mSurfaceTexture.setOnFrameAvailableListener(this);
    	createSurface();
    }
    
    public void setVolume(float inVolume)
    {
        if(mAudioRenderer != null)
        {
            // Sent to the playback thread; a call made before onRenderers is dropped rather than
            // kept, so for example setVolume(0.5f) during a build has no effect.
            mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, inVolume);
        }
    }
    
    public void updateTexture() {
    	// Requires an earlier setTexture call; with no texture the field is null and this throws
    	// NullPointerException.
    	mSurfaceTexture.updateTexImage();
    }
}
