/*
 * Drives the VideoPlayer activity that MainEntity starts when the engine asks for a video, against
 * Robolectric's shadowed media player. launch() starts the app and installs the player hooks
 * before each test. play() asks the entity for an asset, builds the started VideoPlayer from that
 * intent and hands it its surface. The tests then check when the activity finishes and what state
 * the player ends in.
 */
package com.garbevel.dreamland.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private MainEntity entity;
    private ActivityController<VideoPlayer> controller;
    /**
     * Shadows of every MediaPlayer created during a test, in creation order, so get(0) is the
     * player of the first play() call.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void launch() throws Exception {
        entity = Host.launch().get();
        // the device's media player: every video it is given lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, so a test can read its state after the activity
        // has driven it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Plays the asset as the engine asks; the video's surface is created when it is shown. */
    private VideoPlayer play(String asset) {
        entity.playVideo(asset);
        Intent started = shadowOf(entity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(VideoPlayer.class, started).setup();
        VideoPlayer video = controller.get();
        // An activity that already finished during setup, as for a missing asset, gets no surface;
        // otherwise the test invokes surfaceCreated by hand.
        if (!video.isFinishing()) {
            video.surfaceCreated(surface(video).getHolder());
        }
        return video;
    }

    private static SurfaceView surface(VideoPlayer video) {
        // The first child of the content frame is assumed to be the SurfaceView; another layout
        // would fail this cast.
        return (SurfaceView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void playsToTheEndOrUntilTouchReleasedAndClosesAtOnceForAMissingAsset() {
        VideoPlayer video = play("intro.mp4");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Idling two seconds passes the 1000 ms duration given by the info provider, so playback
        // completes and the activity should finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isFinishing());

        video = play("intro.mp4");
        SurfaceView surface = surface(video);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch down alone must not end playback; only the release at the next step does.
        assertFalse(video.isFinishing());
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(video.isFinishing());

        // For a missing asset, play() returns an activity that is already finishing, without
        // having called surfaceCreated.
        assertTrue(play("missing.mp4").isFinishing());
    }

    @Test
    public void leavingDuringPlaybackReleasesThePlayer() {
        play("intro.mp4").onBackPressed();
        // Driving the activity through destroy after back must leave the first player in END, that
        // is, released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
