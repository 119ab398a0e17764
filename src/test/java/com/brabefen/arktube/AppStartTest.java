/*
 * Checks on Robolectric that the app starts as arkTube with its stored preferences already
 * migrated, and that Utils.migratePreferences turns values recorded under an older version into
 * current ones. The first test rolls the recorded version back and reruns the migration by hand.
 * The second test gives it an autosel that is out of bounds and expects that value and the intro
 * flag to be dropped.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartMigratesStoredPreferences() {
        // Robolectric has created the Application: arkTube ran ACRA.init and migratePreferences
        Application app = RuntimeEnvironment.getApplication();
        // The recordedver read below only reflects the start-up migration if the Application
        // really is arkTube.
        assertEquals(arkTube.class, app.getClass());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Start-up leaves recordedver at 51, the version both tests expect the migration to
        // record.
        assertEquals(51, sp.getInt("recordedver", -1));

        // Rolling recordedver back to 50 makes migratePreferences run its step again, so the
        // stored autosel "3" is expected to come out as "4" and recordedver to return to 51.
        sp.edit().putInt("recordedver", 50).putString("autosel", "3").commit();
        Utils.migratePreferences(app);
        assertEquals("4", sp.getString("autosel", null));
        assertEquals(51, sp.getInt("recordedver", -1));
    }

    @Test
    public void migrationResetsAnOutOfBoundsAutosel() {
        Context app = RuntimeEnvironment.getApplication();
        TestDevice.keepAppRunning(); // the reset's crash report schedules an opportunistic kill
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // appintro2 is set here only to show that the reset clears it along with autosel. With
        // appintro2 gone, MainActivity.onCreate sends the next start through Intro.
        sp.edit().putInt("recordedver", 50).putString("autosel", "12").putBoolean("appintro2", true).commit();
        Utils.migratePreferences(app);
        assertFalse(sp.contains("autosel"));
        assertFalse(sp.contains("appintro2"));
    }
}
