/*
 * Takes text shared into the app, stores it in the static url and routes it toward a download.
 * When setup is needed and no update is running, it hands over to MainActivity. When either
 * download-path checkbox preference is set, it starts the download at once. Otherwise
 * MainActivity.pickDownloadPath runs and its answer comes back through onActivityResult.
 */
package com.brabefen.arktube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DownloadAudio extends Activity {

    public static String url;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set app instance status
        Utils.onActivityCountChanged(this, false);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Set app instance status
        Utils.onActivityCountChanged(this, true);

        // get shared text
        try {
            // getStringExtra returns null when no text was shared, so url may be null here, or
            // empty after an exception.
            url = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        } catch (Exception e) {
            url = "";
        }

        if (MainActivity.needsSetup(DownloadAudio.this) && !MainActivity.isUpdating()) {
            // Setup is needed first, hand over to MainActivity
            MainActivity.launch(this, MainActivity.class);
        } else if (Utils.getBooleanPref("dlpatha_chkbox", this, false)
                || Utils.getBooleanPref("dlpathv_chkbox", this, false)) {
            launchDownload();
        } else {
            MainActivity.pickDownloadPath(DownloadAudio.this, true, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of -1 closes this activity and 1 starts the download; 0, 2 and any other value
        // leave the activity open.
        switch (MainActivity.handleActivityResult(DownloadAudio.this, requestCode, resultCode, data,
                null)) {
            case -1:
                finish();
                break;
            case 0:
                break;
            case 1:
                launchDownload();
                break;
            case 2:
                break;
            default:
                break;
        }
    }

    /**
     * Starts RequestPermission instead of Download while storage permission is still needed,
     * passing the same url and type 2 either way.
     */
    public final void launchDownload() {
        // Start the download
        Intent i = new Intent(DownloadAudio.this,
                (RequestPermission.needsStoragePermission(DownloadAudio.this)) ? RequestPermission.class : Download.class);
        i.putExtra("url", url);
        i.putExtra("type", 2);
        startActivity(i);

        // Finish activity
        finish();
    }
}
