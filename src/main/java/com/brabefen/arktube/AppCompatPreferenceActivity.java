package com.brabefen.arktube;

import a.ia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity whose content views, menu inflater, menu invalidation and lifecycle hooks all
 * go through the delegate from getDelegate(), never straight to the platform.
 */
@SuppressWarnings("deprecation")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    public ia delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate calls here run before super.onCreate, while every other hook calls super
        // first; keep that order when adding hooks.
        getDelegate().l();
        getDelegate().o(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().q(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().j();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().w(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().x(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().y(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().r();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().A(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().n(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().u();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().p();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().m();
    }

    /**
     * Created on first call and kept for the activity's life, so every override shares one
     * instance.
     */
    public final ia getDelegate() {
        if (delegate == null) {
            delegate = ia.e(this, null);
        }
        return delegate;
    }
}
