package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric has no document provider for the external storage tree, so the copy itself fails at
 * the first SAF call; what the download waits on still holds: the slot finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SafCopyTest {

    @Test
    public void aCopyThatFailsStillFinishesItsSlot() throws Exception {
        Application app = TestDevice.setUp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SAFlocation",
                MainActivityTest.treeResult("1234-5678:").getDataString()).commit();
        File done = new File(TestDevice.videos, "done.mp4");
        Files.write(done.toPath(), new byte[1000]);
        SAFHelper.copyToExternal(app, app.getContentResolver(), done.getAbsolutePath(), "/storage/1234-5678/Movies", "video/mp4", 77);
        for (int i = 0; i < 100 && !SAFHelper.copyFinished.get(77); i++)
            Thread.sleep(50);
        assertTrue(SAFHelper.copyFinished.get(77));
        assertEquals(0, SAFHelper.bytesCopied.get(77));
    }
}
