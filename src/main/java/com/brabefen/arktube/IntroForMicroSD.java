package com.brabefen.arktube;

import support.BaseFragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class IntroForMicroSD extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.trackActivity(this, true);

        if (Build.VERSION.SDK_INT >= 19)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        SliderPage page = new SliderPage();
        page.title = getString(R.string.microsdt);
        page.imageDrawable = R.drawable.microsd;
        page.bgColor = Color.parseColor("");
        if (Utils.isPackageInstalled(Download.getDonationPackage(this, ""), this))
            page.description = getString(R.string.microsddond);
        else
            page.description = getString(R.string.microsdd);
 
        addSlide(AppIntroFragment.newInstance(page));

        showSkipButton(false);
        setVibrate(false);
    }

    @Override
    public void onDonePressed(BaseFragment frag) {
        super.onDonePressed(frag);
        finishAffinity();

        Utils.trackActivity(this, false);
    }

    public static boolean isExternalStorageApp(ApplicationInfo info) {
        if (!info.sourceDir.startsWith("/data/"))
            return true;
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean isOnSdCard(Context context) {
        if (isExternalStorageApp((context.getApplicationContext().getApplicationInfo()))) {
            return true;
        }

        try {
            if (isExternalStorageApp(
                        context.getPackageManager().getApplicationInfo(
                            Download.getDonationPackage(context, ""),
                            0))) {
                return true;
            }
        } catch(Exception e) {}

        return false;
    }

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
