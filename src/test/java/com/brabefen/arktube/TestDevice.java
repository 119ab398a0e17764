package com.brabefen.arktube;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device of the tests, set up as a user's would be. */
final class TestDevice {
    static File videos, music;

    /**
     * Intro done, the app on internal storage, storage granted, Wi-Fi connected, writable folders
     * chosen and remembered, the toolkit installed, and no network but the test's own.
     */
    static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installNetwork();
        videos = new File(app.getExternalFilesDir(null), "Videos");
        music = new File(app.getExternalFilesDir(null), "Music");
        videos.mkdirs();
        music.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("appintro2", true)
                .putString("dlpathv", videos.getAbsolutePath()).putBoolean("dlpathv_chkbox", true)
                .putString("dlpatha", music.getAbsolutePath()).putBoolean("dlpatha_chkbox", true)
                .commit();
        String apk = "/data/app/" + app.getPackageName() + "/base.apk";
        app.getApplicationInfo().sourceDir = apk;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = apk;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWifi(app, true);
        keepAppRunning();
        MainActivity.installBootstrap(app, false);
        while (MainActivity.bootstrapInstalling)
            Thread.sleep(50);
        return app;
    }

    /**
     * An activity that stays created, so that Utils.scheduleOpportunisticKill never finds the app
     * idle and ends the process (the test JVM).
     */
    static void keepAppRunning() {
        Robolectric.buildActivity(DownloadResumer.class).create();
    }

    static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Runs that on a thread of its own after the given time, as a slow download or install would end. */
    static void later(long millis, Runnable then) {
        new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
            then.run();
        }).start();
    }

    /** Waits up to 30 s for a posted notification with that text. */
    static Notification awaitNotification(Context context, String text) throws InterruptedException {
        return awaitNotification(context, null, text);
    }

    /** Waits up to 30 s for a posted notification with that title (any if null) and text. */
    static Notification awaitNotification(Context context, String title, String text) throws InterruptedException {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                CharSequence ti = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                if (t != null && t.toString().equals(text) && (title == null || ti != null && ti.toString().equals(title)))
                    return n;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No notification \"" + title + "\" \"" + text + "\"");
    }

    /**
     * Stand-in for the network: https to the update server's host is served from the folder that
     * the system property arktube.updates names; every other https address fails.
     */
    static void installNetwork() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String folder = System.getProperty("arktube.updates");
                    if (folder == null || !"www.arktube.example".equals(url.getHost()))
                        throw new IOException("No network in tests: " + url);
                    return new File(folder, new File(url.getPath()).getName()).toURI().toURL().openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // One factory serves the whole test run
        }
    }
}
