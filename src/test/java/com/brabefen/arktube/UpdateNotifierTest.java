/*
 * Runs Utils.checkUpdatesClass synchronously against a temporary folder. setUp names that folder
 * in the arktube.updates property, which TestDevice's https handler serves files from by the last
 * path segment. Each test writes server files with serve, runs check and reads notification ids 2
 * (update) and 3 (emergency message).
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The update notifier, against the test's stand-in for the update server (no forced shutdown). */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotifierTest {
    File server;
    Activity activity;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        server = Files.createTempDirectory("updates").toFile();
        System.setProperty("arktube.updates", server.getAbsolutePath());
        activity = Robolectric.buildActivity(DownloadResumer.class).create().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Clearing the property makes every later https request in the run fail again.
        System.clearProperty("arktube.updates");
    }

    void serve(String name, String content) throws Exception {
        Files.write(new File(server, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    void check() {
        new Utils.checkUpdatesClass(activity).run();
    }

    @Test
    public void aNewerVersionPostsTheUpdateWithItsChangelog() throws Exception {
        serve("latestversion", "5.1\n");
        serve("latestcode", "51\n");
        serve("criticalcode", "0\n");
        // The Java literal puts a JSON-escaped backslash-n in the file, so the parsed text holds a
        // literal backslash and n, and the notifier splits it there: "Faster downloads" and "Fewer
        // crashes" each become a line starting with a newline, a space and a bullet.
        serve("changelog", "{\"en\": \"Faster downloads\\\\nFewer crashes\"}");
        check();
        assertNull(notifications.getNotification(2));

        serve("latestversion", "5.2\n");
        serve("latestcode", "52\n");
        check();
        Notification update = notifications.getNotification(2);
        String text = activity.getString(R.string.updateavail, "5.2");
        assertEquals(text, update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text + "\n \u2022 Faster downloads\n \u2022 Fewer crashes",
                update.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void anEmergencyMessagePostsOncePerItsCount() throws Exception {
        serve("emergmsg", "{\"uuid\": \"m1\", \"time\": 1, \"en\": \"Service notice\"}");
        check();
        assertEquals("Service notice",
                notifications.getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The same message file is still served, yet after cancelAll a second check posts nothing
        // under id 3, so a message is not repeated.
        check();
        assertNull(notifications.getNotification(3));
    }
}
