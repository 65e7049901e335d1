/*
 * Stand-in for the game's native engine: the native methods of SocialAgentFB, recorded in Engine.
 */
package com.garbevel.dreamland.host;

import android.graphics.Bitmap;

import com.garbevel.dreamland.full.SocialAgentFB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SocialAgentFB.class)
public class ShadowSocialAgentFB {
    @Implementation
    protected static void initLifecycle() {
        Engine.record("FB.initLifecycle");
    }

    @Implementation
    protected static void statusChanged(boolean connected) {
        Engine.record("FB.statusChanged", connected);
    }

    @Implementation
    protected static void loadedFriends(Object[] data) {
        // The cast records the whole array as one argument instead of spreading its items as
        // varargs.
        Engine.record("FB.loadedFriends", (Object) data);
    }

    @Implementation
    protected static void loadedPicture(String exID, Bitmap picture) {
        Engine.record("FB.loadedPicture", exID, picture);
    }

    @Implementation
    protected static void invitesResult(int result) {
        Engine.record("FB.invitesResult", result);
    }

    @Implementation
    protected static void publishResult(int result) {
        Engine.record("FB.publishResult", result);
    }

    @Implementation
    protected static void pageHasStatus(int result, int providedCB) {
        Engine.record("FB.pageHasStatus", result, providedCB);
    }
}
