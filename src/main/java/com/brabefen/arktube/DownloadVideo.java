/*
 * Receives text shared to the app and turns it into a download request. If setup is needed it
 * launches MainActivity instead. If no download path has been confirmed, it shows a picker and
 * waits for onActivityResult. Otherwise it forwards the text as "url" with type 1 and finishes.
 * onCreate and onDestroy report the activity count to Utils.
 */
package com.brabefen.arktube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DownloadVideo extends Activity {

    /**
     * Static, so the text captured in onCreate is still there when startDownload runs later from
     * onActivityResult.
     */
    public static String sharedText;

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.onActivityCountChanged(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        try {
            sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        }
        catch (Exception ex) {
            sharedText = "";
        }

        // Returns without finishing; the setup screen runs first.
        if (MainActivity.needsSetup(this) && !MainActivity.isUpdating()) {
            MainActivity.launch(this, MainActivity.class);
            return;
        }

        // Without the "dlpathv_chkbox" preference, the download waits until the path picker
        // reports back through onActivityResult.
        if(!Utils.getBooleanPref("dlpathv_chkbox", this, false)) {
            MainActivity.pickDownloadPath(this, false, null);
        } else {
            startDownload();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A result of -1 closes without downloading and 1 starts the download; any other value
        // leaves the activity open.
        switch(MainActivity.handleActivityResult(this, requestCode, resultCode, resultData, null)) {
            case -1:
                finish();
                break;
            case 1:
                startDownload();
                break;
        }
    }

    public final void startDownload() {
        final Intent intent = new Intent(this,
                RequestPermission.needsStoragePermission(this) ? RequestPermission.class : Download.class);
        intent.putExtra("url", sharedText);
        intent.putExtra("type", 1);
        startActivity(intent);

        finish();
    }
}
