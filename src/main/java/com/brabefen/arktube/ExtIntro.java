/*
 * Shows a five-slide intro without Skip. On Done it asks SAFHelper for storage access. The result
 * of that request arrives in onActivityResult, is forwarded when its request code is 134, and the
 * activity then finishes.
 */
package com.brabefen.arktube;

import android.support.v4.app.Fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;

public class ExtIntro extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        // Makes the status bar translucent on KitKat and later so slides draw beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        addSlide(IntroFragment.newInstance(R.layout.ext1));
        addSlide(IntroFragment.newInstance(R.layout.ext2));
        addSlide(IntroFragment.newInstance(R.layout.ext3));
        addSlide(IntroFragment.newInstance(R.layout.ext4));
        addSlide(IntroFragment.newInstance(R.layout.ext5));

        showSkipButton(false);
        setVibrate(false);
    }

    @Override
    public void onDonePressed(Fragment frag) {
        super.onDonePressed(frag);

        SAFHelper.requestSafAccess(this);

        Utils.onActivityCountChanged(this, false);
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Only request code 134 is passed to SAFHelper, but every result finishes the activity.
        if (requestCode == 134) {
            SAFHelper.onSafResult(this, requestCode, resultCode, resultData);
        }

        finish();
    }
}
