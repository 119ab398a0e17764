/*
 * Runs MainActivity on Robolectric. A first start hands over to Intro. A start after the intro
 * shows the settings and waits for the background toolkit install. A folder chosen in the picker
 * is stored and shown in the settings, and a folder that cannot be written directly is sent on to
 * ExtIntro for SD card access.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the picker's result with a tree URI of the external storage provider.
     * handleActivityResult splits its document id at the first colon into volume and path.
     */
    static Intent treeResult(String treeId) {
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", treeId));
    }

    @Test
    public void firstStartWithoutTheIntroStartsIntro() {
        // In a fresh app appintro2 is unset, so onCreate launches Intro and finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Intro.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterTheIntroTheSettingsShowAndTheToolkitInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting appintro2 skips the intro, so onCreate goes on to install the toolkit and load
        // the settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appintro2", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("4", Utils.getStringPref("plthread", app, null));
        // onCreate started the install on a thread, and isUpdating stays true until that thread
        // clears bootstrapInstalling.
        while (MainActivity.isUpdating())
            Thread.sleep(50);
        // The install leaves bin/download executable. That file is what needsSetup checks,
        // together with appintro2.
        assertTrue(new File(app.getFilesDir(), "bin/download").canExecute());
        assertFalse(MainActivity.needsSetup(app));
    }

    @Test
    public void pickingAFolderStoresItOrAsksForSdCardAccess() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("appintro2", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Preference folder = activity.findPreference("dlpathv");
        // Calling the click listener directly starts the same folder request that a tap on the
        // settings entry starts.
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // The "primary" volume maps to the external storage directory; the folder is created so
        // the picked path exists.
        File picked = new File(Environment.getExternalStorageDirectory(), "Movies/picked");
        picked.mkdirs();
        // receiveResult reaches onActivityResult with PICK_VIDEO_PATH. "primary:Movies/picked"
        // becomes the storage root plus "/Movies/picked", stored as dlpathv and set as the entry's
        // summary.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, treeResult("primary:Movies/picked"));
        assertEquals(picked.getAbsolutePath(), MainActivity.getDownloadPath(activity, false));
        assertEquals(picked.getAbsolutePath(), folder.getSummary());

        // A folder of another volume that can't be written directly: ExtIntro asks for access
        assertEquals(2, MainActivity.handleActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
                treeResult("1234-5678:Movies"), folder));
        // A volume other than primary maps to "/storage/" plus its id, then "/" plus the path.
        assertEquals("/storage/1234-5678/Movies", MainActivity.getDownloadPath(activity, false));
        // The result 2 goes with starting ExtIntro, which asks for SD card access.
        assertEquals(ExtIntro.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
