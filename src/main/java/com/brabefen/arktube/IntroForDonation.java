/*
 * Shows one slide asking the user to exempt two packages from battery optimization. isDozeIgnored
 * checks both packages. When the window regains focus with both exempt, the slide text switches to
 * a manual-settings message. On Done (Android M and later) it either prompts exemption for each
 * package, or, if both are already exempt, posts a notification and opens the battery optimization
 * settings.
 */
package com.brabefen.arktube;

import android.support.v4.app.Fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;

public class IntroForDonation extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        addSlide(IntroFragment.newInstance(R.layout.donation_doze));

        showSkipButton(false);
        setVibrate(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { 
        super.onWindowFocusChanged(hasFocus); 

        // Acts only on gaining focus, such as returning from a system prompt, so the text reflects
        // the latest exemption state.
        if(!hasFocus)
            return;

        if(isDozeIgnored()) {
            ((TextView)findViewById(R.id.donationmsgid)).setText(R.string.donationdozedmanual);
        }
    }

    @Override
    public void onDonePressed(Fragment frag) {
        super.onDonePressed(frag);

        // Below Android M, Done returns here without finishing or updating the activity count.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (!isDozeIgnored()) {
            // Each call opens the system exemption prompt only for a package not yet exempt, so
            // the user may see zero, one or two prompts.
            requestDozeOptOut(this, "com.example.donation");
            requestDozeOptOut(this, "com.example.arktube");
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_alert);
            builder.setContentTitle("arkTube");
            builder.setContentText(getString(R.string.donationdozesettings));
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(getString(R.string.donationdozesettings)));
            builder.setOngoing(false);
            builder.setPriority(Notification.PRIORITY_HIGH);

            //vibrate
            long[] v = {0, 250};
            builder.setVibrate(v);

            // Cancelling and re-posting under id 4 replaces any earlier notification with that id.
            notificationManager.cancel(4);
            notificationManager.notify(4, builder.build());

            final Intent settings = new Intent();
            // Tries a settings screen by explicit component name; if nothing can handle it, falls
            // back to the generic ignore-battery-optimization settings action.
            settings.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$BgOptimizeAppListActivity"));
            startActivity(Utils.canHandleIntent(settings, this) ? settings : new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        }

        // finishAffinity closes this task's other activities as well as this one.
        finishAffinity();
        finish();

        Utils.onActivityCountChanged(this, false);
    }

    /**
     * Each flag starts true, so a package that can't be checked (below M, or no handler for the
     * request intent) counts as exempt, and the result is both flags ANDed. If a check throws, the
     * method returns donationIgnored as it stands; for example, the first check throwing gives
     * true.
     */
    public final boolean isDozeIgnored() { 
        boolean donationIgnored = true;
        boolean appIgnored = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utils.canHandleIntent((new Intent()).setAction(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + "com.example.donation")), this)) {
                donationIgnored = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations("com.example.donation");
            }
        } catch(Exception e) {
            return donationIgnored;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utils.canHandleIntent((new Intent()).setAction(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + "com.example.arktube")), this)) {
                appIgnored = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations("com.example.arktube");
            }
        } catch(Exception e) {
            return donationIgnored;
        }
        return donationIgnored && appIgnored;
    }

    /**
     * Returns without action below Android M or when nothing handles the exemption request for
     * packageName. It starts the prompt only if the package isn't already exempt, and logs any
     * failure instead of throwing.
     */
    public static void requestDozeOptOut(Context context, String packageName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M 
                    || !Utils.canHandleIntent((new Intent()).setAction(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:" + packageName)), context))
                return;

            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            if (Utils.canHandleIntent(intent, context) && !pm.isIgnoringBatteryOptimizations(packageName)) {
                context.startActivity(intent);
            }
        } catch(Exception e) {
            Log.e("arkTube", "Failed to request to opt-out Doze");
            Utils.logException(context, e, -1);
        }
    }
}
