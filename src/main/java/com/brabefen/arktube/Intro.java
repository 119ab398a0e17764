/*
 * Shows the first-run intro: nine fixed slides, an optional slide that depends on installed
 * packages, and a closing slide. On Done it records completion in the default preferences and
 * relaunches MainActivity as a fresh task.
 */
package com.brabefen.arktube;

import android.support.v4.app.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro;

public class Intro extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        addSlide(IntroFragment.newInstance(R.layout.intro1));
        addSlide(IntroFragment.newInstance(R.layout.intro2));
        addSlide(IntroFragment.newInstance(R.layout.intro3));
        addSlide(IntroFragment.newInstance(R.layout.intro4));
        addSlide(IntroFragment.newInstance(R.layout.intro5));
        addSlide(IntroFragment.newInstance(R.layout.intro6));
        addSlide(IntroFragment.newInstance(R.layout.intro7));
        addSlide(IntroFragment.newInstance(R.layout.intro8));
        addSlide(IntroFragment.newInstance(R.layout.intro9));
        // The extra slide appears only when this package is enabled. Which of the two layouts is
        // used depends on whether the package resolved by decodeWithSignature is also enabled.
        if (Utils.isPackageEnabled("com.oasisfeng.greenify", this)) {
            if (Utils.isPackageEnabled(Download.decodeWithSignature(this, ""), this))
                addSlide(IntroFragment.newInstance(R.layout.greenifydp));
            else 
                addSlide(IntroFragment.newInstance(R.layout.greenify));
        }
        addSlide(IntroFragment.newInstance(R.layout.done));

        showSkipButton(false);
        setVibrate(false);
    }

    @Override
    public void onDonePressed(Fragment frag) {
        super.onDonePressed(frag);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        // The "appintro2" flag marks the intro as completed; apply() writes it asynchronously.
        editor.putBoolean("appintro2", true);
        editor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TOP starts MainActivity as the task root, clearing any activities
        // above an existing instance.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();

        // The activity count is decremented only after Done, because that is where this activity
        // finishes itself.
        Utils.onActivityCountChanged(this, false);
    }
}
