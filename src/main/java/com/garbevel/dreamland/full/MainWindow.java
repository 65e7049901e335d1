package com.garbevel.dreamland.full;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES surface of the game. Surface creation, size changes, each frame and touch input
 * go to the engine on the GL thread.
 */
public class MainWindow extends GLSurfaceView {

    public MainWindow(MainEntity entity) {
        super(entity);
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeCreated();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeResize(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                nativeRender();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointer = event.getPointerId(index);
        final float x = event.getX(index);
        final float y = event.getY(index);
        queueEvent(new Runnable() {
            public void run() {
                nativeTouch(action, pointer, x, y);
            }
        });
        return true;
    }

    /**
     * Tells the engine, on the GL thread, that the activity stops.
     */
    public void stopActivity() {
        queueEvent(new Runnable() {
            public void run() {
                nativeStop();
            }
        });
    }

    private static native void nativeCreated();

    private static native void nativeResize(int width, int height);

    private static native void nativeRender();

    private static native void nativeTouch(int action, int pointer, float x, float y);

    private static native void nativeStop();
}
