/*
 * Downloads every track of a playlist and tracks its progress in static sparse maps keyed by the
 * playlist's notification number. startPlaylistDownload blocks until Download.titles has a title
 * for that number and resets every per-playlist entry. loadTrackIds then fills an ordered list of
 * "id number-" strings from a cached JSON file. Worker dlThread instances claim one position at a
 * time under dlLock and hand it to Download.startDownload. Each worker waits until that handoff's
 * Download.failed flag turns true before counting the track. A showNotiThread polls the shared
 * counters every 500 ms to refresh an ongoing notification, then posts a final done or failed one.
 */
package com.brabefen.arktube;

import org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.apache.commons.io.FileUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

public class PlaylistHandler {
    /* Track download counts of the playlist in key of notificationNumberBase */
    public static SparseIntArray downloadedCount = new SparseIntArray();
    /* Track how many tracks have been started in key of notificationNumberBase */
    public static SparseIntArray startedCount = new SparseIntArray();
    /* Track how many track ids have been fetched in key of notificationNumberBase */
    public static SparseIntArray maxCount = new SparseIntArray();

    /* Track track ids of the playlist in key of notificationNumberBase */
    public static SparseArray<ArrayList<String>> trackIds = new SparseArray<>();

    /* Determines whether track ids are still being fetched in key of notificationNumberBase */
    public static SparseBooleanArray fetchingIds = new SparseBooleanArray();

    /**
     * Both the worker and notification loops stop while cancelled is true; finished is set true by
     * showNotiThread as its last per-playlist step, whether or not the playlist was cancelled.
     */
    public static SparseBooleanArray cancelled = new SparseBooleanArray();
    public static SparseBooleanArray finished = new SparseBooleanArray();

    /* Keep track of which notification number is tied to
     * which arrayList holding all
     * notification numbers about this entry.
     */
    public static SparseArray<ArrayList<Integer>> notiNums = new SparseArray<>();

    /* Whether a download thread is handing a track over to Download */
    public static SparseBooleanArray dlThreadBusy = new SparseBooleanArray();

    public static SparseIntArray lastNotiNum = new SparseIntArray();
    /**
     * Stays false until showNotiThread has configured the builder; until then updateNotiNum only
     * stores extras on the Intent and posts nothing.
     */
    public static SparseBooleanArray notiShown = new SparseBooleanArray();

    /**
     * One Intent and one Builder per playlist, created empty in startPlaylistDownload, filled in
     * by showNotiThread and reused by updateNotiNum to repost the same notification.
     */
    public static SparseArray<Intent> notiIntents = new SparseArray<>();
    public static SparseArray<Notification.Builder> notiBuilders = new SparseArray<>();

    /* Total track count of the playlist in key of notificationNumberBase */
    public static SparseIntArray trackTotal = new SparseIntArray();

    /**
     * dlLock serializes claiming a position and handing it to Download; countLock guards
     * downloadedCount increments; notiLock guards notiThreadCount; startLock guards startingCount.
     */
    public static final Object dlLock = new Object();
    public static final Object countLock = new Object();
    public static final Object notiLock = new Object();
    public static final Object startLock = new Object();

    /**
     * notiThreadCount is the number of showNotiThread runs in progress; startingCount is the
     * number of startPlaylistDownload calls that have not yet returned.
     */
    public static int notiThreadCount = 0;
    public static int startingCount = 0;
    /* Counts the tracks handed over to Download by all playlists; keys Download.failed */
    public static int handoffCount = 0;

    /**
     * Runs on the caller's thread and blocks until the title exists, the ids are loaded and the
     * workers are started. With order true, the JSON entries are walked from last to first.
     * Example with entries A,B,C and a trackTotal of 3: order true gives the list [C 1-, B 2-, A
     * 3-]. Order false gives [A 3-, B 2-, C 1-]. Each entry gets the same number either way; only
     * the download order changes.
     */
    public static void startPlaylistDownload(final Context context,
                                             final String url,
                                             final boolean order,
                                             final int notinum,
                                             final boolean audio) {
        synchronized (startLock) {
            startingCount++;
        }

        // Polls every 500 ms and loops for as long as no non-empty title is stored for this
        // notinum.
        while (Download.titles.get(notinum) == null
                || Download.titles.get(notinum).isEmpty()) {
            Log.i("arkTube/" + notinum, "PlaylistHandler: still waiting for hTitle...");
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // Do nothing
            }
        }

        if (audio) {
            Log.i("arkTube/" + notinum, "PlaylistHandler: downloading audio");
        } else {
            Log.i("arkTube/" + notinum, "PlaylistHandler: downloading video");
        }

        // Every per-playlist entry is reset before any worker or notification thread reads it, so
        // a reused notinum starts again from zero.
        downloadedCount.put(notinum, 0);
        startedCount.put(notinum, 0);
        maxCount.put(notinum, 0);
        cancelled.put(notinum, false);
        finished.put(notinum, false);
        notiNums.put(notinum, new ArrayList<Integer>());

        dlThreadBusy.put(notinum, false);
        notiShown.put(notinum, false);
        notiIntents.put(notinum, new Intent());
        notiBuilders.put(notinum, new Notification.Builder(context));
        lastNotiNum.put(notinum, -1);

        // loadTrackIds returns true on failure. In that case no worker is started, and
        // showNotiThread gets failed=true, so it skips its progress loop and posts the failure
        // notification.
        boolean idFetchFailed;
        // Fetch the track ids
        idFetchFailed = loadTrackIds(context, url, notinum, order);

        if (!idFetchFailed) {
            // The count comes from the "plthread" preference; a non-numeric value or a value below
            // 1 falls back to 4. For example, "0" becomes 4.
            int threads = 4;

            try {
                threads = Integer.parseInt(Utils.getStringPref("plthread", context, "4"));
            } catch (Exception e) {
                // Do nothing
            }
            if (threads < 1) {
                threads = 4;
            }

            // Create download threads
            for (int i = 1; i <= threads; i++) {
                // Workers are started 250 ms apart, then a further 500 ms passes before the
                // notification thread is created.
                dlThread cdt = new dlThread(context, audio, notinum);
                new Thread(cdt).start();
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                    // Do nothing
                }
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Create notification thread
        showNotiThread snt = new showNotiThread(
                context, notinum, url, audio, idFetchFailed);
        new Thread(snt).start();

        synchronized (startLock) {
            startingCount--;
        }
    }

    /**
     * Copies the notiNums list and its size into the extras "hnotinum" and "hnotinummax", then
     * reposts the notification only once notiShown is true. Any exception, such as one from a
     * missing per-playlist entry, is logged and not rethrown.
     */
    public static void updateNotiNum(Context context, int notinum) {
        try {
            notiIntents.get(notinum).putExtra("hnotinum", Utils.toIntArray(notiNums.get(notinum)));
            notiIntents.get(notinum).putExtra("hnotinummax", notiNums.get(notinum).size());

            if (!notiShown.get(notinum)) {
                return;
            }

            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    0,
                    notiIntents.get(notinum),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notiBuilders.get(notinum).setContentIntent(pending);

            NotificationManager notiman =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notiman.notify(Utils.nextId(notinum), notiBuilders.get(notinum).build());
        } catch (Exception e) {
            Log.e("arkTube/" + notinum, "Failed to update hNotinum!", e);
        }
    }

    /**
     * Returns true when anything fails; fetchingIds then keeps the true value set here. On success
     * it ends with fetchingIds false and maxCount equal to the number of ids added.
     */
    public static boolean loadTrackIds(Context context, String url, int notinum,
                                       boolean order) {

        fetchingIds.put(notinum, true);
        Log.i("arkTube/" + notinum, "Getting ids of " + url);

        // Polls every 250 ms until trackTotal has an entry for this notinum, since -1 is the
        // "absent" default passed to get.
        while (trackTotal == null || trackTotal.get(notinum, -1) == -1) {
            try {
                Thread.sleep(250);
            } catch (Exception e) {
                // Do nothing
            }
        }

        trackIds.put(notinum, new ArrayList<String>());

        try {
            // The cached file is <filesDir>/../cache/<sanitized url>.json. A missing file,
            // unreadable JSON, or an entry without a string "id" each throws into the catch below.
            File entryFile = new File(context.getFilesDir().getAbsolutePath() +
                    "/../cache/" + Utils.sanitizeFileName(url) + ".json");

            String jsonString;

            if (!entryFile.exists()) {
                Log.e("arkTube/" + notinum, "Playlist's JSON file doesn't exist!");
                throw new Exception();
            }

            jsonString = FileUtils.readFileToString(entryFile, "UTF-8");
            JsonArray entriesList = JsonParser.parseString(jsonString).getAsJsonObject().getAsJsonArray("entries");
            ArrayList<JsonElement> entriesReversed = new ArrayList<>();
            for (JsonElement entry : entriesList) {
                entriesReversed.add(entry);
                Log.e("arkTube", entry.getAsJsonObject().get("id").getAsString());
            }
            // When order is true the iterator starts past the last element and the loop walks
            // backward with previous().
            ListIterator<JsonElement> iter = entriesReversed.listIterator(
                    (order) ? entriesReversed.size() : 0);

            int pltracknum = 1;
            int k = 0;
            while ((order) ? iter.hasPrevious() :
                    iter.hasNext()) {
                JsonElement singleTrack = (order) ? iter.previous() :
                        iter.next();
                String id = singleTrack.getAsJsonObject().get("id").getAsString();

                // With order false, numbers count down from trackTotal. For example, with a total
                // of 5, the first three entries get 5, 4 and 3.
                int j = (order) ? pltracknum : trackTotal.get(notinum) - pltracknum + 1;
                pltracknum++;

                // A negative j only arises when the JSON has at least two more entries than
                // trackTotal; the number is then forced to 0 and the exception is logged.
                if (j < 0) {
                    Log.e("arkTube/" + notinum, "Error : j < 0! Forcing j = 0");
                    Log.e("arkTube/" + notinum, "j = " + j);
                    Log.e("arkTube/" + notinum, "order = " + (order ? "true" : "false"));
                    Log.e("arkTube/" + notinum, "hTracks = " + trackTotal.get(notinum));
                    Log.e("arkTube/" + notinum, "pltracknum = " + pltracknum);
                    Log.e("arkTube/" + notinum, "id : " + id);
                    Utils.logException(context, new Exception(), notinum);
                    j = 0;
                }
                // Prepends '1' digits until padding+j has as many digits as trackTotal, then turns
                // them into zeros. Ones are used because parseInt drops leading zeros, which would
                // keep the digit count from growing. Example: total 120, j 7 gives "7", then "17",
                // then "117", so the result is "007-".
                String padding = "";
                while (((int) (Math.log10(Integer.parseInt(padding + Integer.toString(j)))+1)) !=
                        ((int) (Math.log10(trackTotal.get(notinum))+1))) {

                    padding = padding + "1";
                }
                padding = padding.replace("1", "0");
                String numPadded = padding + Integer.toString(j)
                        + "-";

                Log.i("arkTube/" + notinum, "Got id: " + id + ", got number: " + numPadded);

                // k always equals the current list size, so this appends; a worker later reads
                // position p at index p-1.
                trackIds.get(notinum).add(k, id + " " + numPadded);

                maxCount.put(notinum, maxCount.get(notinum) + 1);
                Log.i("arkTube/" + notinum, "New hMax: " + Integer.toString(maxCount.get(notinum)));

                k++;
            }
        } catch (Exception e) {
            Utils.logException(context, e, notinum);
            return true;
        }

        fetchingIds.put(notinum, false);
        return false;
    }

    /**
     * Worker that repeatedly claims the next unstarted position, hands it to Download and waits
     * for it to finish. It exits when cancelled, or when ids are no longer being fetched and it
     * has seen every fetched position already claimed.
     */
    public static class dlThread implements Runnable {
        public final Context context;
        public final boolean audio;
        public final int notinum;

        public dlThread(final Context context, final boolean audio, final int notinum) {
            this.context = context;
            this.audio = audio;
            this.notinum = notinum;
        }

        @Override
        public void run() {
            int last = startedCount.get(notinum);
            Log.d("arkTube/" + notinum, "Called dlThread, notinum : " + notinum);
            // last only changes in the "nothing left to claim" branch. A worker therefore keeps
            // looping until it observes startedCount equal to maxCount with fetching finished.
            while ((fetchingIds.get(notinum) || last != maxCount.get(notinum))
                    && !cancelled.get(notinum)) {
                int pos;
                int key;
                synchronized (dlLock) {
                    Log.d("arkTube/" + notinum, "dlThread: synced!");
                    if (cancelled.get(notinum)) {
                        return;
                    }
                    /* Wait until more track ids are fetched */
                    if (maxCount.get(notinum) < startedCount.get(notinum) + 1) {
                        last = startedCount.get(notinum);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            // Do nothing
                        }
                        continue;
                    }
                    if (cancelled.get(notinum)) {
                        return;
                    }
                    // Claiming is done by incrementing startedCount under dlLock, so two workers
                    // never take the same position.
                    startedCount.put(notinum, startedCount.get(notinum) + 1);

                    pos = startedCount.get(notinum);
                    String id = trackIds.get(notinum).get(pos - 1);
                    // Splitting on whitespace gives the video id in items[0] and the padded number
                    // prefix, such as "007-", in items[1].
                    String[] items = StringUtils.split(id);
                    String fullUrl = "https://youtu.be/" + items[0];
                    String title = Download.titles.get(notinum);

                    // Download.failed is keyed by a number unique to this handoff, not by the
                    // track position, which playlists downloading at once share.
                    key = ++handoffCount;
                    Download.failed.put(key, false);

                    Log.d("arkTube/" + notinum, "dlThread: passing URL : " + fullUrl);
                    dlThreadBusy.put(notinum, true);
                    // Called while still holding dlLock, so only one handoff to Download happens
                    // at a time across all playlists.
                    Download.startDownload(context, null, fullUrl, audio,
                            title, key, notinum, items[1]);
                    dlThreadBusy.put(notinum, false);
                }
                // Waits outside dlLock so other threads can claim tracks meanwhile. It returns
                // only once Download.failed for this handoff becomes true.
                while (!Download.failed.get(key)) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {

                    }
                }
                // The track is counted once its failed flag turns true; the notification loop
                // compares this count with maxCount to decide when the playlist is done.
                synchronized (countLock) {
                    downloadedCount.put(notinum, downloadedCount.get(notinum) + 1);
                }
            }
            Log.d("arkTube/" + notinum, "End of dlThread");
        }
    }

    /**
     * Builds the notification for one playlist: it fills the shared Intent for DownloadHelper,
     * marks the notification shown, refreshes progress every 500 ms, and finally posts a done or
     * failed state.
     */
    public static class showNotiThread implements Runnable {
        public final Context context;
        public final int notinum;
        public final String url;
        public final boolean audio;
        public final boolean failed;

        public showNotiThread(final Context context, final int notinum, final String url, final boolean audio,
                              final boolean failed) {
            this.context = context;
            this.notinum = notinum;
            this.url = url;
            this.audio = audio;
            this.failed = failed;
        }

        @Override
        public void run() {
            synchronized (notiLock) {
                notiThreadCount++;
            }

            long when = System.currentTimeMillis() + notinum;
            String title = Download.titles.get(notinum);
            NotificationManager notiman =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A distinct action per run keeps Intent.filterEquals from matching other playlists'
            // intents. With request code 0 and FLAG_UPDATE_CURRENT, each playlist keeps its own
            // PendingIntent instead of overwriting another's extras.
            notiIntents.get(notinum).setAction(Long.toString(System.currentTimeMillis()));
            notiIntents.get(notinum).setClass(context, DownloadHelper.class);
            notiIntents.get(notinum).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            notiIntents.get(notinum).putExtra("playlist", true);
            notiIntents.get(notinum).putExtra("notinumpoint", Utils.randomBase);
            notiIntents.get(notinum).putExtra("notinum", notinum);
            notiIntents.get(notinum).putExtra("title", title);
            notiIntents.get(notinum).putExtra("url", url);
            notiIntents.get(notinum).putExtra("dlpath", MainActivity.getDownloadPath(context, audio) + "/" +
                    Utils.sanitizeFileName(title));
            // 2 marks audio and 1 marks video, the same values RequestPermission forwards to
            // Download.
            notiIntents.get(notinum).putExtra("type", (audio) ? 2 : 1);
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    0,
                    notiIntents.get(notinum),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notiBuilders.get(notinum).setContentIntent(pending);
            notiBuilders.get(notinum).setSmallIcon(R.mipmap.ic_noti);
            notiBuilders.get(notinum).setContentTitle(title);
            notiBuilders.get(notinum).setOngoing(true);
            notiBuilders.get(notinum).setProgress(0, 0, true);
            notiBuilders.get(notinum).setWhen(when);
            notiShown.put(notinum, true);

            // Skipped entirely when the id fetch failed. Otherwise it runs until fetching is over
            // and downloadedCount equals maxCount, or until the playlist is cancelled.
            while (!failed && (fetchingIds.get(notinum)
                    || downloadedCount.get(notinum) != maxCount.get(notinum))
                    && !cancelled.get(notinum)) {
                String maxStr;
                // With a known total the bar is determinate over trackTotal. Otherwise the text
                // shows the ids fetched so far, followed by "?" while fetching continues, for
                // example "12?".
                if (trackTotal.get(notinum, -1) != -1) {
                    notiBuilders.get(notinum).setProgress(
                            trackTotal.get(notinum),
                            downloadedCount.get(notinum),
                            false);
                    maxStr = Integer.toString(trackTotal.get(notinum));
                } else {
                    maxStr = Integer.toString(maxCount.get(notinum)) +
                            ((fetchingIds.get(notinum)) ? "?" : "");
                }

                // With no known total and fetching finished, the bar falls back to maxCount as its
                // maximum.
                if (trackTotal.get(notinum, -1) == -1 && !fetchingIds.get(notinum)) {
                    notiBuilders.get(notinum).setProgress(
                            maxCount.get(notinum),
                            downloadedCount.get(notinum),
                            false);
                }

                // On Android N and later the "downloaded of max" text goes into the subtext; older
                // versions show it as the content text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notiBuilders.get(notinum).setSubText(
                            String.format(
                                    context.getString(R.string.dlplaylist),
                                    downloadedCount.get(notinum), maxStr));
                } else {
                    notiBuilders.get(notinum).setContentText(
                            String.format(
                                    context.getString(R.string.dlplaylist),
                                    downloadedCount.get(notinum), maxStr));
                }
                updateNotiNum(context, notinum);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            // A cancelled playlist posts no final notification. The ongoing one is cancelled and
            // reposted under the same id, with a high priority and a vibration of 250 ms after no
            // delay.
            if (!cancelled.get(notinum)) {
                Download.unbindIfIdle(context);
                notiBuilders.get(notinum).setContentIntent(null);
                if (failed) {
                    notiBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        notiBuilders.get(notinum).setSubText(context.getString(R.string.playliststr));
                        notiBuilders.get(notinum).setContentText(context.getString(R.string.dlfailed));
                    } else {
                        notiBuilders.get(notinum).setContentText(String.format("%s   (%s)",
                                context.getString(R.string.dlfailed),
                                context.getString(R.string.playliststr)));
                    }
                } else {
                    notiBuilders.get(notinum).setSmallIcon(R.mipmap.ic_done);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        notiBuilders.get(notinum).setSubText(context.getString(R.string.playliststr));
                        notiBuilders.get(notinum).setContentText(context.getString(R.string.dlpldone));
                    } else {
                        notiBuilders.get(notinum).setContentText(String.format("%s   (%s)",
                                context.getString(R.string.dlpldone),
                                context.getString(R.string.playliststr)));
                    }
                }
                notiBuilders.get(notinum).setOngoing(false);
                notiBuilders.get(notinum).setProgress(0, 0, false);
                notiBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                notiBuilders.get(notinum).setVibrate(new long[]{0, 250});
                notiman.cancel(Utils.nextId(notinum));
                notiman.notify(Utils.nextId(notinum), notiBuilders.get(notinum).build());
            }

            finished.put(notinum, true);

            synchronized (notiLock) {
                notiThreadCount--;
            }
        }
    }
}
