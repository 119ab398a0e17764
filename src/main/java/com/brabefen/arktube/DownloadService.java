/*
 * Runs each requested download as foreground work under a numbered notification slot. Each start
 * command reads the slot number from the intent extras and moves the foreground notification to
 * that slot, using the slot's existing builder or an indeterminate "initializing" placeholder. It
 * then caches JSON if needed and either hands off to PlaylistHandler or starts a
 * Download.downloadThread. The static currentNotiNum records which slot owns the foreground
 * notification, so stopForegroundFor can drop foreground state for just that slot, or for
 * everything when passed -1.
 */
package com.brabefen.arktube;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class DownloadService extends Service {

    /**
     * -1 means no slot owns the foreground notification; onStartCommand sets it and
     * stopForegroundFor compares against it.
     */
    public static int currentNotiNum = -1;

    public final IBinder binder = new LocalBinder();
    public final Object lock = new Object();

    /**
     * Returned from onBind, so in-process clients can call getService() and reach this service
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // The service is started only with explicit intents here; START_NOT_STICKY stops the
            // system from recreating it with a null intent after it is killed.
            if (intent == null)
                return START_NOT_STICKY;

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return START_NOT_STICKY;
            // getInt returns 0 when "notinum" is absent, so a start without it uses slot 0.
            int notinum = bundle.getInt("notinum");

            // A previous slot held the foreground; false detaches it without removing its
            // notification, so that download stays visible while the new slot takes over.
            if(currentNotiNum != -1)
                stopForeground(false);

            currentNotiNum = notinum;

            Notification notification;
            // Reusing the slot's builder makes the foreground notification show that download's
            // current state instead of a fresh placeholder.
            if (Download.notificationBuilders != null && Download.notificationBuilders.get(notinum) != null) {
                notification = Download.notificationBuilders.get(notinum).build();
            } else {
                Notification.Builder notificationBuilder = new Notification.Builder(this);

                notificationBuilder.setContentTitle(getString(R.string.initializing));

                // From Android N the status text goes in the subtext; earlier versions put it in
                // the content text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder.setSubText(getString(R.string.initializing));
                } else {
                    notificationBuilder.setContentText(getString(R.string.initializing));
                }

                notificationBuilder.setSmallIcon(R.mipmap.ic_noti);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setProgress(0, 0, true);

                notification = notificationBuilder.build();
            }
            // The notification id comes from Utils.nextId(notinum), not from the slot number
            // itself.
            startForeground(Utils.nextId(notinum), notification);

            String url = bundle.getString("url");

            // The JSON is cached synchronously inside the lock, before either download path
            // starts, unless the caller marks it as already prepared.
            if (!bundle.getBoolean("jsonready", false)) {
                Download.cacheJsonWithRetries(notinum, this, url);
            }

            if (bundle.getBoolean("playlist", false)) {
                PlaylistHandler.startPlaylistDownload(this, bundle.getString("url"), bundle.getBoolean("order"), notinum, bundle.getBoolean("dlaudio"));
            } else {
                int formatid = bundle.getInt("formatid");
                int audioid = bundle.getInt("audioid");
                long audiosize = bundle.getLong("audiosize");
                long videosize = bundle.getLong("videosize");
                boolean vp9 = bundle.getBoolean("vp9");
                String dltype = bundle.getString("dltype");
                int playlistnum = bundle.getInt("playlistnum");
                String dlpath = bundle.getString("dlpath");
                String pltracknum = bundle.getString("pltracknum");
                boolean uisat = bundle.getBoolean("uisat");

                // The download runs on its own thread so onStartCommand can return. Any absent
                // extra reaches the thread as 0, false or null.
                Download.downloadThread newthr = new Download.downloadThread(url, formatid, audioid, audiosize, videosize, notinum, vp9, this, dltype, playlistnum, dlpath, pltracknum, uisat);

                new Thread(newthr).start();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With index -1, removes the foreground notification and stops the service. Otherwise it
     * removes foreground state only if index equals currentNotiNum, and a different index does
     * nothing. currentNotiNum is left unchanged, and any exception is swallowed.
     */
    public static void stopForegroundFor(DownloadService service, int index) {
        try {
            if (index == -1 || currentNotiNum == index)
                service.stopForeground(true);

            if (index == -1)
                service.stopSelf();
        } catch (Exception e) {}
    }
}
