/*
 * Checks that a licensed feature stays off while the key app's check does not hold. A shared
 * playlist ends in the purchase notification. VP9 rows are dropped from the format list even with
 * dlvp9 on. A broadcast to KeyListenerBR that claims a licence still leaves keystate at -1, the
 * value KeyListener.update stores after a failed check.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void aSharedPlaylistEndsInThePurchaseNotificationWithoutTheKey() throws Exception {
        Application app = TestDevice.setUp();
        // The playlist intent goes straight to Download, without passing through DownloadVideo.
        Intent intent = new Intent().putExtra("url", "https://www.youtube.com/playlist?list=pl001").putExtra("type", 1);
        Robolectric.buildActivity(Download.class, intent).setup();
        TestDevice.awaitNotification(app, app.getString(R.string.purchase));
    }

    @Test
    public void vp9FormatsAreDroppedWhileTheKeyDoesNotHold() throws Exception {
        Application app = TestDevice.setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dlvp9", true).commit();
        // Slots after the three rows stay null.
        String[] rows = new String[10];
        rows[0] = "137 mp4 1920x1080 1080p 4403k, avc1.640028, 30fps, video only, 131072";
        rows[1] = "248 webm 1920x1080 1080p 2646k, vp9, 30fps, video only, 8192";
        rows[2] = "140 m4a audio only tiny 129k , mp4a.40.2 @129k, 32768";
        // Only the avc1 row 137 comes out first. The vp9 row 248 is gone even though dlvp9 is on,
        // and the audio-only 140 is no video row.
        String[] out = Parser.filterFormats(rows, app, 1);
        assertTrue(out[0].startsWith("137 "));
        // A null second slot means no other video row survived.
        assertNull(out[1]);
        assertFalse(Arrays.toString(out).contains("vp9"));
    }

    @Test
    public void aBroadcastToTheReceiverLeavesTheLicenceOff() throws Exception {
        Application app = TestDevice.setUp();
        // The key app's explicit broadcast, delivered as Android delivers it to the manifest receiver
        new KeyListenerBR().onReceive(app, new Intent(app, KeyListenerBR.class).putExtra("licensed", true));
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is the stored state after a failed check; 0 would mean no check ran at all.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("keystate", 0));
        assertFalse(KeyListener.isLicensed(Download.decodeWithSignature(app, ""), app, false));
        // Nothing is started, because update only opens IntroForDonation for a licence that newly
        // holds.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
