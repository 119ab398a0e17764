/*
 * Asks the system media scanner to index one file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE.
 * A non-null uri is used as given; otherwise a URI is built from the path and mime type through
 * Utils.getFileUri. Failures are logged, not thrown.
 */
package com.brabefen.arktube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaScannerHelper {

    public static void scanFile(final Context context, String fileToScan, Uri uri, String mime) {
        // The application context keeps the broadcast and logging independent of the caller's
        // lifetime.
        final Context appContext = context.getApplicationContext();
        try {
            Log.i("arkTube", "Triggering media scan on : " + ((uri == null) ? fileToScan : uri.toString()));
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if (uri == null) {
                scanFileIntent.setData(Utils.getFileUri(appContext, new File(fileToScan), mime));
            } else {
                scanFileIntent.setData(uri);
            }
            appContext.sendBroadcast(scanFileIntent);
        } catch (Exception e) {
            Log.e("arkTube", "Failed to trigger media scan on : " + fileToScan);
            Utils.logException(appContext, e, -1);
        }
    }
}
