/*
 * Runs HLSPlayer against a local HTTP server that serves a valid master playlist, a 404 and an
 * HTML page. The tests check the playback states the player passes through, which loads it
 * ignores, and what it sends to its renderers. Playlist loads run on ManifestFetcher threads and
 * post their results to the main looper. Tests therefore either idle the looper until the state
 * leaves PREPARING, or join those threads and then idle. Renderer messages are read back from the
 * ExoPlayer log tag. The server, the request counter and the player are new for each test.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HLSPlayerTest {

    private HttpServer server;
    private String base;
    /**
     * Counts every request answered on any path, so tests can tell which loads actually went out.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the header of the latest request.
     */
    private volatile String userAgent;
    private HLSPlayer player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A master playlist with one variant at a relative URI; that variant path has no handler
        // on this server.
        serve("/video.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n");
        serve("/missing.m3u8", 404, "not found");
        // A 200 response whose body is not a playlist, so a parse failure is tested separately
        // from an HTTP error.
        serve("/page.html", 200, "<html>no playlist</html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        player = new HLSPlayer(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, int code, String body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the client reads a
            // fixed-size body.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Idles the main looper until the build in progress has finished, and returns the state. */
    private int awaitBuild() throws InterruptedException {
        // Five-second cap: if a build stalls, the loop exits and the caller's assertion sees
        // PREPARING instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (player.getPlaybackState() == HLSPlayer.MOVIESTATUS_PREPARING
                && System.currentTimeMillis() < deadline) {
            // Idling before each sleep applies a result posted by the load thread soon after it
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return player.getPlaybackState();
    }

    /** Waits for every playlist load to end, then runs what they posted to the main looper. */
    private void awaitLoads() throws InterruptedException {
        // Load threads are found by name among all live threads; each join waits at most five
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ManifestFetcher")) thread.join(5000);
        }
        // Once the threads have ended, the idle runs whatever they posted, so dropped results
        // would have shown up by now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rendererMessages(String renderer) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExoPlayer")) {
            // Keeps only lines of the form renderer name, message, number and value.
            if (item.msg.startsWith(renderer + " message ")) messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void setSourcePlaysPlaylistAndRewindsOnNextSource() throws Exception {
        player.setSource(base + "/video.m3u8");
        // setSource returns at once in PREPARING while the playlist loads in the background.
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, player.getPlaybackState());
        assertEquals(HLSPlayer.MOVIESTATUS_PLAYING, awaitBuild());
        // The request must carry a User-Agent ending in HLSPlayer.
        assertTrue("the player's user agent is sent: " + userAgent, userAgent.endsWith("HLSPlayer"));
        // Pausing alone moves the state to PAUSED, without a new load.
        player.setPlayWhenReady(false);
        assertEquals(HLSPlayer.MOVIESTATUS_PAUSED, player.getPlaybackState());

        // A seek to 5000 ms is undone by the next setSource: position is back at 0 and the build
        // starts again, even for the same URL.
        player.seekTo(5000);
        player.setSource(base + "/video.m3u8");
        assertEquals(0, player.getCurrentPosition());
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, player.getPlaybackState());
        assertEquals(HLSPlayer.MOVIESTATUS_PLAYING, awaitBuild());
    }

    @Test
    public void badPlaylistIsAnErrorUntilTheNextSource() throws Exception {
        player.setSource(base + "/missing.m3u8");
        // A 404 ends the build in ERROR.
        assertEquals(HLSPlayer.MOVIESTATUS_ERROR, awaitBuild());
        // A new source leaves ERROR at once for PREPARING, and a 200 body that is not a playlist
        // also ends in ERROR.
        player.setSource(base + "/page.html");
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, player.getPlaybackState());
        assertEquals(HLSPlayer.MOVIESTATUS_ERROR, awaitBuild());

        // ERROR does not persist: a good playlist afterwards still reaches PLAYING.
        player.setSource(base + "/video.m3u8");
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, player.getPlaybackState());
        assertEquals(HLSPlayer.MOVIESTATUS_PLAYING, awaitBuild());
    }

    @Test
    public void pendingLoadIsDroppedOnReleaseAndOnNewSource() throws Exception {
        // Released before the load returns: the request reaches the server once, but its result
        // must not be applied, so the state is NONE and no renderer messages are logged.
        player.setSource(base + "/video.m3u8");
        player.release();
        awaitLoads();
        assertEquals(1, requests.get());
        assertEquals(HLSPlayer.MOVIESTATUS_NONE, player.getPlaybackState());
        assertTrue(ShadowLog.getLogsForTag("ExoPlayer").isEmpty());

        // Both sources are requested, three requests counting the first player's, but only the
        // later load decides the state, so it ends PLAYING rather than ERROR.
        HLSPlayer replaced = new HLSPlayer(RuntimeEnvironment.getApplication());
        replaced.setSource(base + "/missing.m3u8");
        replaced.setSource(base + "/video.m3u8");
        awaitLoads();
        assertEquals(3, requests.get());
        assertEquals(HLSPlayer.MOVIESTATUS_PLAYING, replaced.getPlaybackState());
    }

    @Test
    public void backgroundDisablesTracksAndSurfaceAndForegroundRestoresThem() throws Exception {
        // The texture is made before the source so the built renderers receive a surface.
        player.setTexture(1);
        player.setSource(base + "/video.m3u8");
        awaitBuild();
        // Tracks 2 and 1 are picked by the test and must come back unchanged after backgrounding.
        player.setSelectedTrack(HLSPlayer.TYPE_VIDEO, 2);
        player.setSelectedTrack(HLSPlayer.TYPE_AUDIO, 1);

        // A second backgrounding must not overwrite the saved selections with the -1 already in
        // place; the restored values below check this.
        player.setBackgrounded(true);
        player.setBackgrounded(true);
        assertEquals(-1, player.getSelectedTrack(HLSPlayer.TYPE_VIDEO));
        assertEquals(-1, player.getSelectedTrack(HLSPlayer.TYPE_AUDIO));
        // The surface is dropped, and the video renderer's last message 1 carries null.
        assertNull(player.getSurface());
        List<String> surfaces = rendererMessages("MediaCodecVideoTrackRenderer");
        assertEquals("MediaCodecVideoTrackRenderer message 1: null", surfaces.get(surfaces.size() - 1));

        // Foregrounding restores both selections and gives a surface again, which must be the last
        // one sent to the video renderer.
        player.setBackgrounded(false);
        assertEquals(2, player.getSelectedTrack(HLSPlayer.TYPE_VIDEO));
        assertEquals(1, player.getSelectedTrack(HLSPlayer.TYPE_AUDIO));
        assertNotNull(player.getSurface());
        surfaces = rendererMessages("MediaCodecVideoTrackRenderer");
        assertTrue(surfaces.get(surfaces.size() - 1).endsWith(": " + player.getSurface()));
    }

    @Test
    public void volumeBeforeRenderersIsDropped() throws Exception {
        // Volume set while still PREPARING has no renderer to reach and is not kept, so only the
        // later 0.5 produces a message.
        player.setSource(base + "/video.m3u8");
        player.setVolume(0.25f);
        awaitBuild();
        player.setVolume(0.5f);
        List<String> volumes = rendererMessages("MediaCodecAudioTrackRenderer");
        assertEquals(1, volumes.size());
        assertEquals("MediaCodecAudioTrackRenderer message 1: 0.5", volumes.get(0));
    }

    @Test
    public void frameIsReportedOnceAndTextureMadeBeforeSourceReachesRenderer() throws Exception {
        player.setTexture(3);
        assertFalse(player.checkAndClearFrameAvailablity());
        // setTexture builds the SurfaceTexture itself; the test reads it from the field to fire a
        // frame event on it.
        SurfaceTexture texture = ReflectionHelpers.getField(player, "mSurfaceTexture");
        // Calls the SurfaceTexture static event hook through reflection to simulate a frame
        // becoming available.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        // The frame listener's work is run by idling the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.checkAndClearFrameAvailablity());
        // Reading the flag clears it, so a second check without a new frame is false.
        assertFalse(player.checkAndClearFrameAvailablity());

        // Because the texture existed before the source, the very first video renderer message
        // already carries the surface.
        player.setSource(base + "/video.m3u8");
        awaitBuild();
        assertEquals("MediaCodecVideoTrackRenderer message 1: " + player.getSurface(),
                rendererMessages("MediaCodecVideoTrackRenderer").get(0));
    }
}
