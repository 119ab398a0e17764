/*
 * Runs whole download jobs under Robolectric. share enters the way a user's share does, through
 * DownloadVideo and then Download. resume goes through DownloadResumer's Yes into DownloadService.
 * The tests then wait for each job's notification and compare the files in TestDevice.videos with
 * the site files in SITE. The cases cover sharing while the toolkit still installs, failures
 * before any download, a resume that completes and a second resume that is refused, and a cancel
 * that removes the partial files. Notification numbers 7001–7003 keep these jobs apart in the
 * static maps of Download.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The download jobs end to end, through the app's entries and the toolkit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * DialogsTest reuses this link along with TITLE.
     */
    static final String URL = "https://youtube.com/watch?v=vid001";
    /**
     * ARKTUBE_SITE must be set. Otherwise new File receives null and throws, and the class fails
     * to initialise.
     */
    static final File SITE = new File(System.getenv("ARKTUBE_SITE"));
    /** vid001's title, and its file name as the app's sanitizeFileName gives it. */
    static final String TITLE = "Live: Test Video", FILE = "Live - Test Video";

    /** Shares a link to "Download video", then runs the Download screen it starts. */
    static void share(String url) {
        // The shared text is the link itself, as a share sheet sends plain text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // Only create runs: DownloadVideo starts Download, and the test takes that started intent
        // and runs it itself.
        Activity entry = Robolectric.buildActivity(DownloadVideo.class, send).create().get();
        Robolectric.buildActivity(Download.class, shadowOf(entry).getNextStartedActivity()).setup();
    }

    /**
     * Reads the class a notification's tap would open from the saved intent of its PendingIntent.
     */
    static Class<?> target(Notification n) throws ClassNotFoundException {
        return Class.forName(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The extras of a cancelled download's notification, for DownloadResumer. */
    static Intent cancelledDownload(int notinum) {
        // formatid 137 and audioid 140 name the formats whose site files vid001-137.bin and
        // vid001-140.bin make up the merged result. dlpath points the output at TestDevice.videos.
        return new Intent().putExtra("title", TITLE).putExtra("url", URL).putExtra("playlist", false)
                .putExtra("notinumpoint", 0).putExtra("notinum", notinum)
                .putExtra("formatid", 137).putExtra("audioid", 140)
                .putExtra("audiosize", 1024L).putExtra("videosize", 4096L).putExtra("vp9", false)
                .putExtra("dltype", "1080p").putExtra("dlpath", TestDevice.videos.getAbsolutePath());
    }

    /**
     * DownloadResumer's Yes, then DownloadService run as Android runs a started, bound service,
     * with the intent that this Yes started (Robolectric queues one more for the bind).
     */
    static void resume(Application app, Intent cancelled) {
        // The service is created and its binder registered first, so the bind the app makes
        // reaches this instance.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.get().onBind(null));
        Robolectric.buildActivity(DownloadResumer.class, cancelled).setup();
        // Services started while the dialog was set up are dropped, so the next one read is the
        // one Yes started.
        shadowOf(app).clearStartedServices();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Clearing again drops the extra intent that Robolectric queued for the bind.
        shadowOf(app).clearStartedServices();
        // Delivers the intent that Yes started, with flags 0 and start id 1, as Android would for
        // the first start.
        service.withIntent(started).startCommand(0, 1);
    }

    @Test
    public void aSharedVideoRunsTheToolkitAndEndsAtTheHiddenFormatCheck() throws Exception {
        Application app = TestDevice.setUp();
        // Shared while the toolkit still installs, which ends 2 s later: the screen does not wait
        MainActivity.bootstrapInstalling = true;
        TestDevice.later(2000, () -> MainActivity.bootstrapInstalling = false);
        share(URL);
        // Still true right after the share, which shows that Download went on without waiting for
        // the install.
        assertTrue(MainActivity.bootstrapInstalling);
        TestDevice.awaitNotification(app, TITLE, app.getString(R.string.unsupported));
        // The JSON file in the cache, named after the sanitized URL, shows that the toolkit ran
        // for the link.
        assertTrue(new File(app.getFilesDir(), "../cache/" + Utils.sanitizeFileName(URL) + ".json").exists());
    }

    @Test
    public void failuresBeforeTheDownloadPostTheirNotifications() throws Exception {
        Application app = TestDevice.setUp();
        // With Wi-Fi off, the job stops at the nowifi notification; Wi-Fi is turned back on for
        // the cases that follow.
        TestDevice.setWifi(app, false);
        share(URL);
        TestDevice.awaitNotification(app, app.getString(R.string.nowifi));
        TestDevice.setWifi(app, true);

        // A host that is not YouTube is rejected with invalidlink.
        share("https://example.com/watch?v=vid001");
        TestDevice.awaitNotification(app, app.getString(R.string.invalidlink));

        File notAFolder = new File(TestDevice.videos, "file");
        notAFolder.createNewFile();
        // The video folder is set under a regular file, so it cannot exist and the job posts
        // dirnexists. The folder is restored afterwards.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dlpathv", new File(notAFolder, "sub").getAbsolutePath()).commit();
        share(URL);
        TestDevice.awaitNotification(app, app.getString(R.string.dirnexists));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dlpathv", TestDevice.videos.getAbsolutePath()).commit();

        // An unknown video id fails during the download, and the failure's tap offers the resume.
        share("https://www.youtube.com/watch?v=nosuch");
        Notification failed = TestDevice.awaitNotification(app, app.getString(R.string.dlfailed));
        assertEquals(DownloadResumer.class, target(failed));
    }

    @Test
    public void aResumedDownloadLandsInTheFolderOnceOnly() throws Exception {
        Application app = TestDevice.setUp();
        resume(app, cancelledDownload(7001));
        TestDevice.awaitNotification(app, TITLE, app.getString(R.string.dldone));
        byte[] video = Files.readAllBytes(new File(SITE, "vid001-137.bin").toPath());
        byte[] audio = Files.readAllBytes(new File(SITE, "vid001-140.bin").toPath());
        // The expected file is the video bytes followed by the audio bytes, saved as FILE plus
        // "-vid001.mp4".
        byte[] both = new byte[video.length + audio.length];
        System.arraycopy(video, 0, both, 0, video.length);
        System.arraycopy(audio, 0, both, video.length, audio.length);
        assertArrayEquals(both, Files.readAllBytes(new File(TestDevice.videos, FILE + "-vid001.mp4").toPath()));

        // A second resume of the same video finds the file already there and posts
        // filealreadyexists instead of writing it again.
        resume(app, cancelledDownload(7002));
        TestDevice.awaitNotification(app, app.getString(R.string.filealreadyexists));
    }

    @Test
    public void cancellingARunningDownloadStopsItAndRemovesItsFiles() throws Exception {
        Application app = TestDevice.setUp();
        resume(app, cancelledDownload(7003));
        File part = new File(TestDevice.videos, FILE + "-vid001.f137.mp4");
        // Polls up to 300 × 50 ms = 15 s for the partial video file, so the cancel reaches a
        // download that is actually running.
        for (int i = 0; i < 300 && !part.exists(); i++)
            Thread.sleep(50);
        // The running download's notification opens the cancel dialog
        Notification running = Download.notificationBuilders.get(7003).build();
        assertEquals(DownloadHelper.class, target(running));

        Robolectric.buildActivity(DownloadHelper.class, shadowOf(running.contentIntent).getSavedIntent()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.removetmp)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Notification cancelled = TestDevice.awaitNotification(app, app.getString(R.string.dlcancelled));
        // After the cancel the toolkit process must be dead and the video folder left empty.
        assertFalse(Utils.isProcessAlive(Download.processes.get(7003)));
        assertEquals(DownloadResumer.class, target(cancelled));
        assertEquals(0, TestDevice.videos.list().length);
    }
}
