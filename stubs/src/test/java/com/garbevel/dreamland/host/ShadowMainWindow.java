/*
 * Stand-in for the game's native engine: the native methods of MainWindow, recorded in Engine.
 */
package com.garbevel.dreamland.host;

import com.garbevel.dreamland.full.MainWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * None of these reach native code: the view's creation, sizes, renders, touches and stop are only
 * recorded.
 */
@Implements(MainWindow.class)
public class ShadowMainWindow extends ShadowGLSurfaceView {
    @Implementation
    protected static void nativeCreated() {
        Engine.record("MainWindow.nativeCreated");
    }

    @Implementation
    protected static void nativeResize(int width, int height) {
        Engine.record("MainWindow.nativeResize", width, height);
    }

    @Implementation
    protected static void nativeRender() {
        Engine.record("MainWindow.nativeRender");
    }

    @Implementation
    protected static void nativeTouch(int action, int pointer, float x, float y) {
        Engine.record("MainWindow.nativeTouch", action, pointer, x, y);
    }

    @Implementation
    protected static void nativeStop() {
        Engine.record("MainWindow.nativeStop");
    }
}
