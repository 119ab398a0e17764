/*
 * Drives each intro screen and the permission request through Robolectric activity controllers,
 * then reads what each one started from the shadow activity's queue of started intents through
 * next and nextClass. offerExemptionRequest registers a settings activity for the battery
 * optimisation exemption intent. Whether that intent resolves decides if the doze and donation
 * intros send the request or fall back to the settings screens. Each test seeds preferences,
 * builds one screen, presses Done and checks the intent that follows.
 */
package com.brabefen.arktube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The intro screens and the permission request, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls walk the started
     * activities in order and give null once none are left; the donation and permission tests rely
     * on that order.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextClass(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    /** Lets the device offer the battery optimisation exemption request for that package. */
    static void offerExemptionRequest(Context context, String packageName) {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        // Only an intent with this exact action and package: URI resolves to the entry; without it
        // the package manager finds no handler, which the donation test reads as the exemption
        // already held.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + packageName)), settings);
    }

    @Test
    public void theIntroShowsItsSlidesAndDoneOpensTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(10, intro.getSlides().size());

        // Installing that package before a fresh build adds one slide at index 9, with the layout
        // checked below, so the count goes from 10 to 11.
        PackageInfo greenify = new PackageInfo();
        greenify.packageName = "com.oasisfeng.greenify";
        shadowOf(app.getPackageManager()).installPackage(greenify);
        intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(11, intro.getSlides().size());
        assertEquals(R.layout.greenify, intro.getSlides().get(9).getArguments().getInt("layoutResId"));

        // Done stores appintro2 as true and starts MainActivity; the doze test sets the same
        // preference so MainActivity skips the intro.
        intro.onDonePressed(null);
        assertTrue(Utils.getBooleanPref("appintro2", app, false));
        assertEquals(MainActivity.class.getName(), nextClass(intro));
    }

    @Test
    public void theDozeIntroSendsTheExemptionRequest() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appintro2", true).commit();
        // With the request resolvable for the app's own package, MainActivity's first started
        // activity is IntroForDoze, whose Done then sends that request with a package: URI.
        offerExemptionRequest(app, app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent doze = next(main);
        assertEquals(IntroForDoze.class.getName(), doze.getComponent().getClassName());

        IntroForDoze intro = Robolectric.buildActivity(IntroForDoze.class, doze).setup().get();
        intro.onDonePressed(null);
        Intent request = next(intro);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
    }

    @Test
    public void theDonationIntroAsksForBothExemptionsOrOpensTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Doze already ignored (the device offers no request): the message switches, and Done
        // posts the settings notification and opens the battery settings
        IntroForDonation ignored = Robolectric.buildActivity(IntroForDonation.class).setup().get();
        // The message is checked after a focus change; with no request resolvable it reads the
        // manual-settings string.
        ignored.onWindowFocusChanged(true);
        assertEquals(app.getString(R.string.donationdozedmanual),
                ((TextView) ignored.findViewById(R.id.donationmsgid)).getText().toString());
        // Done posts a notification under id 4 pointing to the battery settings and starts the
        // general battery optimisation settings screen.
        ignored.onDonePressed(null);
        Notification settings = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4);
        assertEquals(app.getString(R.string.donationdozesettings),
                settings.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", next(ignored).getAction());

        // Once both packages resolve, Done starts one request per package, the app's package first
        // and the donation package second, read back in that order.
        offerExemptionRequest(app, "com.example.donation");
        offerExemptionRequest(app, "com.example.arktube");
        IntroForDonation asks = Robolectric.buildActivity(IntroForDonation.class).setup().get();
        asks.onDonePressed(null);
        assertEquals("package:com.example.arktube", next(asks).getDataString());
        assertEquals("package:com.example.donation", next(asks).getDataString());
    }

    @Test
    public void theMicroSdIntroEndsAtItsHiddenColour() throws Exception {
        Application app = TestDevice.setUp();
        // Moving the APK path under /mnt/expand makes sharing a link start IntroForMicroSD.
        app.getApplicationInfo().sourceDir = "/mnt/expand/card/app/base.apk";
        DownloadJobsTest.share(DownloadJobsTest.URL);
        Intent microSd = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroForMicroSD.class.getName(), microSd.getComponent().getClassName());
        // Color.parseColor("") throws: the screen cannot open
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> Robolectric.buildActivity(IntroForMicroSD.class, microSd).setup());
    }

    @Test
    public void theSdCardIntroRequestsTheTreeAndStoresIt() {
        Application app = RuntimeEnvironment.getApplication();
        ExtIntro granted = Robolectric.buildActivity(ExtIntro.class).setup().get();
        granted.onDonePressed(null);
        ShadowActivity.IntentForResult request = shadowOf(granted).getNextStartedActivityForResult();
        assertEquals(134, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Intent tree = MainActivityTest.treeResult("1234-5678:");
        // RESULT_OK with a tree URI stores it as the SAF location, which may carry more after the
        // URI, hence startsWith, and finishes the screen.
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_OK, tree);
        assertTrue(SAFHelper.getSafLocation(app).startsWith(tree.getDataString()));
        assertTrue(granted.isFinishing());

        // This run shares preferences with the granted run above, so the empty result after
        // RESULT_CANCELED shows the earlier tree is no longer returned.
        ExtIntro cancelled = Robolectric.buildActivity(ExtIntro.class).setup().get();
        cancelled.onDonePressed(null);
        request = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("", SAFHelper.getSafLocation(app));
    }

    @Test
    public void thePermissionRequestStartsTheDownloadOnlyWhenGranted() throws Exception {
        Application app = TestDevice.setUp();
        Intent share = new Intent().putExtra("url", DownloadJobsTest.URL).putExtra("type", 2);
        RequestPermission granted = Robolectric.buildActivity(RequestPermission.class, share).setup().get();
        // Idling the main looper runs the posted permission callbacks; only then has the granted
        // path started Download, passing url and type 2 through unchanged, and finished.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = next(granted);
        assertEquals(Download.class.getName(), download.getComponent().getClassName());
        assertEquals(DownloadJobsTest.URL, download.getStringExtra("url"));
        assertEquals(2, download.getIntExtra("type", -1));
        assertTrue(granted.isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RequestPermission denied = Robolectric.buildActivity(RequestPermission.class, share).setup().get();
        Intent dexter = shadowOf(app).getNextStartedActivity();
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED; denying through the Dexter dialog's result
        // callback and idling lets the screen finish having started only the system permission
        // request, and the following null shows no Download followed.
        dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(denied).getAction());
        assertNull(next(denied));
    }
}
