/*
 * Robolectric tests of SocialAgentGP, the Google Play games and Plus part of MainEntity's social
 * layer. Each test launches the app with Play services installed by Host. signIn forces a login
 * and accepts the sign-in screen. Results reach the engine as calls named "GP.*", read through
 * lastStatus or Engine.named. The tests cover signing in and out, missing Play services, friends
 * and pictures, invites, game screens, the scores and steps kept in gms_games, and the device id.
 */
package com.garbevel.dreamland.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.garbevel.dreamland.host.Engine;
import com.google.android.gms.common.PlayServicesDevice;
import com.google.android.gms.common.SignInActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialAgentGPTest {
    private MainEntity entity;
    private SocialAgentGP agent;

    @Before
    public void launch() throws Exception {
        entity = Host.launch().get();
        agent = entity.mSocialGP;
    }

    /**
     * Runs pending work, then takes the newest activity started for a result, or null when none
     * was started.
     */
    private ShadowActivity.IntentForResult nextScreen() {
        Host.idle();
        return shadowOf(entity).getNextStartedActivityForResult();
    }

    /**
     * The argument of the latest GP.statusChanged call, read after pending work runs.
     */
    private Object lastStatus() {
        Host.idle();
        return Engine.named("GP.statusChanged").get(Engine.named("GP.statusChanged").size() - 1).args[0];
    }

    private void signIn() {
        agent.switchLogin(1);
        pickAccount();
    }

    /** The forced sign-in opened the sign-in screen; the user picks the account there. */
    private void pickAccount() {
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(SignInActivity.class.getName(), screen.intent.getComponent().getClassName());
        // Runs the sign-in activity itself before sending RESULT_OK back to the entity, as picking
        // an account would.
        Robolectric.buildActivity(SignInActivity.class, screen.intent).setup();
        shadowOf(entity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        Host.idle();
    }

    @Test
    public void forcedSignInThenSignOut() {
        signIn();
        assertEquals(true, lastStatus());
        assertTrue(agent.hasUserInfo());

        agent.switchLogin(0);
        assertEquals(false, lastStatus());
        assertFalse(PlayServicesDevice.isSignedIn(entity));
    }

    @Test
    public void cancelledSignInReportsFalseAndPlayServicesMissingHasNoResolution() {
        agent.switchLogin(1);
        // Cancelling the sign-in screen reports false.
        shadowOf(entity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, lastStatus());

        // With Play services removed, sign-in opens no screen, yet a second status still arrives,
        // so the failed attempt is reported.
        shadowOf(entity.getPackageManager()).deletePackage(PlayServicesDevice.PACKAGE);
        agent.switchLogin(1);
        assertNull(nextScreen());
        assertEquals(2, Engine.named("GP.statusChanged").size());
    }

    @Test
    public void friendsAndPicturesOnceSignedIn() throws Exception {
        agent.loadFriends();
        Host.idle();
        // Before sign-in loadFriends reports null; after sign-in it reports two people.
        assertNull(Engine.named("GP.loadedFriends").get(0).args[0]);

        signIn();
        agent.loadFriends();
        Host.idle();
        Object[] friends = (Object[]) Engine.named("GP.loadedFriends").get(1).args[0];
        assertEquals("Alex Friend", ((Person) friends[0]).getDisplayName());
        assertEquals(2, friends.length);

        agent.loadPictureAsync("100002", 96, 96);
        // Pictures load asynchronously and are expected at the asked 96 pixel width.
        Host.await(() -> !Engine.named("GP.loadedPicture").isEmpty());
        assertEquals(96, ((Bitmap) Engine.named("GP.loadedPicture").get(0).args[1]).getWidth());
    }

    @Test
    public void invitesOpenTheShareScreenWithTheRecipients() {
        signIn();
        agent.inviteFriends("100002,100003", "Come and play");
        ShadowActivity.IntentForResult share = nextScreen();
        // The comma-separated ids become the share intent's recipient list; an OK result from the
        // share screen is expected to report 0.
        assertEquals(Arrays.asList("100002", "100003"), share.intent.getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
        assertEquals("Come and play", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(entity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(0, Engine.named("GP.invitesResult").get(0).args[0]);
    }

    @Test
    public void gameScreensNeedSignInAndScoresAndStepsAreKept() {
        // While signed out, the first call starts the forced sign-in, which pickAccount accepts,
        // and the second call opens the board screen.
        agent.showLeaderboard("board");
        pickAccount();
        agent.showLeaderboard("board");
        assertEquals("board", nextScreen().intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        agent.showAchievement();
        ShadowActivity.IntentForResult achievements = nextScreen();
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, achievements.intent.getAction());

        agent.postLeaderboard("board", 1200);
        agent.postAchievement("capped", 7, 5);
        agent.postAchievement("none", 0, 5);
        agent.postAchievement("single", 1, 1);
        SharedPreferences kept = entity.getSharedPreferences("gms_games", Context.MODE_PRIVATE);
        assertEquals(1200, kept.getLong("score/board", 0));
        // Steps are capped at the total, so 7 of 5 keeps 5; zero steps store nothing; one step of
        // one unlocks.
        assertEquals(5, kept.getInt("steps/capped", 0));
        assertFalse(kept.contains("steps/none"));
        assertTrue(kept.getBoolean("unlocked/single", false));

        // RESULT_RECONNECT_REQUIRED from a games screen is expected to disconnect the agent and
        // sign out.
        shadowOf(entity).receiveResult(achievements.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        Host.idle();
        assertFalse(agent.isConnected());
        assertFalse(PlayServicesDevice.isSignedIn(entity));
    }

    @Test
    public void deviceIdIsTheAdvertisingIdOrAStoredUuid() throws Exception {
        // With Play services the id is the advertising id behind the -g_ prefix.
        assertEquals("-g_" + PlayServicesDevice.data().optString("advertisingId"), entity.getDeviceID());

        // Host.prepare clears the cached static deviceID, and with Play services removed the id
        // falls back to the UUID stored as PREF_UNIQUE_ID, with the same prefix.
        Host.prepare(-1);
        shadowOf(entity.getPackageManager()).deletePackage(PlayServicesDevice.PACKAGE);
        String id = entity.getDeviceID();
        assertEquals("-g_" + entity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null), id);
    }
}
