package com.garbevel.dreamland.full;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Session;
import com.garbevel.dreamland.host.Engine;
import com.garbevel.dreamland.host.StubServer;
import com.google.android.gms.common.PlayServicesDevice;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and host that the runs and tests start the app on: the stand-in server running, the
 * Play services app installed and, when asked, the expansion file of the given size in place.
 */
final class Host {
    static final long EXPANSION_SIZE = 154413385L;

    static void prepare(long expansionSize) throws Exception {
        Engine.calls.clear();
        StubServer.start();
        // statics that outlive one app in this process
        ReflectionHelpers.setStaticField(MainEntity.class, "deviceID", null);
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PackageInfo gms = new PackageInfo();
        gms.packageName = PlayServicesDevice.PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        if (expansionSize >= 0) {
            String name = RuntimeEnvironment.getApplication().getPackageName();
            File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name + "/main.9." + name + ".obb");
            obb.getParentFile().mkdirs();
            try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
                file.setLength(expansionSize);
            }
        }
    }

    static ActivityController<MainEntity> launch() throws Exception {
        prepare(EXPANSION_SIZE);
        return start();
    }

    static ActivityController<MainEntity> start() {
        ActivityController<MainEntity> app = Robolectric.buildActivity(MainEntity.class).setup();
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks and the server answer meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Robolectric's clock stands still here: the wait is counted in sleeps of 10 ms.
        for (int waited = 0; !condition.getAsBoolean(); ++waited) {
            if (waited == 1000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }
}
