/*
 * Drives the cancel dialog (DownloadHelper) and the resume dialog (DownloadResumer) as the
 * download notifications open them. Each test presses one button through answer and then checks
 * three things: the static state shared in Download and PlaylistHandler, the notifications posted,
 * and the activities started. That state is static and shared across tests, so each case keeps to
 * its own notification numbers (9000, 9300, 9400, 9500, 9100, 9200).
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The cancel and resume dialogs that the download notifications open. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The playlist link goes into the dialog intents and comes back in the resume intent, which
     * the test compares with it.
     */
    static final String PLAYLIST = "https://youtube.com/playlist?list=pl001";

    /**
     * Builds the dialog activity with the notification's intent and clicks one button of the
     * latest dialog. The activity is returned so callers can check isFinishing or what it started.
     */
    static Activity answer(Class<? extends Activity> dialogActivity, Intent intent, int button) {
        Activity activity = Robolectric.buildActivity(dialogActivity, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper lets work posted by the click run before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cancellingAPlaylistFlagsItsWaitingTracks() throws Exception {
        Application app = TestDevice.setUp();
        // A playlist (9000) with a waiting track (9001) and a completed one (9002)
        PlaylistHandler.notiNums.put(9000, new ArrayList<>(Arrays.asList(9001, 9002)));
        // 9002 is marked completed, so the cancel must skip it while flagging the waiting 9001.
        Download.completed.put(9002, true);
        // hnotinum lists the track notifications the cancel should reach; this intent is copied
        // below with another notinum.
        Intent notification = new Intent().putExtra("playlist", true).putExtra("notinum", 9000)
                .putExtra("title", "Test Playlist").putExtra("url", PLAYLIST).putExtra("type", 1)
                .putExtra("dlpath", TestDevice.videos.getAbsolutePath())
                .putExtra("hnotinum", new int[] {9001, 9002});

        // No finishes the dialog and leaves the playlist uncancelled.
        assertTrue(answer(DownloadHelper.class, notification, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertFalse(PlaylistHandler.cancelled.get(9000));

        // Yes cancels. Once the playlist-cancelled notification appears, only the waiting track is
        // flagged and the completed one is not.
        answer(DownloadHelper.class, notification, DialogInterface.BUTTON_POSITIVE);
        Notification cancelled = TestDevice.awaitNotification(app, app.getString(R.string.pldlcancelled));
        assertTrue(PlaylistHandler.cancelled.get(9000));
        assertTrue(Download.cancelled.get(9001));
        assertFalse(Download.cancelled.get(9002));
        // The cancelled notification's tap must reopen DownloadResumer with the same playlist
        // link, so the user can resume it.
        Intent resume = shadowOf(cancelled.contentIntent).getSavedIntent();
        assertEquals(DownloadResumer.class.getName(), resume.getComponent().getClassName());
        assertEquals(PLAYLIST, resume.getStringExtra("url"));

        // A playlist (9300) that has started one track only
        PlaylistHandler.notiNums.put(9300, new ArrayList<>(Arrays.asList(9301)));
        // A copy of the intent with notinum 9300 and a single track 9301 covers a playlist that
        // has started one track only.
        answer(DownloadHelper.class, new Intent(notification).putExtra("notinum", 9300)
                .putExtra("title", "One Track").putExtra("hnotinum", new int[] {9301}), DialogInterface.BUTTON_POSITIVE);
        // Matching on the title as well tells this notification apart from the one that 9000's
        // cancel posted.
        TestDevice.awaitNotification(app, "One Track", app.getString(R.string.pldlcancelled));
        assertTrue(Download.cancelled.get(9301));
    }

    @Test
    public void theCancelAnswersAtOnceWhileTheDownloadOrPlaylistIsSlowToStop() throws Exception {
        Application app = TestDevice.setUp();
        // A download (9400) that has not reported back and a playlist (9500) that has not ended;
        // both stop 2 s later
        Download.running.put(9400, false);
        PlaylistHandler.finished.put(9500, false);
        // Until this delayed task runs, neither job reports that it has stopped.
        TestDevice.later(2000, () -> {
            Download.running.put(9400, true);
            PlaylistHandler.finished.put(9500, true);
        });
        answer(DownloadHelper.class, new Intent().putExtra("notinum", 9400).putExtra("title", "Slow Video")
                .putExtra("url", DownloadJobsTest.URL), DialogInterface.BUTTON_POSITIVE);
        // Checking straight after the click proves the dialog returned before the download
        // stopped, so the cancel does not block the main thread.
        assertFalse(Download.running.get(9400));
        answer(DownloadHelper.class, new Intent().putExtra("playlist", true).putExtra("notinum", 9500)
                .putExtra("title", "Slow Playlist").putExtra("url", PLAYLIST).putExtra("hnotinum", new int[0]),
                DialogInterface.BUTTON_POSITIVE);
        // The same holds for the playlist: the answer comes back while its finished flag is still
        // false.
        assertFalse(PlaylistHandler.finished.get(9500));
        // Each cancel still ends in its own cancelled notification, told apart by title.
        TestDevice.awaitNotification(app, "Slow Video", app.getString(R.string.dlcancelled));
        TestDevice.awaitNotification(app, "Slow Playlist", app.getString(R.string.pldlcancelled));
    }

    @Test
    public void resumingRestartsThroughDownload() throws Exception {
        TestDevice.setUp();
        // Unlike DownloadJobsTest.cancelledDownload, this intent has no format or size extras.
        // Resuming must still restart through Download.
        Intent withoutFormats = new Intent().putExtra("title", DownloadJobsTest.TITLE)
                .putExtra("url", DownloadJobsTest.URL).putExtra("notinum", 9100).putExtra("type", 1);
        // No finishes the resumer and starts no activity.
        Activity declined = answer(DownloadResumer.class, withoutFormats, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());

        // Yes hands the link and notification number on to Download.
        Activity resumer = answer(DownloadResumer.class, withoutFormats, DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(resumer).getNextStartedActivity();
        assertEquals(Download.class.getName(), download.getComponent().getClassName());
        assertEquals(DownloadJobsTest.URL, download.getStringExtra("url"));
        assertEquals(9100, download.getIntExtra("notinum", -1));

        // A playlist resume must also carry its type through; here that is type 2.
        Intent playlist = new Intent().putExtra("title", "Test Playlist").putExtra("url", PLAYLIST)
                .putExtra("notinum", 9200).putExtra("type", 2).putExtra("playlist", true);
        resumer = answer(DownloadResumer.class, playlist, DialogInterface.BUTTON_POSITIVE);
        download = shadowOf(resumer).getNextStartedActivity();
        assertEquals(Download.class.getName(), download.getComponent().getClassName());
        assertEquals(PLAYLIST, download.getStringExtra("url"));
        assertEquals(2, download.getIntExtra("type", -1));
        // The resumer closes itself after handing over.
        assertTrue(resumer.isFinishing());
    }
}
