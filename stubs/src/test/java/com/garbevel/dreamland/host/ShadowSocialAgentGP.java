/*
 * Stand-in for the game's native engine: the native methods of SocialAgentGP, recorded in Engine.
 */
package com.garbevel.dreamland.host;

import android.graphics.Bitmap;

import com.garbevel.dreamland.full.SocialAgentGP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SocialAgentGP.class)
public class ShadowSocialAgentGP {
    @Implementation
    protected static void loadedPicture(String user, Bitmap bitmap) {
        Engine.record("GP.loadedPicture", user, bitmap);
    }

    @Implementation
    protected static void loadedFriends(Object[] friends) {
        // The cast records the whole array as one argument, not its items as varargs.
        Engine.record("GP.loadedFriends", (Object) friends);
    }

    @Implementation
    protected static void publishResult(int result) {
        Engine.record("GP.publishResult", result);
    }

    @Implementation
    protected static void statusChanged(boolean status) {
        Engine.record("GP.statusChanged", status);
    }

    @Implementation
    protected static void invitesResult(int result) {
        Engine.record("GP.invitesResult", result);
    }

    @Implementation
    protected static void initLifecycle() {
        Engine.record("GP.initLifecycle");
    }
}
