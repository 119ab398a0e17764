/*
 * Warns the user when this app, or the package resolved through decodeWithSignature, is installed
 * on external storage. launchIfOnSdCard runs the check and opens the one-slide activity as a new
 * task, and Done closes the whole task.
 */
package com.brabefen.arktube;

import android.support.v4.app.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroForMicroSD extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        String title = getString(R.string.microsdt);
        int imageDrawable = R.drawable.microsd;
        int bgColor = Color.parseColor("");
        String description;
        // The slide text has a variant for when the package resolved by decodeWithSignature is
        // enabled.
        if (Utils.isPackageEnabled(Download.decodeWithSignature(this, ""), this))
            description = getString(R.string.microsddond);
        else
            description = getString(R.string.microsdd);
 
        addSlide(AppIntroFragment.newInstance(title, description, imageDrawable, bgColor));

        showSkipButton(false);
        setVibrate(false);
    }

    @Override
    public void onDonePressed(Fragment frag) {
        super.onDonePressed(frag);
        finishAffinity();

        Utils.onActivityCountChanged(this, false);
    }

    /**
     * An install counts as external if its source path lies outside "/data/" (for example
     * "/mnt/asec/x/base.apk" gives true without checking flags), or if FLAG_EXTERNAL_STORAGE is
     * set.
     */
    public static boolean isExternalStorageApp(ApplicationInfo info) {
        if (!info.sourceDir.startsWith("/data/"))
            return true;
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /**
     * Checks this app first, then the second package. A lookup failure, such as the package not
     * being installed, counts as not external.
     */
    public static boolean isOnSdCard(Context context) {
        if (isExternalStorageApp((context.getApplicationContext().getApplicationInfo()))) {
            return true;
        }

        try {
            if (isExternalStorageApp(
                        context.getPackageManager().getApplicationInfo(
                            Download.decodeWithSignature(context, ""),
                            0))) {
                return true;
            }
        } catch(Exception e) {}

        return false;
    }

    /**
     * Returns whether the app is on external storage, which is also whether the warning screen was
     * launched.
     */
    public static boolean launchIfOnSdCard(Context context) {
        boolean ret = isOnSdCard(context);

        if (ret) {
            Intent intent = new Intent(context, IntroForMicroSD.class);

            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        return ret;
    }
}
