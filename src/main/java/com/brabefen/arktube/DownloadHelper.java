/*
 * Confirms and carries out the cancelling of a download or a playlist identified by the notinum
 * extra. On Yes, a worker thread either stops one download, or walks the playlist's track
 * notinums, marking each one that is neither running nor completed as cancelled and then removing
 * its notification and, if asked, its files. notifyCancelled then posts a notification that
 * reopens DownloadResumer with the extras needed to restart, and can delete leftover files. State
 * is shared with Download and PlaylistHandler through their static maps and locks.
 */
package com.brabefen.arktube;

import org.apache.commons.lang3.ArrayUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;

public class DownloadHelper extends Activity {

    /**
     * Static lock held for each scan step and each pending-cancel cleanup, except for the track
     * PlaylistHandler last registered, where the scan uses PlaylistHandler.dlLock instead.
     */
    public final static Object lock = new Object();

    /**
     * Keyed by playlist notinum: the track notinums the scan flagged as cancelled, in the order
     * they were found, for the cleanup loop that follows.
     */
    public SparseArray<ArrayList<Integer>> pendingCancels = new SparseArray<>();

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

        Bundle extras = getIntent().getExtras();

        // Without extras there is nothing to cancel, so no dialog is shown.
        if (extras == null) {
            return;
        } else {
            // randomBase is seeded from notinumpoint only while it is still 0, so a value already
            // set in this process is kept.
            synchronized (Utils.randomLock) {
                if (Utils.randomBase == 0) {
                    Utils.randomBase = extras.getInt("notinumpoint");
                }
            }
        }
        final int notinum = extras.getInt("notinum");
        // playlist decides, once Yes is pressed, between the per-track scan and the
        // single-download path.
        final boolean playlist = extras.getBoolean("playlist");

        Log.i("arkTube" + "/" +
                        Integer.toString(notinum),
                "DownloadHelper: received notinum : " + Integer.toString(notinum));

        View v = View.inflate(this, R.layout.canceldl, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The checkbox is read later, from the worker thread, after the dialog has closed.
        final CheckBox removeTmp = v.findViewById(R.id.removetmp);

        alertDialogBuilder.setView(v);

        alertDialogBuilder
                .setTitle("arkTube")
                .setMessage(getString(R.string.canceldl))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelled...
                        finish();
                    }
                })
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // finish() only asks for the activity to close. The rest of this handler
                        // runs on its own thread, as it waits for the download or the playlist to
                        // stop.
                        finish();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (playlist) {
                                    boolean extrasRemoved = false;

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

                                    try {
                                        // Tell PlaylistHandler to cancel
                                        PlaylistHandler.cancelled.put(notinum, true);

                                        // Latest known hNotinum
                                        int[] hNotinum = null;

                                        // A fresh list replaces any earlier one for this playlist
                                        // notinum.
                                        pendingCancels.put(notinum, new ArrayList<Integer>());

                                        // num walks track notinums upward from 0; lastRetried
                                        // gives the scan one more look with a fresh hNotinum after
                                        // passing its end, before it stops.
                                        int num = 0;
                                        // Index already found past the end of hNotinum once
                                        int lastRetried = -1;
                                        while (true) {
                                            // For the track PlaylistHandler last registered, this
                                            // step locks PlaylistHandler.dlLock so it cannot
                                            // interleave with code holding dlLock; every other
                                            // track only takes this class's lock.
                                            synchronized (
                                                    (PlaylistHandler.lastNotiNum != null && PlaylistHandler.lastNotiNum.get(notinum, -1) != -1 &&
                                                            num == PlaylistHandler.lastNotiNum.get(notinum)
                                                    ) ? PlaylistHandler.dlLock : lock) {

                                                // Wait until current download to finish
                                                while (PlaylistHandler.dlThreadBusy != null &&
                                                        PlaylistHandler.dlThreadBusy.get(notinum, false)) {
                                                    // Polls every 500 ms while PlaylistHandler marks
                                                    // this playlist's download thread busy; a missing
                                                    // entry counts as not busy.
                                                    try {
                                                        Thread.sleep(500);
                                                    } catch (Exception ignored) {
                                                    }
                                                }

                                                // PlaylistHandler might have updated the hNotinum during waiting
                                                try {
                                                    // A newer list is taken when notiNums yields one; a
                                                    // null result or an exception keeps the last known
                                                    // list.
                                                    int[] newhNotinum = Utils.toIntArray(PlaylistHandler.notiNums.get(notinum));
                                                    if (newhNotinum != null) {
                                                        hNotinum = newhNotinum;
                                                    }
                                                } catch (Exception ignored) {
                                                    Log.w("arkTube" + "/" +
                                                                    Integer.toString(notinum),
                                                            "Cannot get latest hNotinum! Has the app died before?");
                                                }

                                                // Fall back to the one passed in the extras
                                                if (hNotinum == null) {
                                                    // The hnotinum extra is used only while no list has
                                                    // been obtained yet.
                                                    hNotinum = extras.getIntArray("hnotinum");
                                                }

                                                Log.i("arkTube" + "/" +
                                                                Integer.toString(notinum),
                                                        "Trying notinum " + Integer.toString(num) + " to cancel");

                                                // Try to find if the next index is in the list / range
                                                if (ArrayUtils.indexOf(hNotinum, num, 0) != -1) {
                                                    // Do not cancel if it is already running or completed
                                                    if (Download.running != null && Download.running.get(num, false)) {
                                                        // Tracks already running or completed are left alone
                                                        // and the scan moves to the next number.
                                                        num++;
                                                        continue;
                                                    } else if (Download.completed != null && Download.completed.get(num, false)) {
                                                        num++;
                                                        continue;
                                                    } else {
                                                        Log.i("arkTube" + "/" +
                                                                        Integer.toString(notinum),
                                                                "Got playlist's notinum: " + Integer.toString(num) + ", cancelling it!");

                                                        // The track is recorded for the cleanup loop before
                                                        // it is flagged in Download.cancelled; a failure to
                                                        // flag is ignored, and the track stays pending.
                                                        pendingCancels.get(notinum).add(num);

                                                        try {
                                                            // Mark notinum as cancelled
                                                            Download.cancelled.put(num, true);
                                                        } catch (Exception ignored) {
                                                        }

                                                        num++;
                                                        continue;
                                                    }
                                                } else if (hNotinum.length >= 1 && num <= hNotinum[hNotinum.length - 1]) {
                                                    num++;
                                                    continue;
                                                } else if (lastRetried != num) {
                                                    // Past the end of hNotinum: check once more with a fresh hNotinum
                                                    lastRetried = num;
                                                    // Trace with hNotinum {3, 5}: 0 to 2 and 4 pass as
                                                    // gaps, 3 and 5 are checked, and 6 is past the end,
                                                    // so it is retried once with a fresh list. If the
                                                    // list is still {3, 5}, that pass falls through to
                                                    // the exit; if it has grown to {3, 5, 7}, the scan
                                                    // goes on.
                                                    continue;
                                                }
                                            }

                                            // Past the end of hNotinum twice in a row: all entries are covered
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception ignored) {
                                            }
                                            break;
                                        }

                                        // Each pending track is handled in turn, under lock: wait
                                        // for it, drop its notification, and optionally delete its
                                        // files.
                                        for (int i = 0; i < pendingCancels.get(notinum).size(); i++) {
                                            synchronized (lock) {
                                                if (pendingCancels.get(notinum).get(i) !=  null) {
                                                    final int hnotinum = pendingCancels.get(notinum).get(i);

                                                    Log.d("arkTube" + "/" +
                                                                    Integer.toString(notinum),
                                                            "Got new notinum to cancel: " + Integer.toString(hnotinum));

                                                    try {
                                                        // Wait until it becomes running
                                                        do {
                                                            // Polls every 500 ms until Download.running holds
                                                            // true for the track or has no entry for it, since
                                                            // the default is true; if the lookup throws, the
                                                            // wait is dropped and cleanup goes on.
                                                            try {
                                                                Thread.sleep(500);
                                                            } catch (Exception ignored) {
                                                            }
                                                        } while (!Download.running.get(hnotinum, true));
                                                    } catch (Exception ignored) {
                                                    }
                                                    // Removes the track's notification, whose id is
                                                    // Utils.nextId of the track notinum.
                                                    notificationManager.cancel(Utils.nextId(hnotinum));
                                                    Log.i("arkTube" + "/" +
                                                                    Integer.toString(notinum),
                                                            "Cancelled notinum: " + Integer.toString(hnotinum) + "!");

                                                    // Files are removed per track only when the box is
                                                    // ticked and Download.resumeExtras holds that
                                                    // track's extras; the other tracks are left to the
                                                    // pattern cleanup in notifyCancelled.
                                                    if (removeTmp.isChecked() && Download.resumeExtras.get(hnotinum) != null) {
                                                        Log.i("arkTube" + "/" +
                                                                        Integer.toString(notinum) + "/" +
                                                                        Integer.toString(hnotinum),
                                                                "Local extras is available, using it instead");
                                                        Log.d("arkTube" + "/" +
                                                                        Integer.toString(notinum) + "/" +
                                                                        Integer.toString(hnotinum),
                                                                "pltracknum: " + Download.resumeExtras.get(hnotinum).getString("pltracknum"));
                                                        Log.d("arkTube" + "/" +
                                                                        Integer.toString(notinum) + "/" +
                                                                        Integer.toString(hnotinum),
                                                                "title: " + Download.resumeExtras.get(hnotinum).getString("title"));
                                                        // The name prefix is the title, led by pltracknum
                                                        // when the addplnum preference is on (default true).
                                                        // For example, pltracknum "07" and title "Intro"
                                                        // give "07Intro", which removeFilesByTitle sanitizes
                                                        // and matches inside that track's dlpath.
                                                        removeFilesByTitle(hnotinum, (Utils.getBooleanPref("addplnum", DownloadHelper.this, true) ?
                                                                Download.resumeExtras.get(hnotinum).getString("pltracknum") : "") +
                                                                        Download.resumeExtras.get(hnotinum).getString("title"),
                                                                Download.resumeExtras.get(hnotinum).getString("dlpath"));

                                                        // Once any track has been cleaned this way,
                                                        // notifyCancelled skips its directory-wide pattern
                                                        // cleanup.
                                                        extrasRemoved = true;
                                                    }
                                                }
                                            }
                                        }

                                        // Wait for PlaylistHandler to be totally cancelled
                                        if (PlaylistHandler.finished != null && PlaylistHandler.dlThreadBusy != null) {
                                            // Blocks until PlaylistHandler marks the playlist
                                            // finished and its download thread idle; a missing
                                            // finished entry counts as finished.
                                            while (!PlaylistHandler.finished.get(notinum, true) ||
                                                    PlaylistHandler.dlThreadBusy.get(notinum, false)) {
                                                try {
                                                    Thread.sleep(500);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A failure anywhere in the scan is logged against the
                                        // playlist notinum, and the cancelled notification is
                                        // still posted below.
                                        Utils.logException(getApplicationContext(), e, notinum);
                                    }

                                    notifyCancelled(extras, removeTmp.isChecked(), true, extrasRemoved);
                                } else {
                                    // For a single download, all the work, including stopping it,
                                    // happens in notifyCancelled.
                                    notifyCancelled(extras, removeTmp.isChecked(), false, false);
                                }
                            }
                        }).start();
                    }
                });
        alertDialogBuilder.create().show();

    } // End of onCreate

    /**
     * Called from the worker thread, so its waits and file deletions stay off the UI thread. It
     * stops a single download, posts the cancelled notification and, when removeTmp is true,
     * deletes leftover files.
     */
    public final void notifyCancelled(Bundle extras, boolean removeTmp,
                                      boolean playlist, boolean extrasRemoved) {
        int notinum = extras.getInt("notinum");

        // Playlists were already stopped by the scan, so only a single download is flagged, killed
        // and waited on here; any exception, such as a missing entry, ends this step silently and
        // posting goes on.
        if (!playlist) {
            try {
                // Mark as cancelled
                Download.cancelled.put(notinum, true);

                // Kill the download process
                Utils.killProcess(this, Download.processes.get(notinum));

                // Wait until the download reports back
                while (!Download.running.get(notinum)) {
                    // Polls every 500 ms until Download.running holds true for this notinum.
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Notification.Builder alertDialogBuilder = new Notification.Builder(this);

        Intent intent = new Intent();
        // A timestamp action keeps this Intent distinct from those of other cancelled downloads,
        // so, with request code 0, the PendingIntent below is not shared with another
        // notification's or overwritten by it.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.setClass(this, DownloadResumer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("title", extras.getString("title"));
        intent.putExtra("url", extras.getString("url"));
        intent.putExtra("playlist", playlist);
        // DownloadResumer reads these to restart: title, url, playlist, notinumpoint and notinum
        // are always set, plus format, size and path details for a single download, or the type
        // for a playlist.
        intent.putExtra("notinumpoint", extras.getInt("notinumpoint"));
        intent.putExtra("notinum", notinum);

        if (!playlist) {
            intent.putExtra("formatid", extras.getInt("formatid"));
            intent.putExtra("audioid", extras.getInt("audioid"));
            intent.putExtra("audiosize", extras.getLong("audiosize"));
            intent.putExtra("videosize", extras.getLong("videosize"));
            intent.putExtra("vp9", extras.getBoolean("vp9"));
            intent.putExtra("dltype", extras.getString("dltype"));
            intent.putExtra("dlpath", extras.getString("dlpath"));
        } else {
            intent.putExtra("type", extras.getInt("type"));
        }

        alertDialogBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        alertDialogBuilder.setContentTitle(extras.getString("title"));
        alertDialogBuilder.setContentText(getString((playlist ? R.string.pldlcancelled :
                R.string.dlcancelled)));
        alertDialogBuilder.setSmallIcon(R.mipmap.ic_alert);
        // The notification is not ongoing, so it can be swiped away, and auto-cancel is off, so
        // tapping it leaves it in place; setProgress(0, 0, false) hides any progress bar.
        alertDialogBuilder.setOngoing(false);
        alertDialogBuilder.setProgress(0, 0, false);
        alertDialogBuilder.setAutoCancel(false);

        alertDialogBuilder.setPriority(Notification.PRIORITY_HIGH);
        alertDialogBuilder.setVibrate(new long[]{0, 250});
        // randomBase is reset from notinumpoint, under randomLock, just before Utils.nextId yields
        // the notification id.
        synchronized (Utils.randomLock) {
            Utils.randomBase = extras.getInt("notinumpoint", 0);
        }
        notificationManager.notify(Utils.nextId(notinum), alertDialogBuilder.build());
        // High priority and vibration apply to this one post; they are reset before the builder is
        // saved, so later posts of the saved builder carry default priority and no vibration.
        alertDialogBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        alertDialogBuilder.setVibrate(null);
        // Save notifications for later updates
        Download.notificationBuilders.put(notinum, alertDialogBuilder);

        if (removeTmp) {
            try {
                String dlPath = extras.getString("dlpath");

                // Without dlpath nothing is removed, not even in the storage paths, and the method
                // returns.
                if (dlPath == null || dlPath.isEmpty()) {
                    Log.e("arkTube" + "/" +
                                    Integer.toString(notinum),
                            "Missing dlpath: failed to remove anything!");
                    return;
                }

                // The candidate directories are dlpath first, then the paths Utils.getStoragePath
                // gives for true and for false; null or empty ones are skipped.
                String getExtFilesDir = Utils.getStoragePath(getApplicationContext(), true),
                        getExtFilesDirSD = Utils.getStoragePath(getApplicationContext(), false);

                if (playlist) {
                    // Per-track files were already removed by the worker thread, so the pattern
                    // cleanup is skipped.
                    if (extrasRemoved) {
                        return;
                    }
                    for (int c = 0; c < 3; c++) {
                        String localDlPath = (c == 0) ? dlPath :
                                ((c == 1) ? getExtFilesDir : getExtFilesDirSD);

                        if (localDlPath == null || localDlPath.isEmpty()) {
                            continue;
                        }

                        File dlpathf = new File(localDlPath);
                        File[] tmpArray = dlpathf.listFiles();

                        // listFiles returns null when the path is not a directory or cannot be
                        // read, which skips that candidate.
                        if (dlpathf.exists() && tmpArray != null) {
                            // formatid and audioid fall back to -1 when absent, which turns off
                            // their name checks.
                            int formatid = extras.getInt("formatid", -1);
                            int audioid = extras.getInt("audioid", -1);
                            String tmpPatterns[] = {"mp4", "mkv", "webm",
                                    "h264", "m4a", "ogg", "jpg", "srt", "vtt"};

                            for (String tmpPattern : tmpPatterns) {
                                int fc = 0;
                                while (fc < tmpArray.length) {
                                    String tmpfile = tmpArray[fc].toString();

                                    // A file matches an extension when its name ends in temp.<ext>
                                    // or .part, or contains .f<id>.<ext> or .<ext>.f<id> for
                                    // formatid or audioid. With formatid 137 and ext mp4, both
                                    // clip.f137.mp4 and clip.mp4.f137 match. The .part test does
                                    // not depend on the extension.
                                    if ((tmpfile.endsWith("temp." + tmpPattern) || tmpfile.endsWith(".part")) ||
                                            (formatid != -1 &&
                                                    (tmpfile.contains(".f" + Integer.toString(formatid) + "." + tmpPattern) ||
                                                            tmpfile.contains("." + tmpPattern + ".f" + Integer.toString(formatid)))) ||
                                            (audioid != -1 &&
                                                    (tmpfile.contains(".f" + Integer.toString(audioid) + "." + tmpPattern) ||
                                                            tmpfile.contains("." + tmpPattern + ".f" + Integer.toString(audioid))))

                                    ) {
                                        // tmpArray is listed only once, so exists() skips entries
                                        // already deleted for an earlier extension.
                                        if (tmpArray[fc].exists()) {
                                            Log.i("arkTube" + "/" +
                                                            Integer.toString(notinum),
                                                    "Removing " + tmpArray[fc]);
                                            //noinspection ResultOfMethodCallIgnored
                                            tmpArray[fc].delete();
                                        }
                                    }
                                    fc += 1;
                                }
                            }

                            // Remove thumbnails and subtitles, ultimately cleaning up the directory
                            String tmpPattern[] = {"jpg", "srt", "vtt"};

                            // Any remaining jpg, srt or vtt file is deleted whatever its name, so
                            // the directory can end up empty.
                            for (String pattern : tmpPattern) {
                                int fc = 0;
                                while (fc < tmpArray.length) {
                                    String tmpfile = tmpArray[fc].toString();

                                    if (tmpfile.endsWith("." + pattern) &&
                                            tmpArray[fc].exists()) {
                                        Log.i("arkTube" + "/" +
                                                        Integer.toString(notinum),
                                                "Removing " + tmpArray[fc]);
                                        //noinspection ResultOfMethodCallIgnored
                                        tmpArray[fc].delete();
                                    }
                                    fc += 1;
                                }
                            }

                            // We're done, final cleanup for the directory
                            if (dlpathf.list().length == 0) {
                                // The directory itself goes, via Utils.deleteWithRetry, only when
                                // a fresh listing shows it empty.
                                Utils.deleteWithRetry(dlpathf, this);
                            }
                        }
                    }
                } else {
                    for (int c = 0; c < 3; c++) {
                        String localDlPath = (c == 0) ? dlPath :
                                ((c == 1) ? getExtFilesDir : getExtFilesDirSD);

                        if (localDlPath == null || localDlPath.isEmpty()) {
                            continue;
                        }

                        // For a single download, every candidate directory is searched for files
                        // whose names start with the title.
                        removeFilesByTitle(notinum, extras.getString("title"), localDlPath);
                    }
                }
            } catch (Exception e) {
                Utils.logException(this, e, notinum);
            }
        }
    } // End of notifyCancelled()

    /**
     * Deletes each file in dlPath whose name starts with the sanitized tmpTitle, and logs a
     * warning when none matched. Because this is a prefix match, a sanitized title of Song also
     * removes Song (live).mp4.
     */
    public final void removeFilesByTitle(int notinum, String tmpTitle, String dlPath) {
        try {
            boolean removed = false;

            if (tmpTitle != null && !tmpTitle.isEmpty()) {
                // Cleaned up title as used in file names
                String title = Utils.sanitizeFileName(tmpTitle);

                File dlpathf = new File(dlPath);
                File[] tmpArray = dlpathf.listFiles();

                // A directory that cannot be listed ends the method at once, without the warning.
                if (tmpArray == null) {
                    return;
                }

                for (int i = 0; i < tmpArray.length; i++) {
                    if (tmpArray[i].getName().startsWith(title) && tmpArray[i].exists()) {
                        Log.i("arkTube" + "/" +
                                        Integer.toString(notinum),
                                "Removing " + tmpArray[i]);
                        //noinspection ResultOfMethodCallIgnored
                        tmpArray[i].delete();
                        removed = true;
                    }
                }
            }
            // A null or empty title also lands here, since nothing was searched.
            if (!removed) {
                Log.w("arkTube" + "/" +
                                Integer.toString(notinum),
                        "Unable to find files to remove!");
            }
        } catch (Exception e) {
            // Errors are logged against notinum rather than thrown, so the loops that call this
            // carry on.
            Utils.logException(this, e, notinum);
        }
    }
}
