/*
 * Shows a one-slide intro that leads the user to exempt the app from battery optimization (Doze).
 * redirectToDozeIntroIfNeeded launches it on API 23 and up, and only when the system request can
 * be handled and the app is not yet exempt. It then finishes the calling activity. Pressing Done
 * calls requestBatteryOptimizationExemption, which checks the same conditions again and opens the
 * system dialog before this activity finishes.
 */
package com.brabefen.arktube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;

public class IntroForDoze extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the false call made in onDonePressed after finish().
        Utils.onActivityCountChanged(this, true);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat, so older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        addSlide(IntroFragment.newInstance(R.layout.doze));

        // With Skip hidden, leaving the intro by its buttons always goes through Done.
        showSkipButton(false);

        setVibrate(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Asks for the exemption first, so the system dialog opens as this intro closes.
        requestBatteryOptimizationExemption(this);

        finish();
        Utils.onActivityCountChanged(this, false);
    }

    /**
     * Returns true only after launching the intro and finishing activity; any exception is swallowed and
     * yields false.
     */
    public static boolean redirectToDozeIntroIfNeeded(Activity activity, Context context) {
        boolean turnOn = false;

        try {
            final String packageName = context.getPackageName();
            // The exemption setting and isIgnoringBatteryOptimizations exist only from API 23;
            // below that the method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent intent = new Intent()
                        .setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + packageName));
                if (Utils.canHandleIntent(intent, context)) {
                    final PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        // already opted out
                    } else {
                        Intent i = new Intent(activity, IntroForDoze.class);
                        // The launch uses the passed context, which may not be an activity, so
                        // NEW_TASK is needed; CLEAR_TOP removes activities stacked above an
                        // existing intro.
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(i);
                        // Finishing the caller lets the intro take its place.
                        activity.finish();

                        turnOn = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return turnOn;
    }

    public static void requestBatteryOptimizationExemption(Context context) {
        try {
            final String packageName = context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent intent = new Intent()
                        .setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + packageName));
                if (Utils.canHandleIntent(intent, context)) {
                    final PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                    final Intent i = new Intent();
                    i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + packageName));
                    // Returns without opening anything when the app is already exempt.
                    if (Utils.canHandleIntent(i, context) && !pm.isIgnoringBatteryOptimizations(packageName)) {
                        context.startActivity(i);
                    }
                }
            }
        } catch (Exception e) {
            // Failures such as ActivityNotFoundException from startActivity are logged and
            // reported here, not rethrown.
            Log.e("arkTube", "Failed to request to opt-out Doze");
            Utils.logException(context, e, -1);
        }
    }
}
