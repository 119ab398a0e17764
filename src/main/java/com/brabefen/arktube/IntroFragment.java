/*
 * Provides one intro slide that inflates a single layout resource. The resource id travels in the
 * arguments bundle, so it survives fragment recreation; onCreate reads it back before onCreateView
 * inflates it.
 */
package com.brabefen.arktube;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class IntroFragment extends Fragment {

    /**
     * The fragment argument representing the layout
     * to be shown.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Stays 0 if the arguments are missing or lack the key.
     */
    public int layoutResId;

    public static IntroFragment newInstance(int layoutResId) {
        IntroFragment sampleSlide = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
