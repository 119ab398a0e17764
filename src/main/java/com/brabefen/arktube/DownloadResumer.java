/*
 * Asks whether to resume a download, usually opened from the notification
 * DownloadHelper.notifyCancelled posts, and on Yes restarts it from the intent's extras. It posts
 * an ongoing, indeterminate initializing notification whose tap reopens this same intent, and
 * saves its builder and the title in Download's shared maps. It then hands off: a playlist, or a
 * single item without an audioid, goes to a new Download activity, while a single item with an
 * audioid goes to DownloadService through Download.startAndBind. Cancelling or No only finishes
 * the activity.
 */
package com.brabefen.arktube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class DownloadResumer extends Activity {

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

        final Intent resumeIntent = getIntent();
        final Bundle extras = resumeIntent.getExtras();

        // Without extras there is nothing to resume, so no dialog is shown.
        if (extras == null) {
            return;
        }

        final int notinum = extras.getInt("notinum");

        Log.i("arkTube" + "/" +
                        Integer.toString(notinum),
                "DownloadResumer: received notinum : " + Integer.toString(notinum));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setTitle("arkTube")
                .setMessage(getString(R.string.resumedl))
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

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                        Notification.Builder alertDialogBuilder = new Notification.Builder(DownloadResumer.this);

                        // Tapping the notification fires this same resume intent, bringing the
                        // dialog back with the same extras.
                        alertDialogBuilder.setContentIntent(PendingIntent.getActivity(DownloadResumer.this, 0, resumeIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                        alertDialogBuilder.setContentTitle(extras.getString("title"));
                        // From Android N the initializing text goes in the subtext line; older
                        // versions show it as the content text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            alertDialogBuilder.setSubText(getString(R.string.initializing));
                        } else {
                            alertDialogBuilder.setContentText(getString(R.string.initializing));
                        }
                        alertDialogBuilder.setSmallIcon(R.mipmap.ic_noti);
                        alertDialogBuilder.setOngoing(true);
                        alertDialogBuilder.setProgress(0, 0, true);
                        alertDialogBuilder.setAutoCancel(false);
                        // randomBase is taken from notinumpoint before Utils.nextId yields the
                        // notification id below.
                        Utils.randomBase = extras.getInt("notinumpoint", 0);

                        // Fix pubnotinum
                        if (Download.nextNotinum == 0) {
                            synchronized (Download.notinumLock) {
                                Calendar currentDate = Calendar.getInstance();
                                // nextNotinum becomes the seconds elapsed since midnight: at
                                // 14:05:09 it is 14 × 3600 + 5 × 60 + 9 = 50709.
                                Download.nextNotinum = currentDate.get(Calendar.HOUR_OF_DAY) * 3600 +
                                        currentDate.get(Calendar.MINUTE) * 60 +
                                        currentDate.get(Calendar.SECOND);

                                Log.i("arkTube" + "/" +
                                                Integer.toString(notinum),
                                        "DownloadResumer: fixed pubnotinum to " + Integer.toString(Download.nextNotinum));
                            }
                        }

                        notificationManager.notify(Utils.nextId(notinum), alertDialogBuilder.build());
                        // Save notifications for later updates
                        Download.notificationBuilders.put(notinum, alertDialogBuilder);
                        // Save title for later updates
                        Download.titles.put(notinum, extras.getString("title"));

                        if (extras.getBoolean("playlist")) {
                            // For a playlist, the initializing notification is removed again at
                            // once, while its builder and title stay saved.
                            notificationManager.cancel(Utils.nextId(notinum));
                            // Download playlist
                            Intent i = new Intent();
                            i.setClass(DownloadResumer.this, Download.class);
                            // A timestamp action keeps each launch intent distinct, and NEW_TASK
                            // with MULTIPLE_TASK starts Download in a task of its own.
                            i.setAction(Long.toString(System.currentTimeMillis()));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            i.putExtra("url", extras.getString("url"));
                            i.putExtra("title", extras.getString("title"));
                            i.putExtra("type", extras.getInt("type"));
                            startActivity(i);
                        } else {
                            // audioid reads as -1 when the extra is missing or was stored as -1.
                            if (extras.getInt("audioid", -1) == -1) {
                                // Download single video without full extra data saved
                                Intent i = new Intent();
                                i.setClass(DownloadResumer.this, Download.class);
                                i.setAction(Long.toString(System.currentTimeMillis()));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                i.putExtra("url", extras.getString("url"));
                                i.putExtra("type", extras.getInt("type"));
                                i.putExtra("notinum", extras.getInt("notinum"));
                                startActivity(i);
                            } else {
                                // Download single video
                                resumeIntent.setClass(DownloadResumer.this, DownloadService.class);
                                resumeIntent.putExtra("notinum", notinum);
                                resumeIntent.putExtra("playlistnum", -1);
                                resumeIntent.putExtra("pltracknum", "");
                                resumeIntent.putExtra("jsonready", false);

                                // Start a new download
                                Download.startAndBind(DownloadResumer.this, resumeIntent);
                            }
                        }
                        // The activity finishes whichever way the download was restarted.
                        finish();
                    }
                });
        alertDialogBuilder.create().show();
    }
}
