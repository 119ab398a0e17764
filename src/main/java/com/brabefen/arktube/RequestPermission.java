/*
 * Activity that asks for WRITE_EXTERNAL_STORAGE through Dexter, plus static helpers to check for
 * that permission and launch the request. When it is granted and the launching intent carried type
 * 1 or 2, it starts Download with that url and type, then finishes. permissionPending is set in
 * onCreate and cleared by the grant and denial callbacks.
 */
package com.brabefen.arktube;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class RequestPermission extends Activity {
    public static boolean permissionPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPending = true;

        DexterBuilder.SinglePermissionListener dexter = Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                int type = getIntent().getIntExtra("type", -1);
                // A type of -1, the default when no type extra exists, means no download was
                // requested, so only a refresh follows.
                if (type == 1 || type == 2) {
                    Intent download = new Intent(RequestPermission.this, Download.class);
                    download.putExtra("url", getIntent().getStringExtra("url"));
                    download.putExtra("type", type);
                    startActivity(download);
                }
                finish();
                KeyListener.refresh(getApplicationContext(), true);

                permissionPending = false;

                Utils.scheduleOpportunisticKill(RequestPermission.this);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                finish();

                permissionPending = false;

                Utils.scheduleOpportunisticKill(RequestPermission.this);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                // The request continues, but the activity finishes right away, and
                // permissionPending is not cleared on this path.
                token.continuePermissionRequest();

                finish();
            }
        };

        dexter.withListener(permissionListener).check();
    }

    /**
     * Starts the request activity when needsStoragePermission returns true, copying url and type.
     * The result is recomputed afterwards.
     */
    public static boolean requestIfMissing(Activity activity) {
        if (needsStoragePermission(activity)) {
            Intent intent = new Intent(
                    activity, RequestPermission.class);
            intent.putExtra(
                    "url", activity.getIntent().
                            getStringExtra("url"));
            intent.putExtra(
                    "type", activity.getIntent().getIntExtra("type", -1));
            activity.startActivity(intent);
        }

        // startActivity does not wait for the user's answer, so this value reflects the permission
        // state when the method returns.
        return needsStoragePermission(activity);
    }

    public static boolean needsStoragePermission(Context context) {
        // Below Android M permissions are granted at install, so this always returns false there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED);
    }
}
