/*
 * Checks where a shared link goes from the video and audio share entries. A plain-text ACTION_SEND
 * carrying the URL is built by share. With TestDevice's remembered folders the entry goes straight
 * to Download, or to RequestPermission when storage is denied. Without them a tree picker decides.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareEntriesTest {
    static final String URL = "https://www.youtube.com/watch?v=vid001";

    static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, URL);
    }

    @Test
    public void aRememberedFolderGoesOnToDownloadOrToRequestPermission() throws Exception {
        Application app = TestDevice.setUp();
        // The video entry tags the download as type 1 and the audio entry as type 2; both carry
        // the shared URL.
        Activity video = Robolectric.buildActivity(DownloadVideo.class, share()).create().get();
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(Download.class.getName(), next.getComponent().getClassName());
        assertEquals(URL, next.getStringExtra("url"));
        assertEquals(1, next.getIntExtra("type", -1));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity audio = Robolectric.buildActivity(DownloadAudio.class, share()).create().get();
        next = shadowOf(audio).getNextStartedActivity();
        assertEquals(RequestPermission.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", -1));
    }

    @Test
    public void withoutARememberedFolderThePickerDecides() throws Exception {
        Application app = TestDevice.setUp();
        // Turning off the remembered video folder makes the entry open the tree picker for a
        // result instead of starting Download.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dlpathv_chkbox", false).commit();

        Activity cancelled = Robolectric.buildActivity(DownloadVideo.class, share()).create().get();
        ShadowActivity.IntentForResult picker = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // A cancelled pick finishes the entry after starting one further tree picker outside the
        // result flow, and nothing after it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(cancelled).getNextStartedActivity().getAction());
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        // The folder is created first so the picked tree primary:Movies maps to a directory that
        // exists, after which the entry goes on to Download.
        new File(Environment.getExternalStorageDirectory(), "Movies").mkdirs();
        Activity picked = Robolectric.buildActivity(DownloadVideo.class, share()).create().get();
        picker = shadowOf(picked).getNextStartedActivityForResult();
        shadowOf(picked).receiveResult(picker.intent, Activity.RESULT_OK,
                MainActivityTest.treeResult("primary:Movies"));
        assertEquals(Download.class.getName(), shadowOf(picked).getNextStartedActivity().getComponent().getClassName());
    }
}
