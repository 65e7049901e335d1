package com.garbevel.dreamland.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PendingCallStore;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.garbevel.dreamland.host.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialAgentFBTest {
    private MainEntity entity;
    private SocialAgentFB agent;

    /** Starts the app with the token an earlier login cached, or none; the user is known once statusChanged is true. */
    private void launch(String... permissions) throws Exception {
        // Host.prepare clears the static active session, so a second launch in the same test
        // starts without the earlier login.
        Host.prepare(Host.EXPANSION_SIZE);
        if (permissions.length > 0) {
            Bundle token = new Bundle();
            // The token goes through SharedPreferencesTokenCachingStrategy, the cache the session
            // loads at startup; Long.MAX_VALUE keeps it from expiring.
            TokenCachingStrategy.putToken(token, "stub-token");
            TokenCachingStrategy.putExpirationMilliseconds(token, Long.MAX_VALUE);
            TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
            new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
        }
        entity = Host.start().get();
        agent = entity.mSocialFB;
        // With no token there is no sign-in and so no status call to wait for.
        if (permissions.length > 0) {
            Host.await(() -> !Engine.named("FB.statusChanged").isEmpty());
        }
    }

    /** The first argument of the index-th call of the engine's method, once it came. */
    private static Object arg(String name, int index) throws Exception {
        // Waits until at least index + 1 calls have come, so index 1 waits for the second call.
        Host.await(() -> Engine.named(name).size() > index);
        return Engine.named(name).get(index).args[0];
    }

    /**
     * Searches the view tree depth-first for the first WebView and returns null if there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop condition ends at once for a view that is not a ViewGroup.
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); ++i) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The web page of the dialog on screen ends by loading url. */
    private static void completeDialog(String url) {
        // Running pending work first makes sure the dialog the agent opened is on screen before it
        // is looked up.
        Host.idle();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Handing the redirect to shouldOverrideUrlLoading is how the dialog's page reports that
        // it ended. A success URL with a request id or post_id counts as done, while cancel, or
        // success without them, counts as not done.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private String nextStartedClass() {
        Host.idle();
        // The class of the newest activity started for a result, taken after pending work runs.
        return shadowOf(entity).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void cachedTokenSignsInThenLogoutAndLoginAgain() throws Exception {
        launch("user_friends");
        assertEquals(true, arg("FB.statusChanged", 0));
        // After sign-in the user's name is expected under fb_usernm in user_preferences.
        assertEquals("Robin Player", entity.getSharedPreferences("user_preferences", 0).getString("fb_usernm", null));

        // switchLogin(0) logs out and reports false; switchLogin(1) then has no session and opens
        // LoginActivity.
        agent.switchLogin(0);
        assertEquals(false, arg("FB.statusChanged", 1));
        agent.switchLogin(1);
        assertEquals(LoginActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void pageStatusIsLikedNotLikedOrNoSession() throws Exception {
        launch();
        agent.queryPageStatus("dreamlandgame", 7);
        // With no session the page status is -1.
        assertEquals(-1, arg("FB.pageHasStatus", 0));

        launch("user_friends");
        agent.queryPageStatus("dreamlandgame", 7);
        // 1 means the page is liked and 0 that it is not; the second argument echoes the caller's
        // tag (7, then 8), so answers can be matched to their queries.
        assertEquals(1, arg("FB.pageHasStatus", 0));
        agent.queryPageStatus("otherpage", 8);
        assertEquals(0, arg("FB.pageHasStatus", 1));
        assertEquals(8, Engine.named("FB.pageHasStatus").get(1).args[1]);
    }

    @Test
    public void friendsInGameThenInvitableWithTheirPictures() throws Exception {
        launch("user_friends");
        agent.loadFriends();
        Object[] friends = (Object[]) arg("FB.loadedFriends", 0);
        // Friends come as in-game ones first, then invitable ones, three in all.
        assertEquals(3, friends.length);
        assertEquals("Kim Invitable", ((GraphObject) friends[2]).getProperty("name"));
        // getPictureURL is expected to build a 64x64 graph picture URL for the first friend and to
        // return null for the second.
        assertEquals("https://graph.facebook.com/200002/picture?width=64&height=64", agent.getPictureURL((GraphObject) friends[0]));
        assertNull(agent.getPictureURL((GraphObject) friends[1]));

        agent.loadPictureAsync("200002", 50, 40);
        // Used only to wait: the bitmap is the second argument and is expected to be scaled to the
        // asked 50x40.
        arg("FB.loadedPicture", 0);
        Bitmap picture = (Bitmap) Engine.named("FB.loadedPicture").get(0).args[1];
        assertEquals(Arrays.asList(50, 40), Arrays.asList(picture.getWidth(), picture.getHeight()));
    }

    @Test
    public void invitesThroughTheRequestsDialog() throws Exception {
        launch("user_friends");
        agent.inviteFriends("200002", "Come and play");
        // The success redirect carries a request id and the recipient and gives 1; the cancel
        // redirect gives 0.
        completeDialog("fbconnect://success?request=1234&to%5B0%5D=200002");
        assertEquals(1, arg("FB.invitesResult", 0));
        agent.inviteFriends("200002", "Come and play");
        completeDialog("fbconnect://cancel");
        assertEquals(0, arg("FB.invitesResult", 1));
    }

    @Test
    public void pictureIsUploadedWithRedAndBlueSwapped() throws Exception {
        launch("publish_actions", "user_friends");
        int[] pixels = {0xFF112233, 0xFF112233};
        agent.postPicture(pixels, 2, 1);
        // postPicture swaps red and blue in place in the caller's array: 0xFF112233 becomes
        // 0xFF332211, with alpha and green unchanged.
        assertEquals(0xFF332211, pixels[0]);
        assertEquals(1, arg("FB.publishResult", 0));
    }

    @Test
    public void messageGoesThroughTheFeedDialogOrAsksForPublishing() throws Exception {
        launch("publish_actions", "user_friends");
        agent.postMessage("Dreamland", "I got a star", null);
        // A success redirect with a post_id gives 1; the plain success redirect that follows gives
        // 0.
        completeDialog("fbconnect://success?post_id=200001_99");
        assertEquals(1, arg("FB.publishResult", 0));
        agent.postMessage("Dreamland", "I got a star", null);
        completeDialog("fbconnect://success");
        assertEquals(0, arg("FB.publishResult", 1));

        launch("user_friends");
        agent.postMessage("Dreamland", "I got a star", null);
        // Without publish_actions the agent asks for that permission through LoginActivity instead
        // of opening the feed dialog.
        assertEquals(LoginActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void nativeShareDialogReportsThePost() throws Exception {
        Host.prepare(Host.EXPANSION_SIZE);
        // the app comes back from the Facebook app's share dialog, with the call it tracked saved
        FacebookDialog.PendingCall call = new FacebookDialog.PendingCall(64207);
        PendingCallStore.getInstance().trackPendingCall(call);
        Bundle saved = new Bundle();
        PendingCallStore.getInstance().saveInstanceState(saved);
        saved.putString("com.facebook.UiLifecycleHelper.pendingFacebookDialogCallKey", call.getCallId().toString());
        entity = Robolectric.buildActivity(MainEntity.class).setup(saved).get();
        // A result carrying the call id and a POST_ID is expected to report a publish of 1.
        entity.onActivityResult(64207, Activity.RESULT_OK, new Intent()
                .putExtra(NativeProtocol.EXTRA_PROTOCOL_CALL_ID, call.getCallId().toString())
                .putExtra("com.facebook.platform.extra.POST_ID", "200001_99"));
        assertEquals(1, arg("FB.publishResult", 0));
    }
}
