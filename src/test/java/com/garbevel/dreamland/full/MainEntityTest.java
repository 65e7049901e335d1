/*
 * Robolectric tests of MainEntity run through Host. Each test prepares the host with the expansion
 * file present, absent or of the wrong size, then builds the activity. It then checks the calls
 * Engine recorded, the view in the content frame, the Analytics log lines, the intents started and
 * the flags kept. onScreen and logs read the shown view and the logged messages.
 */
package com.garbevel.dreamland.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbevel.dreamland.host.Engine;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainEntityTest {

    /**
     * setContentView places its view as the first child of the content frame, so this tells the
     * game window from the download screen.
     */
    static Object onScreen(MainEntity entity) {
        return ((ViewGroup) entity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Keeps only the message text of every line logged under "dreamland", in log order, so the
     * tests can check it with contains.
     */
    static List<String> logs() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dreamland")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchHandsTheExpansionFileAndFoldersToTheEngineAndShowsTheWindow() throws Exception {
        MainEntity entity = Host.launch().get();

        String obb = "main.9." + entity.getPackageName() + ".obb";
        assertEquals(1, Engine.named("initSystem").size());
        // The second argument is the asset path: the expansion file name, the same one
        // Host.prepare created, behind the %EXT_OBB% prefix.
        assertEquals("%EXT_OBB%/" + obb, Engine.named("initAssets").get(0).args[1]);
        // The expected order of the folders is internal files, external files, then the expansion
        // folder.
        Object[] folders = Engine.named("initFolder").get(0).args;
        assertEquals(entity.getFilesDir().toString(), folders[0]);
        assertEquals(entity.getExternalFilesDir(null).toString(), folders[1]);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + entity.getPackageName()).toString(), folders[2]);
        assertTrue(onScreen(entity) instanceof MainWindow);
        assertNotNull(entity.mMarket);
        assertNotNull(entity.mSocialGP);
        assertNotNull(entity.mSocialFB);
        assertNotNull(entity.mAnalytics);
    }

    @Test
    public void lifecycleReachesEngineWindowAndAnalytics() throws Exception {
        ActivityController<MainEntity> app = Host.launch();
        assertTrue(MainEntity.isActivityRunning());
        assertEquals(true, Engine.named("nativeSetActive").get(0).args[0]);
        assertTrue(logs().contains("analytics session start: MainEntity"));

        // The first nativeGainFocus call is expected only once the window gains focus.
        app.windowFocusChanged(true);
        assertEquals(true, Engine.named("nativeGainFocus").get(0).args[0]);

        app.pause();
        assertFalse(MainEntity.isActivityRunning());
        // Pausing adds a second nativeSetActive call, carrying false.
        assertEquals(false, Engine.named("nativeSetActive").get(1).args[0]);
        // MainWindow queues nativeStop on the GL thread, so it arrives later; the test polls for
        // it instead of checking at once.
        Host.await(() -> !Engine.named("MainWindow.nativeStop").isEmpty());

        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before destroy is expected to be gone after it, which Scheduler
        // brings about only when built with discardOnDestroy.
        notifications.notify(1, new Notification());
        app.stop().destroy();
        assertTrue(logs().contains("analytics session end: MainEntity"));
        assertTrue(logs().contains("analytics destroy: MainEntity"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutTheExpansionFileTheDownloadScreenShowsTheRefusedLicenceAndCompletionStartsTheGame() throws Exception {
        // With -1 no expansion file is created, so the activity is expected to show the download
        // screen and start ExpDownloaderService.
        Host.prepare(-1);
        MainEntity entity = Robolectric.buildActivity(MainEntity.class).setup().get();
        assertTrue(onScreen(entity) instanceof ExpDownloaderService.DownloaderLayout);
        Intent service = shadowOf(entity).getNextStartedService();
        assertEquals(ExpDownloaderService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(ExpDownloaderService.class, service).create().startCommand(0, 1);
        Host.idle();
        // download_states is indexed from state 1, the same newState - 1 lookup that
        // onDownloadStateChanged does.
        String unlicensed = entity.getResources().getStringArray(R.array.download_states)[IDownloaderClient.STATE_FAILED_UNLICENSED - 1];
        assertEquals(unlicensed, ((TextView) entity.findViewById(R.id.download_status)).getText().toString());
        assertTrue(Engine.named("initSystem").isEmpty());

        // Calling the client directly with STATE_COMPLETED runs its completion. The test expects
        // the game window in place, one initSystem call and mLoader cleared.
        entity.mLoader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertTrue(onScreen(entity) instanceof MainWindow);
        assertEquals(1, Engine.named("initSystem").size());
        assertNull(entity.mLoader);
    }

    @Test
    public void anExpansionFileOfAnotherSizeIsNotReady() throws Exception {
        // A file one byte short of EXPANSION_SIZE is expected to count as not ready, so the file
        // being present is not enough.
        Host.prepare(Host.EXPANSION_SIZE - 1);
        MainEntity entity = Robolectric.buildActivity(MainEntity.class).setup().get();
        assertFalse(entity.readyToLaunch());
        assertTrue(onScreen(entity) instanceof ExpDownloaderService.DownloaderLayout);
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        MainEntity entity = Host.launch().get();
        entity.openAppInStore();
        entity.openDevInStore();
        // openPageByIndex takes the page name and is expected to open its facebook.com address.
        entity.mSocialFB.openPageByIndex("dreamlandgame");
        // the newest first
        for (String uri : new String[] {"https://facebook.com/dreamlandgame",
                "market://search?q=pub:Example Games", "market://details?id=com.garbevel.dreamland.full"}) {
            // Each call takes one started intent, newest first, so three calls check the three
            // links.
            Intent link = shadowOf(entity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(uri, link.getData().toString());
        }
    }

    @Test
    public void closeFinishes() throws Exception {
        MainEntity entity = Host.launch().get();
        // closeApplication is expected to finish the activity, which isFinishing then reports.
        entity.closeApplication();
        assertTrue(entity.isFinishing());
    }

    @Test
    public void flagsOutliveTheActivityAndReadZeroWhenMissing() throws Exception {
        // A flag set through one activity is read back by a second one built later, so flags live
        // outside the instance; an unknown key reads 0.
        Host.launch().get().setMutableFlag("stars", 3);
        MainEntity next = Robolectric.buildActivity(MainEntity.class).setup().get();
        assertEquals(3, next.getMutableFlag("stars"));
        assertEquals(0, next.getMutableFlag("missing"));
    }
}
