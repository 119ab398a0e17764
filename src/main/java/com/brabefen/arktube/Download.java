/*
 * Downloads media by running helper executables from the app's files directory and reporting their
 * progress through one notification per download. startDownload checks the intro flag, network,
 * target directory and license, then caches the metadata JSON, starts a title thread and either
 * returns a list of parsed formats or queues one itself. queueDownload checks free space and hands
 * the choice to DownloadService through startAndBind. downloadThread is the Runnable that runs the
 * download command and follows its output. Per-download state is kept in static sparse arrays
 * keyed by the notification number notinum, guarded by separate lock objects, so every thread
 * touching a download reads and writes the same builder, title, process and flags.
 */
package com.brabefen.arktube;

import org.apache.commons.lang3.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.apache.commons.io.FileUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity only shows the list of format or order choices. Almost every member is static, so
 * the download state is shared by this activity, the threads started here and any other caller in
 * the process.
 */
@SuppressLint("NewApi")
public class Download extends ListActivity {

    /**
     * Sizes in bytes of the chosen video and audio tracks, shared by all downloads. A value of -1
     * means unknown; queueDownload then skips the free-space check, and the progress code falls
     * back to fixed stage weights instead of weighing by size.
     */
    public static long audioSize, videoSize;
    /**
     * Source of new notification numbers. startDownload advances it on every call under
     * notinumLock, even when the intent already supplied a number.
     */
    public static int nextNotinum;
    /**
     * When set, the next startDownload that reaches the format list clears it and shows the high
     * frame rate dialog once.
     */
    public static boolean showHifpsMsg;
    /**
     * One partial wake lock for all downloads. It is created lazily under stateLock and released
     * only when activeDownloads drops back to zero.
     */
    public static PowerManager.WakeLock wakeLock;
    /**
     * Count of downloadThread runs between their start and their cleanup. It is changed only under
     * stateLock and also scales the polling delay in getMergeDelay.
     */
    public static int activeDownloads;
    /**
     * Raised in onCreate and lowered at the end of showResults, both under titleLock.
     */
    public static int pendingTitles;
    /**
     * Cached key for decodeWithSignature; null until the first call computes it.
     */
    public static String signatureHash;
    /**
     * Set by serviceConnection once the bind completes and cleared on disconnect, so it can be
     * null while a bind is still pending.
     */
    public static DownloadService downloadService;

    /**
     * Notification builder per notinum. Many paths put a fresh builder under the same key, so
     * later updates always go to whichever builder was stored last.
     */
    public static SparseArray<Notification.Builder> notificationBuilders =
            new SparseArray<Notification.Builder>();
    /**
     * Title per notinum, written by getTitleThread. downloadMedia waits for a non-empty entry
     * before it builds the expected file name.
     */
    public static SparseArray<String> titles = new SparseArray<String>();
    /**
     * The helper process currently running for each notinum; the cleanup in run waits for it and
     * then kills it.
     */
    public static SparseArray<Process> processes = new SparseArray<>();
    /**
     * Cancellation flag per notinum, polled by the output-reading loops in downloadMedia and reset
     * to false by run's cleanup.
     */
    public static SparseBooleanArray cancelled = new SparseBooleanArray();
    /**
     * Set once a download reaches a finished state; it is written by downloadMedia at each
     * completion point.
     */
    public static SparseBooleanArray completed = new SparseBooleanArray();
    /**
     * False while a downloadThread run is in progress for the notinum and true once its cleanup
     * has run.
     */
    public static SparseBooleanArray running = new SparseBooleanArray();
    /**
     * Keyed by the playlist number, not by notinum. Error paths and the end of every
     * downloadThread run set it for that playlist number.
     */
    public static SparseBooleanArray failed = new SparseBooleanArray();
    /**
     * Extras of the DownloadHelper intent built when the download process starts, kept per
     * notinum.
     */
    public static SparseArray<Bundle> resumeExtras = new SparseArray<Bundle>();
    /**
     * Whether the notification of a notinum may be shown or refreshed. getTitleThread reads it
     * before posting a title update; writes go through setNotifyVisible.
     */
    public static SparseBooleanArray notifyVisible = new SparseBooleanArray();

    /**
     * Each lock guards its own group: notinumLock the counter, stateLock the active count, wake
     * lock and end-of-run cleanup, titleLock pendingTitles, visibilityLock notifyVisible,
     * notifyLock the final cancel and repost in run.
     */
    public static final Object notinumLock = new Object();
    public static final Object stateLock = new Object();
    public static final Object titleLock = new Object();
    public static final Object visibilityLock = new Object();
    public static final Object notifyLock = new Object();

    /**
     * Lenient Gson instance. cacheJson uses it only to check that the cached JSON parses; the
     * parsed value is thrown away.
     */
    public static final Gson jsonMapper = new GsonBuilder().setLenient().create();

    /**
     * Whether serviceConnection is bound; read and written only under bindLock by startAndBind and
     * unbindIfIdle.
     */
    public static boolean bound = false;
    public static final Object bindLock = new Object();

    /**
     * Decodes with the platform Base64 DEFAULT flags. Malformed input makes the platform decoder
     * throw IllegalArgumentException, which is rethrown unchecked so callers need no handler.
     */
    public static byte[] decodeBase64(String encoded) {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Base64-decodes the input, then XORs each byte with the key byte at the same index modulo the
     * key length, so a 3-byte key reuses its byte 0 for data byte 3. Both the key bytes and the
     * result use the platform default charset.
     */
    public static String xorDecode(String encoded, String key) {
        byte[] base64Encoded = decodeBase64(encoded);
        byte[] keyBytes = key.getBytes();
        byte[] res = new byte[base64Encoded.length];

        for (int i = 0; i < base64Encoded.length; i++)
            res[i] = (byte) (base64Encoded[i] ^ keyBytes[i % keyBytes.length]);

        return new String(res);
    }

    /**
     * Computes the key once and caches it in signatureHash. For each signing certificate it hashes
     * the certificate bytes and Base64-encodes the digest; when there are several, the last one is
     * kept.
     */
    public static String decodeWithSignature(Context context, String encoded) { // Use SHA1 Base64 as key
        if (signatureHash == null) {
            signatureHash = "";

            try {
                for (Signature signature : context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                        .signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());

                    signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
            } catch (Exception e) {
                // If the package lookup or digest throws, the input is returned undecoded.
                // signatureHash is already non-null at this point, so later calls skip the lookup
                // and XOR with whatever it holds.
                return encoded;
            }

            // Base64.DEFAULT ends its output with a line break; trim removes it so the break is
            // not part of the key.
            signatureHash = signatureHash.trim();
        }

        return xorDecode(encoded, signatureHash);
    }

    /**
     * Returns an adapter for the activity's list when the user must choose a playlist order or a
     * video format. It returns null whenever it has finished the request itself: after an alert
     * notification, after starting the intro, or after queueing an audio or auto-selected
     * download. Every exit that reports an error also finishes the activity, and for playlist
     * items it marks the playlist number as failed.
     */
    public static ArrayAdapter<String> startDownload(Context context,
                                                     Activity activity,
                                                     String url, boolean music,
                                                     String title,
                                                     final int playlistNum,
                                                     int playlistIndex, String pltrackNum) {
        // A notinum already present in the intent is reused, so a resumed download keeps its
        // notification; -1 means a new number must be taken.
        int notinum = activity != null ? activity.getIntent().getIntExtra("notinum", -1) : -1;

        // The counter moves forward on every call, also when a number was supplied, so two
        // concurrent calls never get the same new number.
        synchronized (notinumLock) {
            if (notinum == -1)
                notinum = nextNotinum;
            nextNotinum++;
        }

        {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Until the intro has been completed the download is abandoned: the intro is started
            // in a new task and null is returned.
            boolean nointro = sharedPref.getBoolean("appintro2", false);
            if (!nointro) {
                Intent i = new Intent(context, Intro.class);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                Utils.finishActivity(activity);
                return null;
            }
        }
        // IntroForMicroSD handles the case itself when it returns true, so nothing more happens
        // here.
        if (IntroForMicroSD.launchIfOnSdCard(context))
            return null;

        // Without an activity a blank intent takes the extras written below, so in that case they
        // are not seen by any later caller.
        Intent initialIntent = activity != null ? activity.getIntent() : new Intent();

        String action = initialIntent.getAction();
        String type = initialIntent.getType();

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String dlpath = MainActivity.getDownloadPath(context, music);

        // Playlist items go into a subdirectory named after the sanitized title, and the notinum
        // is registered with PlaylistHandler under the playlist index before any check can fail.
        if (playlistNum != -1) {
            dlpath += "/" + Utils.sanitizeFileName(title);

            PlaylistHandler.lastNotiNum.put(playlistIndex, notinum);
            PlaylistHandler.notiNums.get(playlistIndex).add(notinum);
            PlaylistHandler.updateNotiNum(context, playlistIndex);

            Log.d("" + notinum, "Added " + notinum + " to hNotinum(" + playlistIndex + ")");
        }

        initialIntent.putExtra("dlpath", dlpath);

        Log.d("" + notinum, "notinum : " + notinum);
        Log.d("" + notinum, "url : " + url);

        // The url is the fallback title
        title = url;
        boolean invalidUrl = false;
        try {
            url = Utils.fixUrl(context, url, notinum);

            String newTitle;
            if (initialIntent.getStringExtra("title") != null)
                newTitle = initialIntent.getStringExtra("title");
            else if (Utils.isChannelOrPlaylistUrl(url) && !url.startsWith("http"))
                newTitle = url.substring(0, url.indexOf("http") - 2);
            else // Get rid of http (s) from title if there is one
                newTitle = url.replace("http://", "").replace("https://", "").replace("", "");

            if (newTitle == null)
                throw new Exception();
            title = newTitle;
        } catch (Exception e) {
            invalidUrl = true;
        }

        // Called with the activity, which is null when startDownload runs without one.
        Utils.checkForUpdates(activity);

        // The wifionly preference defaults to true. When Utils.isNetworkConnected reports false,
        // an alert replaces the notification and the request ends before any helper runs.
        if (Utils.getBooleanPref("wifionly", context, true) &&
                !Utils.isNetworkConnected(context)) {
            // Alert pattern used throughout: a fresh builder that is not ongoing, has no progress
            // bar, cancels itself on tap, uses high priority and a short vibration, and is posted
            // under Utils.nextId(notinum).
            notificationBuilders.put(notinum, new Notification.Builder(context));
            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
            notificationBuilders.get(notinum).setContentTitle(title);
            notificationBuilders.get(notinum).setContentText(context.getString(R.string.nowifi));
            notificationBuilders.get(notinum).setOngoing(false);
            notificationBuilders.get(notinum).setProgress(0, 0, false);
            notificationBuilders.get(notinum).setAutoCancel(true);

            notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
            notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

            setNotifyVisible(notinum, true);

            mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

            if (playlistNum != -1) {
                Log.i("" + notinum, "" + playlistNum);
                // The failure is recorded under the playlist number, which is what the playlist
                // code reads.
                failed.put(playlistNum, true);
            }

            Utils.finishActivity(activity);

            return null;
        }

        // Check if url is valid
        if (invalidUrl || ("android.intent.action.SEND".equals(action) && type == null) ||
                !url.toLowerCase().contains("")) {
            notificationBuilders.put(notinum, new Notification.Builder(context));
            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
            notificationBuilders.get(notinum).setContentTitle(title);
            notificationBuilders.get(notinum).setContentText(context.getString(R.string.invalidlink));
            notificationBuilders.get(notinum).setOngoing(false);
            notificationBuilders.get(notinum).setProgress(0, 0, false);
            notificationBuilders.get(notinum).setAutoCancel(true);

            notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
            notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

            setNotifyVisible(notinum, true);

            mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
            if (playlistNum != -1) {
                Log.i("" + notinum, "" + playlistNum);
                failed.put(playlistNum, true);
            }

            Utils.finishActivity(activity);

            return null;
        }

        // SAF storage is used only on Lollipop or newer, and it needs both a storage path and a
        // root mount point to be found.
        boolean useSaf = SAFHelper.isUsingSaf(context, music);
        if (useSaf) {
            useSaf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
        boolean safPathMissing = useSaf && (Utils.getStoragePath(context, false) == null ||
                SAFHelper.findRootMountPoint(context) == null);
        // Without SAF, root mode only needs the directory to be ensured with root rights;
        // otherwise the directory must be ensured and must also pass canCreateDirectory. The alert
        // text says cantwrite when the path exists and dirnexists when it does not.
        if (useSaf ? safPathMissing : (MainActivity.isRootMode(context) ?
                !Utils.ensureDirectory(context, dlpath, true) :
                (!Utils.ensureDirectory(context, dlpath, false) || !Utils.canCreateDirectory(dlpath)))) {
            Intent intent_alert = new Intent();
            // A unique action per alert keeps PendingIntents with request code 0 and
            // FLAG_UPDATE_CURRENT apart, since intents that differ only in extras match the same
            // PendingIntent.
            intent_alert.setAction(Long.toString(System.currentTimeMillis()));
            intent_alert.setClass(context, MainActivity.class);
            intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent_alert =
                    PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilders.put(notinum, new Notification.Builder(context));
            notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
            notificationBuilders.get(notinum).setContentTitle(title);
            notificationBuilders.get(notinum).setContentText(context.getString(
                    new File(dlpath).exists() ? R.string.cantwrite : R.string.dirnexists));
            notificationBuilders.get(notinum).setOngoing(false);
            notificationBuilders.get(notinum).setProgress(0, 0, false);
            notificationBuilders.get(notinum).setAutoCancel(true);
            notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
            notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

            setNotifyVisible(notinum, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notificationBuilders.get(notinum).setSubText(null);

            mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

            if (playlistNum != -1) {
                Log.i("" + notinum, "" + playlistNum);
                failed.put(playlistNum, true);
            }
            Utils.finishActivity(activity);

            return null;
        }

        // Starts the bootstrap installation without forcing it; the loop further down waits while
        // MainActivity.bootstrapInstalling is set.
        MainActivity.installBootstrap(context, false);

        // The working notification is ongoing with an indeterminate bar. On Android N and newer
        // status text goes in the subtext, on older versions in the content text, and the same
        // split is used for every later status.
        notificationBuilders.put(notinum, new Notification.Builder(context));
        notificationBuilders.get(notinum).setContentTitle(title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationBuilders.get(notinum).setSubText(context.getString(R.string.initializing));
        else
            notificationBuilders.get(notinum).setContentText(context.getString(R.string.initializing));

        notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_noti);
        notificationBuilders.get(notinum).setOngoing(true);
        notificationBuilders.get(notinum).setProgress(0, 0, true);

        setNotifyVisible(notinum, true);

        Log.i("" + notinum, "Starting notification with notinum : " + notinum);
        mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

        // autosel is the stored auto-select index. It is read only when licensed and not in audio
        // mode; values of zero or below and unparsable values leave it at 0, meaning no
        // auto-select.
        int autosel = 0;
        if (KeyListener.isLicensed(decodeWithSignature(context, ""), context, false) && !music) {
            try {
                // Load for existing autosel value
                autosel = Integer.parseInt(Utils.getStringPref("autosel", context, "0"));
                if (autosel <= 0)
                    autosel = 0;
            } catch (Exception ignored) {
            }
        }

        String errorlog = null;
        String errormsg = null;
        boolean shouldRetry = true;

        String[] stdout = null;
        ArrayList<String> listAdapter = null;

        boolean playlist = false;

        // Channel and playlist URLs need a license. Without one, a purchase notification is posted
        // with visibility false, so a later title update does not overwrite it, and the activity
        // finishes.
        if (Utils.isChannelOrPlaylistUrl(url)) {
            if (!KeyListener.isLicensed(decodeWithSignature(context, ""), context, false)) {
                Uri marketUri;

                try {
                    marketUri = Uri.parse("market://details?id=com.example.donation");
                } catch (ActivityNotFoundException anfe) {
                    marketUri =
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.donation");
                }

                notificationBuilders.put(notinum, new Notification.Builder(context));

                Intent intent_alert = new Intent();
                intent_alert.setAction(Intent.ACTION_VIEW);
                intent_alert.setData(marketUri);

                PendingIntent contentIntent_alert =
                        PendingIntent.getActivity(context, 0, intent_alert, 0);

                notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
                notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                notificationBuilders.get(notinum).setContentTitle(context.getString(R.string.app_name));
                notificationBuilders.get(notinum).setContentText(context.getString(R.string.purchase));
                notificationBuilders.get(notinum).setOngoing(false);
                notificationBuilders.get(notinum).setProgress(0, 0, false);
                notificationBuilders.get(notinum).setAutoCancel(true);
                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

                setNotifyVisible(notinum, false);

                mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                Utils.finishActivity(activity);

                return null;
            }

            // A video playlist also needs auto-select, because each item must pick its format
            // without the list.
            if (!music && autosel < 1) {
                Intent intent_alert = new Intent();
                intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                intent_alert.setClass(context, MainActivity.class);
                intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent contentIntent_alert =
                        PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
                notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                notificationBuilders.get(notinum).setContentText(context.getString(R.string.noautosel));
                notificationBuilders.get(notinum).setOngoing(false);
                notificationBuilders.get(notinum).setProgress(0, 0, false);
                notificationBuilders.get(notinum).setAutoCancel(true);
                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    notificationBuilders.get(notinum).setSubText(null);

                setNotifyVisible(notinum, true);

                mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                if (playlistNum != -1) {
                    Log.i("" + notinum, "" + playlistNum);
                    failed.put(playlistNum, true);
                }
                Utils.finishActivity(activity);

                return null;
            }

            url = url.substring(url.indexOf("http"), url.length());
            playlist = true;
        }

        // Stored so onListItemClick and later screens can find the same download and notification
        // again.
        initialIntent.putExtra("notinumpoint", Utils.randomBase);
        initialIntent.putExtra("notinum", notinum);

        // Wait for the bootstrap installation to finish
        try {
            // Polls every 500 ms. startDownload is reached from a background thread in this file,
            // so this waiting does not block the UI thread.
            while (MainActivity.bootstrapInstalling) {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            errorlog = "Bootstrap installation failed";
            errormsg = context.getString(R.string.dlfailed);
            shouldRetry = false;
        }

        KeyListener.verifyLicense(context, false);

        // Get JSON and cache it to local
        boolean invalidJson = cacheJsonWithRetries(notinum, context, url);

        if (errormsg == null && !invalidJson) {
            // The title is fetched in parallel with the format parsing below. The thread receives
            // the builder stored at this moment and updates its title when done.
            Thread titleThread = new Thread(new getTitleThread(context,
                    url, mNotificationManager,
                    notificationBuilders.get(notinum), notinum, playlist));
            titleThread.start();

            // A playlist shows the order choice instead of formats. The activity must be non-null
            // on this path, because its UI thread is used to set the title.
            if (playlist) {
                Log.i("" + notinum, "Downloading playlist");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setTitle(context.getString(R.string.dlorder));
                    }
                });

                // Position 0 asks for the last item first and position 1 for the first item first;
                // queueDownload sends order true only for position 1.
                listAdapter = new ArrayList<>();
                listAdapter.add(context.getString(R.string.dllast));
                listAdapter.add(context.getString(R.string.dlfirst));

                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_1, listAdapter);

                initialIntent.putExtra("url", url);
                initialIntent.putExtra("playlist", true);
                return adapter;

            } else {
                // parseUrl puts either format lines into stdout or a single marker word in slot 0.
                stdout = parseUrl(context, url, notinum);

                // A temporary network error keeps the retry action; an unsupported video turns it
                // off, since retrying cannot help. Null or an empty first slot counts as a general
                // failure.
                if (stdout != null && stdout[0] != null && !stdout[0].isEmpty()) {
                    if (stdout[0].contains("temperror")) {
                        errorlog = "Temporary network error";
                        errormsg = context.getString(R.string.temperror);
                    }
                    if (stdout[0].contains("unsupported")) {
                        errorlog = "Unsupported video";
                        errormsg = context.getString(R.string.unsupported);
                        shouldRetry = false;
                    }
                } else {
                    errorlog = "Downloading failed";
                    errormsg = context.getString(R.string.dlfailed);
                }
            }
        } else if (errormsg == null) {
            errorlog = "Downloading failed";
            errormsg = context.getString(R.string.dlfailed);
        }

        // Add resolutions to arraylist
        if (errormsg == null) {
            // Audio needs no format choice: queueDownload is called with type 2 and position -1,
            // which selects its audio-only branch.
            if (music) { // Music
                Log.i("" + notinum, "Downloading audio");

                queueDownload(context, activity, playlist, url, notinum, 2, stdout, null, dlpath,
                        playlistNum, pltrackNum, -1);

                return null;
            } else { // Video
                listAdapter = new ArrayList<>();

                boolean hdrEnabled = Utils.getBooleanPref("", context, false);

                boolean has_hdr = false;
                boolean fpsDiffers = false;
                int lastFps = -1;

                // Walks the format lines until the first null slot, so the array must contain a
                // null after its last line.
                for (int index = 0; stdout[index] != null; index++) {
                    boolean hdr = false;

                    if (stdout[index].toLowerCase().contains("")) {
                        hdr = true;
                        has_hdr = true;
                    }

                    // options are the whitespace-separated fields of the line; field 2 is split
                    // into track[0], used as the width, and track[1], used as the height.
                    String[] options = StringUtils.split(stdout[index]);
                    String[] track = options[2].split("");
                    String option = " ";

                    // Assign fps
                    for (int i = 0; options[i] != null; i++) {
                        if (!options[i].toLowerCase().contains("fps"))
                            continue;

                        int fps;
                        try {
                            fps = Integer.parseInt(options[i].substring(0, 2));
                            if (lastFps != -1 && lastFps != fps)
                                fpsDiffers = true;
                            if ((20 <= fps && fps <= 30) || fps <= 10) {
                                lastFps = fps;
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("" + notinum, "Weird fps : " + options[i]);
                            break;
                        }
                        // High frame rate, show it in the list
                        option = options[i].replace(",", " ");
                        lastFps = fps;
                        break;
                    }

                    // Assign track[1]
                    switch (track[1]) {
                        case "144":
                        case "240":
                        case "360":
                        case "480":
                        case "720":
                        case "1080":
                        case "1440":
                        case "2160":
                        case "4320":
                            break;
                        default: // Unusual height, derive it from the width
                            switch (track[0]) { // width
                                case "256":
                                    track[1] = "144";
                                    break;
                                case "426":
                                    track[1] = "240";
                                    break;
                                case "640":
                                    track[1] = "360";
                                    break;
                                case "854":
                                    track[1] = "480";
                                    break;
                                case "1280":
                                    track[1] = "720";
                                    break;
                                case "1920":
                                    track[1] = "1080";
                                    break;
                                case "2560":
                                    track[1] = "1440";
                                    break;
                                case "3840":
                                    track[1] = "2160";
                                    break;
                                case "7680":
                                    track[1] = "4320";
                                    break;
                            }
                            break;
                    }

                    // Tracks of 720p and above are only listed with a license
                    if (KeyListener.isLicensed(decodeWithSignature(context, ""), context, false) ||
                            Integer.parseInt(track[1]) < 720) {
                        switch (track[1]) {
                            case "2160":
                            case "4320":
                                track[1] = "";
                                break;
                            case "144":
                            case "240":
                            case "360":
                            case "480":
                                // No prior autosel, get rid of smaller hdr tracks
                                if (autosel <= 0 && stdout[index].toLowerCase().contains(""))
                                    stdout[index] = null;
                                // fall through
                            default:
                                track[1] += "";
                                break;
                        }
                        // Entries cleared in the switch above are not listed. Parser.compactNulls
                        // closes those gaps later only when an HDR track was seen.
                        if (stdout[index] != null) {
                            // The last field is the track size in bytes. When numeric, the shown
                            // size includes the audio track, so 10,000,000 plus an audioSize of
                            // 2,000,000 is formatted as about 12 MB.
                            String size = options[options.length - 1];

                            String tmp = track[1] + option;
                            if (hdr)
                                tmp += "";
                            if (StringUtils.isNumeric(size)) {
                                listAdapter.add(tmp + Formatter.formatFileSize(context, Long.parseLong(size) + audioSize));
                            } else {
                                listAdapter.add(tmp);
                            }
                        }
                    }
                }

                if (has_hdr)
                    Parser.compactNulls(stdout);

                // When no two tracks differ in frame rate, the label text for the last rate is
                // removed from every entry; with all tracks at 60 each label loses "60fps".
                if (!fpsDiffers) {
                    Log.i("", "FPS is same across everything, removing it");
                    for (int i = 0; i < listAdapter.size(); i++) {
                        listAdapter.set(
                                i,
                                listAdapter.get(i).replace(lastFps + "fps", ""));
                    }
                }

                // Autoselect
                if (autosel > 0) {
                    Log.i("" + notinum, "Requested for auto download!");
                    if (has_hdr && hdrEnabled) {
                        Log.i("" + notinum, "HDR is enabled and video is HDR capable");
                        Log.i("" + notinum, "Removing non-HDR tracks...");
                    }

                    // The preset list is a string resource indexed by the stored autosel
                    // preference, which is read again here rather than taken from the local
                    // variable.
                    String[] autoselt = context.getResources().getStringArray(R.array.autoselt);
                    boolean targetHasHighFps = false;

                    // Goes from bottom as we want to start from higher quality
                    for (int index = stdout.length - 1; index >= 0; index--) {
                        // Only entries that still have a label are tried. When HDR tracks exist
                        // and HDR is enabled, only HDR lines are considered.
                        if (stdout[index] != null && (index < listAdapter.size())
                                && (!has_hdr || !hdrEnabled || stdout[index].toLowerCase().contains(""))) {
                            String autoselEntry = autoselt[
                                    Integer.parseInt(
                                            Utils.getStringPref("autosel", context, "0"))];

                            Log.i("" + notinum, "autoseltmp1: " + autoselEntry);

                            // The chosen preset asks for a high frame rate when its text contains
                            // "fps".
                            boolean target_60fps = autoselEntry.contains("fps");

                            String toParse = autoselEntry.replace("", "").replace("", "");
                            int targetHeight = Integer.parseInt(toParse.substring(0, toParse.indexOf("")));

                            String entry = listAdapter.get(index).replace("", "").replace("", "").replace("", "");
                            Log.i("" + notinum, "autoseltmp2: " + entry);

                            boolean trackHighFps = false;
                            try {
                                // The rate is the number between the first 'p' and "fps", so
                                // "1080p60fps" gives 60; above 30 counts as high. Once one
                                // high-rate track has been seen, targetHasHighFps stays true for
                                // the rest of the scan. A parse failure is logged and the track is
                                // treated as normal rate.
                                if (entry.contains("fps") && Integer.parseInt(entry.substring(
                                        entry.indexOf('p') + 1, entry.indexOf("fps"))) > 30) {
                                    trackHighFps = true;
                                    if (!targetHasHighFps) {
                                        Log.i("" + notinum, "Target has high fps tracks");
                                        targetHasHighFps = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("" + notinum, "Target FPS parsing failed!");
                                Utils.logException(context, e, notinum);
                            }

                            int trackHeight = Integer.parseInt(entry.substring(0, entry.indexOf("")));

                            // Lower-resolution high-rate tracks are allowed only when that
                            // preference is on and the track is below the target height.
                            boolean has_low_60fps_auto = Utils.getBooleanPref("", context, false)
                                    && trackHeight < targetHeight;
                            if (has_low_60fps_auto) {
                                Log.i("" + notinum, "Lower resolution 60fps allowed");
                            }

                            boolean preferLowHighFps = Utils.getBooleanPref("", context, false);
                            if (preferLowHighFps) {
                                Log.i("" + notinum, "Lower resolution 60fps preferred");
                            }

                            // A track matches when: with the prefer-lower-rate option and
                            // high-rate tracks seen, it is itself high rate; that option with a
                            // normal-rate target rejects a track exactly at the target height; a
                            // high-rate track needs a high-rate target, HDR mode or one of the two
                            // options; and it is not taller than the target. With both options
                            // off, a 720 target skips 1080 and 720p60 and takes 720p30.
                            if ((!preferLowHighFps || !targetHasHighFps || trackHighFps)
                                    && (target_60fps || !targetHasHighFps || !preferLowHighFps
                                    || trackHeight != targetHeight)
                                    && (!trackHighFps || target_60fps || (has_hdr && hdrEnabled)
                                    || has_low_60fps_auto || preferLowHighFps)
                                    && (has_low_60fps_auto || trackHeight <= targetHeight)) {
                                Log.i("" + notinum, "Matching video found!");
                                // The list and lines are saved in the intent as in the manual
                                // path, then the matched index is queued as a video download.
                                initialIntent.putExtra("arraylist", listAdapter);
                                initialIntent.putExtra("stdout", stdout);

                                queueDownload(context, activity, playlist, url, notinum, 1,
                                        stdout, listAdapter, dlpath, playlistNum, pltrackNum, index);

                                return null;
                            }
                        }
                    }
                    // No track met the rules; this is reported as a failure that can be retried.
                    errorlog = "autosel match failed";
                    errormsg = context.getString(R.string.dlfailed);
                    shouldRetry = true;
                }
            }
        }
        if (errormsg != null) {
            Log.e("" + notinum, errorlog);

            // Only retryable errors get a DownloadResumer intent carrying the URL, notinum and
            // path as the tap action.
            if (shouldRetry) {
                Intent intent_alert = new Intent();
                intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                intent_alert.setClass(context, DownloadResumer.class);
                intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_alert.putExtra("url", url);
                intent_alert.putExtra("notinumpoint", Utils.randomBase);
                intent_alert.putExtra("notinum", notinum);
                intent_alert.putExtra("dlpath", dlpath);

                PendingIntent contentIntent_alert =
                        PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
            }

            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
            notificationBuilders.get(notinum).setContentText(errormsg);
            notificationBuilders.get(notinum).setOngoing(false);
            notificationBuilders.get(notinum).setProgress(0, 0, false);
            notificationBuilders.get(notinum).setAutoCancel(true);
            notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
            notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                notificationBuilders.get(notinum).setSubText(null);

            setNotifyVisible(notinum, true);

            mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

            if (playlistNum != -1) {
                Log.i("" + notinum, "" + playlistNum);
                failed.put(playlistNum, true);
            }
            Utils.finishActivity(activity);

            return null;
        }
        // Shown only on the path that ends with the format list.
        if (showHifpsMsg) {
            showHifpsMsg = false;
            showHifpsDialog(context);
        }

        // onListItemClick reads these extras back to find the chosen line.
        initialIntent.putExtra("arraylist", listAdapter);
        initialIntent.putExtra("stdout", stdout);

        // After the format prompt, the playlist index no longer points at this notinum.
        if (playlistNum != -1)
            PlaylistHandler.lastNotiNum.put(playlistIndex, -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationBuilders.get(notinum).setSubText(context.getString(R.string.checkprompt));
        else
            notificationBuilders.get(notinum).setContentText(context.getString(R.string.checkprompt));
        mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
        // The notification now asks the user to check the prompt, and the returned adapter fills
        // the activity's list.
        return new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, listAdapter);
    }

    /**
     * The write is locked so it cannot fall between getTitleThread's visibility check and its
     * notify call.
     */
    public static void setNotifyVisible(int notinum, boolean visible) {
        synchronized (visibilityLock) {
            notifyVisible.put(notinum, visible);
        }
    }

    /**
     * The binder is cast to DownloadService.LocalBinder, so this works only for the service in the
     * same process.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DownloadService.LocalBinder mLocalBinder = (DownloadService.LocalBinder)binder;
            downloadService = mLocalBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            downloadService = null;
        }
    };

    /**
     * The service is started on every call; the bind happens once, through the application
     * context, so it is not tied to the calling activity.
     */
    public static void startAndBind(Context context, Intent intent) {
        context.startService(intent);

        synchronized (bindLock) {
            if (!bound) {
                Log.i("", "Binding DownloadService");
                context.getApplicationContext().bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                bound = true;
            }
        }
    }

    /**
     * Waits 200 ms while holding bindLock and unbinds only if no download is active after that, so
     * a download that registers within the pause keeps the binding. stopForegroundFor is passed -1
     * rather than a notinum.
     */
    public static void unbindIfIdle(Context context) {
        synchronized (bindLock) {
            if (bound) {
                Log.i("", "Waiting 200ms before unbinding...");
                try {
                    Thread.sleep(200);
                } catch (Exception ignored) {
                }

                if (activeDownloads == 0) {
                    Log.i("", "Unbinding DownloadService");
                    DownloadService.stopForegroundFor(downloadService, -1);
                    context.getApplicationContext().unbindService(serviceConnection);
                    bound = false;
                }
            }
        }
    }

    /**
     * Performs one download for one notinum. formatId -1 selects audio only; audioSize and
     * videoSize of -1 mean unknown; dlType is appended to the notification texts; playlistNum is
     * -1 outside a playlist.
     */
    public static class downloadThread implements Runnable {
        /**
         * Time of the last progress post by this instance, used to keep progress updates at least
         * 180 ms apart.
         */
        public long lastNotifyTime = 0;
        public final String url;
        public final int formatId;
        public final int audioId;
        public final long audioSize;
        public final long videoSize;
        public final int notinum;
        public final boolean vp9;
        public final Context context;
        public final String dlType;
        public final int playlistNum;
        public final String dlPath;
        public final String pltrackNum;
        public boolean useInternalTmp;

        public downloadThread(String url, int formatId, int audioId, long audioSize,
                              long videoSize, int notinum, boolean vp9, Context context, String dlType,
                              int playlistNum, String dlPath, String pltrackNum, boolean useInternalTmp) {
            // The URL is normalized again with fixUrl, using this download's notinum.
            this.url = Utils.fixUrl(context, url, notinum);
            this.formatId = formatId;
            this.audioId = audioId;
            this.audioSize = audioSize;
            this.videoSize = videoSize;
            this.notinum = notinum;
            this.vp9 = vp9;
            this.context = context;
            this.dlType = dlType;
            this.playlistNum = playlistNum;

            // Without a path, the default download path is used, the audio one when formatId is
            // -1.
            this.dlPath = dlPath == null ? MainActivity.getDownloadPath(context, formatId == -1) : dlPath;
            this.pltrackNum = pltrackNum;
            this.useInternalTmp = useInternalTmp;
        }

        @Override
        public void run() {
            { // Register current instance and acquire wakelock
                synchronized (stateLock) {
                    activeDownloads++;
                    // Marks the download as in progress; the cleanup below sets the flag to true.
                    running.put(notinum, false);

                    // The wake lock is shared and acquired without a timeout, so it stays held
                    // until the last active download releases it.
                    if (wakeLock == null) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "arkTube/download");
                    }
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        Log.i("" + notinum, "Acquiring wakelock!");
                        wakeLock.acquire();
                    }
                }
            }

            // downloadMedia returns true only when a playlist item succeeded or its file already
            // existed, so only those notifications are removed after a delay below.
            boolean keepNotification = downloadMedia();
            // A cancelled playlist item gets no final repost.
            boolean skipNotify =
                    cancelled.get(notinum) && playlistNum != -1;

            { // Cleanup current instance, release wakelock if needed and unbind if needed
                synchronized (stateLock) {
                    try {
                        // Waits for the helper to exit while holding stateLock, so other downloads
                        // cannot start or finish their bookkeeping in the meantime.
                        if (Utils.isProcessAlive(processes.get(notinum)))
                            processes.get(notinum).waitFor();
                    } catch (Exception ignored) {
                    }
                    Utils.killProcess(context, processes.get(notinum));

                    boolean hCache = false;
                    try {
                        // The JSON cached by cacheJson lies in the cache directory next to the
                        // files directory, named after the sanitized URL; this path must match the
                        // one cacheJson reads.
                        File file = new File(context.getFilesDir().getAbsolutePath()
                                + "/../cache/" + Utils.sanitizeFileName(url) + ".json");
                        Log.i("" + notinum, "Removing cached JSON file : " + file.toString());

                        if (file.exists()) {
                            try {
                                file.delete();
                            } catch (Exception ignored) {
                            }
                            hCache = true;
                        }
                    } catch (Exception ignored) {
                    }

                    if (!hCache)
                        Log.w("" + notinum, "Cached JSON file not found!");

                    // The playlist number is marked failed at the end of every run, whatever the
                    // outcome.
                    if (playlistNum != -1) {
                        Log.i("" + notinum, "" + playlistNum);
                        failed.put(playlistNum, true);
                    }

                    // The cancel flag is cleared so a reused notinum does not start out cancelled.
                    running.put(notinum, true);
                    cancelled.put(notinum, false);

                    // Only the last active download releases the wake lock, and the service is
                    // unbound only in the case where the lock was still held.
                    if (--activeDownloads == 0) {
                        if (wakeLock != null && wakeLock.isHeld()) {
                            Log.i("" + notinum, "Releasing wakelock!");
                            wakeLock.release();
                            unbindIfIdle(context);
                        }
                    }
                }
            }

            if (!skipNotify) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Under notifyLock the notification is cancelled and reposted from the builder's
                // final state, which replaces any progress update delayed by the 180 ms spacing.
                synchronized (notifyLock) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                    mNotificationManager.cancel(Utils.nextId(notinum));
                    mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
                }

                // Keeps the finished notification for five seconds, then marks it hidden so a late
                // title update does not bring it back.
                if (keepNotification) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    setNotifyVisible(notinum, false);
                    mNotificationManager.cancel(Utils.nextId(notinum));
                }
            }

            Utils.scheduleOpportunisticKill(context);
        }

        /**
         * Returns true only for playlist items that succeeded or whose file already existed; every
         * other outcome returns false. Errors are reported through the notification, not thrown.
         */
        public final boolean downloadMedia() {
            NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Runtime runtime = Runtime.getRuntime();

            // Fixed for the whole download and offset by notinum, so downloads started in the same
            // millisecond still get different notification times.
            long time = System.currentTimeMillis();
            time += notinum;

            int id;
            String exec;
            String extension;
            String streamType;

            // The Matroska branch is chosen for video when vp9 is set, a preference is on, or the
            // audio codec preference is not "0"; otherwise the MP4 branch embeds a thumbnail. id
            // later sets the stage count.
            if (formatId != -1 && (vp9
                    || Utils.getBooleanPref("", context, false)
                    || !Utils.getStringPref("audiocodec", context, "0").equals("0"))) {
                id = 1;
                exec = "";
                extension = "";
                streamType = "video/x-matroska";
            } else {
                exec = "--embed-thumbnail";
                extension = "";
                streamType = "video/mp4";
                id = 2;
            }

            // This is overridden if audio only
            String formatid = Integer.toString(formatId) + "+" + Integer.toString(audioId);

            String extraArgs;
            int totalstage;

            // Audio codec "1" and "2" select Ogg and id 0, so no thumbnail stage is added; any
            // other value keeps MP4 audio.
            if (formatId == -1) {
                switch (Utils.getStringPref("audiocodec", context, "0")) {
                    case "1":
                        // fall-through
                    case "2":
                        extension = "";
                        streamType = "audio/ogg";
                        exec = "";
                        id = 0;
                        break;
                    default:
                        extension = "";
                        streamType = "audio/mp4";
                        break;
                }
                // Stage counts: with metadata, id plus one stages (three for MP4 video); dashaudio
                // gives 0, raised to 1 below; otherwise 1. Subtitle lines in the output add more
                // stages later.
                if (Utils.getBooleanPref("", context, true)) {
                    extraArgs = exec + " --add-metadata"; // Put thumbnails and metadata
                    totalstage = id + 1;
                } else if (Utils.getBooleanPref("dashaudio", context, false)) {
                    extraArgs = "" + " --fixup=never";
                    totalstage = 0;
                } else {
                    extraArgs = "";
                    totalstage = 1;
                }

                formatid = Integer.toString(audioId);
            } else if (Utils.getBooleanPref("dlmetav", context, false)) {
                extraArgs = exec + " --add-metadata"; // Put thumbnails and metadata
                totalstage = id + 1;
                extraArgs += " --write-sub --all-subs --embed-subs --convert-subs srt";
            } else {
                extraArgs = "";
                totalstage = 1;
            }

            if (totalstage == 0)
                totalstage = 1;

            // The dynamic variant needs a license, the dyndl preference (default true), both sizes
            // known, no playlist, and a track of at least 200 MiB (209,715,200 bytes). It changes
            // only the executable name and the icon.
            boolean dynamic = false;
            if (KeyListener.isLicensed(decodeWithSignature(context, ""), context, false)) {
                if (Utils.getBooleanPref("dyndl", context, true)) {
                    if (videoSize != -1 && audioSize != -1 && playlistNum == -1 &&
                            (videoSize >= 200 * 1048576 || audioSize >= 200 * 1048576)) {
                        dynamic = true;
                    }
                }
            }

            int downloadStatus = 0;

            {
                // Waits up to 120 times 500 ms, one minute, for the title. A break leaves i below
                // 120, so i equal to 120 means the wait timed out.
                int i = 0;
                for (; i < 60 * 2; i++) {
                    if (titles.get(this.notinum) == null || titles.get(this.notinum).isEmpty()) {
                        Log.i("" + this.notinum, "Still waiting for hTitle...");
                        try {
                            Thread.sleep(500);
                        } catch (Exception ignored) {
                        }
                    } else break;
                }
                if (i == 120) {
                    downloadStatus = 1;
                    Log.e("" + this.notinum, "Timed out while waiting for hTitle!");
                } else if (Utils.getBooleanPref("wifionly", context, true) &&
                        !Utils.isNetworkConnected(context)) {
                    downloadStatus = 2;
                }
            }

            switch (downloadStatus) {
                case 0: {
                    boolean useSaf = SAFHelper.isUsingSaf(context, formatId == -1);
                    boolean rootMode = MainActivity.isRootMode(context);

                    // Eleven arguments: executable, APK path, files directory, sanitized URL,
                    // output directory, format string, extension, two optional values, extra
                    // options and the temp-storage flag. Percent signs in the output directory are
                    // doubled before being passed.
                    String[] command = new String[] {
                            context.getFilesDir().getAbsolutePath()
                                    + "/bin/download" + (dynamic ? "" : ""),
                            Utils.getApkPath(context), context.getFilesDir().getAbsolutePath(),
                            Utils.sanitizeFileName(url),
                            (useSaf ? Utils.getStoragePath(context, useInternalTmp) : dlPath).replace("%", "%%"),
                            formatid,
                            extension,
                            Utils.getBooleanPref("addid", context, true) ? "" : "",
                            Utils.getBooleanPref("", context, true) ? pltrackNum : "",
                            extraArgs,
                            useInternalTmp ? ". internaltmp" : ""
                    };

                    // In root mode the whole command line is passed as one argument
                    String[] rootCommand = null;
                    // In root mode the executable and the ten quoted arguments are joined into one
                    // string; the loop bound of 11 must match the length of command.
                    if (rootMode) {
                        rootCommand = new String[] {"", "", command[0]};
                        for (int i = 1; i < 11; i++)
                            rootCommand[2] += " " + shellQuote(command[i]);
                    }

                    Log.i("" + notinum, "Downloading " + url);

                    String done;
                    int astage;
                    if (formatId == -1) {
                        done = "has already been downloaded";
                        astage = 1;
                    } else {
                        done = "has already been downloaded and merged";
                        astage = 0;
                    }
                    if (!cancelled.get(notinum, true))
                        cancelled.put(notinum, false);

                    // A cancel that arrived before the process starts ends here without starting
                    // it.
                    if (cancelled.get(notinum)) {
                        return false;
                    }

                    String vid;
                    // The ID is taken from the URL up to the first '&': the text after its first
                    // '=' or, without one, after its first '/'. Any exception gives an empty ID
                    // and is logged.
                    if (Utils.getBooleanPref("addid", context, true)) {
                        try {
                            int seperator = url.indexOf("&");
                            if (seperator < 0)
                                seperator = url.length();
                            vid = url.substring(url.indexOf(""), seperator);
                            int idStart;
                            idStart = vid.indexOf("=");
                            if (idStart < 0)
                                idStart = vid.indexOf("/");
                            vid = vid.substring(idStart + 1);
                            Log.i("" + notinum, "Extracted ID : " + vid);
                        } catch (Exception e) {
                            vid = "";
                            Utils.logException(context, e, notinum);
                        }
                    } else vid = "";

                    // The expected path: download directory, optional track number, title, and an
                    // optional "-" plus ID, all without the extension.
                    String fileName = dlPath +
                            "/" +
                            (Utils.getBooleanPref("", context, true) ? pltrackNum : "") +
                            (titles.get(this.notinum)) +
                            (Utils.getBooleanPref("addid", context, true) ? "-" + vid : "");

                    Log.i("" + notinum, "Checking if target already exists : " + fileName
                            + "." + extension);

                    // Look in the directory
                    File dir = new File(dlPath);
                    File[] files = dir.listFiles();

                    boolean fileExists = false;

                    if (dir.exists() && files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isFile()) {
                                String file = files[i].toString();
                                // A file matches when its full path starts with the expected base,
                                // ends with the extension and has exactly the expected length;
                                // when several match, the last listed one is used.
                                if (file.length() == (fileName + "." +
                                        extension).length() &&
                                        file.startsWith(fileName) &&
                                        file.endsWith(extension)) {
                                    fileName = file;
                                    fileExists = true;
                                }
                            }
                        }
                    }

                    // An existing file is reported and opened from the notification without
                    // running the helper; it counts as finished, so a playlist item's notification
                    // is later removed.
                    if (fileExists) {
                        Log.i("" + notinum, "target already exists : " + fileName);

                        completed.put(notinum, true);

                        Uri uri = Utils.getFileUri(context, new File(fileName), streamType);

                        Intent intent_alert = new Intent();
                        intent_alert.setAction(Intent.ACTION_VIEW);
                        intent_alert.setDataAndType(uri, streamType);
                        intent_alert.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        PendingIntent contentIntent_alert =
                                PendingIntent.getActivity(context, 0, intent_alert, 0);
                        notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
                        MediaScannerHelper.scanFile(context, fileName, uri, streamType);

                        notificationBuilders.get(notinum).setContentText(context.getString(R.string.filealreadyexists));
                        notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                        notificationBuilders.get(notinum).setOngoing(false);
                        notificationBuilders.get(notinum).setProgress(0, 0, false);
                        notificationBuilders.get(notinum).setAutoCancel(true);
                        if (playlistNum == -1) {
                            notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                            notificationBuilders.get(notinum).setVibrate(new long[]{0, 0});
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            notificationBuilders.get(notinum).setSubText(null);

                        setNotifyVisible(notinum, true);
                        DownloadService.stopForegroundFor(downloadService, notinum);

                        return playlistNum != -1;
                    }

                    int processRetries = 0;
                    // At most two starts are retried. retryAfterReinstall returns true only before
                    // a bootstrap reinstall has been attempted; any other start failure ends the
                    // download.
                    while (processRetries < 2) {
                        try { // Downloading phase
                            processes.put(notinum, runtime.exec(rootMode ? rootCommand : command));
                        } catch (IOException e) {
                            if (retryAfterReinstall(context, e, null, notinum, "main downloader")) {
                                processRetries++;
                                continue;
                            }

                            return false;
                        } catch (Exception e) {
                            Utils.logException(context, e, notinum);
                            return false;
                        }
                        break;
                    }

                    completed.put(notinum, false);

                    // The DownloadHelper intent carries every parameter needed to restart this
                    // download. It becomes the tap action while the download runs, and its extras
                    // are kept in resumeExtras.
                    Intent intent_alert = new Intent();
                    intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                    intent_alert.setClass(context, DownloadHelper.class);
                    intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_alert.putExtra("title", titles.get(notinum));

                    intent_alert.putExtra("url", url);
                    intent_alert.putExtra("formatid", formatId);
                    intent_alert.putExtra("audioid", audioId);
                    intent_alert.putExtra("audiosize", audioSize);
                    intent_alert.putExtra("videosize", videoSize);
                    intent_alert.putExtra("notinumpoint", Utils.randomBase);
                    intent_alert.putExtra("notinum", notinum);
                    intent_alert.putExtra("", vp9);
                    intent_alert.putExtra("dltype", dlType);
                    intent_alert.putExtra("dlpath", dlPath);
                    intent_alert.putExtra("pltracknum", pltrackNum);
                    intent_alert.putExtra("uisat", useInternalTmp);

                    resumeExtras.put(notinum, intent_alert.getExtras());

                    PendingIntent contentIntent_alert =
                            PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (dynamic)
                        notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_fast);
                    notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);

                    notificationBuilders.get(notinum).setWhen(time);
                    setNotifyVisible(notinum, true);

                    mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                    InputStream inputStream = processes.get(notinum).getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    // Looked up once and passed to stripTitleParts so storage paths in the output
                    // are removed before the marker tests.
                    String safExternal = Utils.getStoragePath(context, useInternalTmp);
                    String safInternal = SAFHelper.findRootMountPoint(context);

                    String title = "";
                    String destination = "";

                    // Progress values are tenths of a percent, from 0 to 1000, matching the
                    // maximum of 1000 given to setProgress.
                    int awkProgress = 0;
                    int percent = 0;

                    try {
                        String line;
                        String tmpPath;

                        boolean safCopy = false;
                        String finishedPath = null;
                        File finishedFile = null;
                        File copiedFile = null;
                        long fsize = 0;

                        // Reads the helper's standard output until a cancel, the end of the
                        // stream, or a break for the SAF copy.
                        while (!cancelled.get(notinum)) { // Looking output here
                            line = bufferedReader.readLine();
                            if (line == null)
                                break;

                            // Markers are tested on the line with the title and paths removed, so
                            // text inside a file name cannot look like a marker; extracted paths
                            // still come from the raw line.
                            tmpPath = stripTitleParts(context, line, title, dlPath, useSaf, safExternal, safInternal, notinum);

                            if (destination.isEmpty()) { // Extract destination location
                                Log.d("" + notinum, "stdout: " + line);

                                // The line ends in a quote, which is cut off. The title is the
                                // file name minus four characters, a dot and a three-letter
                                // extension: "/d/Song-abc.mp4" gives "Song-abc".
                                if (tmpPath.contains("[ffmpeg] Merging formats into")) {
                                    destination = line.replace("[ffmpeg] Merging formats into \"", "");
                                    destination = destination.substring(0, destination.length() - 1);

                                    Log.i("" + notinum, "Destination set : " + destination);

                                    title = new File(destination).getName();
                                    title = title.substring(0, title.length() - 4);
                                    continue;
                                }
                                // Audio downloads reveal their file through a Destination line,
                                // which has no closing quote, or through a container correction
                                // line, which has one.
                                if (formatId == -1) {
                                    if (tmpPath.contains("[download] Destination:")) {
                                        destination = line.replace("[download] Destination: ", "");

                                        Log.i("" + notinum, "Destination set : " + destination);

                                        title = new File(destination).getName();
                                        title = title.substring(0, title.length() - 4);
                                        continue;
                                    }
                                    if (tmpPath.contains("[ffmpeg] Correcting container in")) {
                                        destination = line.replace("[ffmpeg] Correcting container in ", "");
                                        destination = destination.substring(0, destination.length() - 1);

                                        Log.i("" + notinum, "Destination set : " + destination);

                                        title = new File(destination).getName();
                                        title = title.substring(0, title.length() - 4);
                                        continue;
                                    }
                                }
                            }

                            // Each subtitle file written adds one stage to the merge progress.
                            if (tmpPath.contains("[info] Writing video subtitles to: "))
                                totalstage++;

                            // When Wi-Fi is lost the helper is destroyed and the notification
                            // offers DownloadResumer to continue later; the download ends as
                            // failed.
                            if (Utils.getBooleanPref("wifionly", context, true) &&
                                    !Utils.isNetworkConnected(context)) { // Pause download if conditions are not met

                                Log.i("" + notinum, "Wi-Fi disconnected, pausing download");

                                intent_alert = new Intent();
                                intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                                intent_alert.setClass(context, DownloadResumer.class);
                                intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent_alert.putExtra("title", titles.get(notinum));

                                intent_alert.putExtra("url", url);
                                intent_alert.putExtra("formatid", formatId);
                                intent_alert.putExtra("audioid", audioId);
                                intent_alert.putExtra("audiosize", audioSize);
                                intent_alert.putExtra("videosize", videoSize);
                                intent_alert.putExtra("notinumpoint", Utils.randomBase);
                                intent_alert.putExtra("notinum", notinum);
                                intent_alert.putExtra("", vp9);
                                intent_alert.putExtra("dltype", dlType);
                                intent_alert.putExtra("dlpath", dlPath);
                                intent_alert.putExtra("uisat", useInternalTmp);

                                contentIntent_alert = PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);
                                notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);

                                notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);

                                notificationBuilders.get(notinum).setOngoing(false);
                                notificationBuilders.get(notinum).setProgress(0, 0, false);
                                notificationBuilders.get(notinum).setAutoCancel(true);
                                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                                notificationBuilders.get(notinum).setVibrate(new long[]{0, 250});

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    notificationBuilders.get(notinum).setSubText(dlType);
                                    notificationBuilders.get(notinum).setContentText(context.getString(R.string.dlfailed));
                                } else {
                                    notificationBuilders.get(notinum).setContentText(context.getString(R.string.dlfailed) + dlType);
                                }

                                setNotifyVisible(notinum, true);
                                DownloadService.stopForegroundFor(downloadService, notinum);

                                processes.get(notinum).destroy();
                                return false;
                            }

                            // "Already downloaded" lines end the download early. The path is the
                            // raw line without the marker and the download prefix: "[download]
                            // /d/a.mp4 has already been downloaded and merged" gives "/d/a.mp4".
                            if (tmpPath.contains(done)) { // Completed
                                finishedPath = line.replace(" " + done, "").replace("[download] ", "");
                                Log.i("" + notinum, "Destination set : " + finishedPath);

                                finishedFile = new File(finishedPath);

                                // With SAF the finished file is copied in the background; the loop
                                // is left and the copy is followed below.
                                if (useSaf) {
                                    completed.put(notinum, true);
                                    SAFHelper.copyFinished.put(notinum, false);
                                    SAFHelper.copyToExternal(context, context.getContentResolver(), finishedPath, dlPath, streamType, notinum);
                                    copiedFile = new File(dlPath + "/" +
                                            new File(finishedPath).getName());

                                    Log.i("" + notinum, "Querying on new SAF target : " + copiedFile.toString());

                                    fsize = finishedFile.length();
                                    safCopy = true;
                                    break;
                                }
                                // A missing file is only logged; the already-exists notice is
                                // still posted.
                                if (finishedFile.exists()) {
                                    completed.put(notinum, true);
                                    Uri uri = Utils.getFileUri(context, finishedFile, streamType);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, streamType);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    PendingIntent pIntent_share = PendingIntent.getActivity(context, 0, intent, 0);
                                    notificationBuilders.get(notinum).setContentIntent(pIntent_share);
                                    MediaScannerHelper.scanFile(context, finishedPath, uri, streamType);
                                } else {
                                    Utils.logException(context, new Exception(), notinum);
                                }
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.filealreadyexists));
                                notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                                notificationBuilders.get(notinum).setOngoing(false);
                                notificationBuilders.get(notinum).setProgress(0, 0, false);
                                notificationBuilders.get(notinum).setAutoCancel(true);
                                if (playlistNum == -1) {
                                    notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                                    notificationBuilders.get(notinum).setVibrate(new long[]{0, 0});
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    notificationBuilders.get(notinum).setSubText(null);

                                setNotifyVisible(notinum, true);
                                DownloadService.stopForegroundFor(downloadService, notinum);

                                return playlistNum != -1;
                            }

                            if (tmpPath.contains("") && astage == 0) {
                                percent = 0;
                                astage = 1;
                                continue;
                            }
                            if (tmpPath.contains("") && astage != 0) {
                                break;
                            }

                            boolean smallscreen = (tmpPath.contains("DOWNLOAD PROGRESS SUMMARY")
                                    || tmpPath.contains(""));

                            // progress holds the whitespace-separated fields of the stripped line.
                            String[] progress = StringUtils.split(tmpPath);

                            String speed = "";
                            if (tmpPath.contains("")) {
                                for (int i = 0; progress.length - 1 >= i && progress[i] != null; i++) {
                                    if (!smallscreen && progress[i].contains("")) {
                                        speed = progress[i].replace("", "");
                                        break;
                                    }
                                    if (smallscreen && progress[i].contains("")) {
                                        speed = progress[i].replace("", "").replace("", "").replace("", "");
                                        break;
                                    }
                                }
                            }

                            // Lines without a speed value are not progress lines and are skipped.
                            if (speed.isEmpty()) {
                                continue;
                            }

                            // Percent calculation
                            if (!smallscreen && progress.length > 1 && progress[1] != null &&
                                    (progress[1].contains("%") || (progress.length > 5 && progress[5] != null && progress[5].contains("/")))) {
                                // Parser.parseAwkPercent turns the field into tenths of a percent.
                                // With both sizes unknown, video maps to 0 to 800 and audio to 800
                                // to 1000: 500 in the video stage gives 400, in the audio stage
                                // 900.
                                if (StringUtils.isNumeric(progress[1].replace("%", "").replace(".", ""))) {
                                    awkProgress = Parser.parseAwkPercent(context, notinum, awkProgress, progress[1]);

                                    if ((videoSize != -1 && audioSize != -1) || formatId == -1)
                                        percent = awkProgress;
                                    else if (astage == 0)
                                        percent = awkProgress * 800 / 1000;
                                    else
                                        percent = awkProgress * 200 / 1000 + 800;
                                } else {
                                    // Otherwise fields 4 and 6 are read as a count and a total; 3
                                    // of 10 in the video stage gives 3 * 800 / 10 = 240. This
                                    // applies only while a size is unknown.
                                    if (!StringUtils.isNumeric(progress[4]) || !StringUtils.isNumeric(progress[6]))
                                        continue;
                                    if (videoSize == -1 || audioSize == -1) {
                                        if (astage == 0)
                                            percent = Integer.parseInt(progress[4]) * 800 /
                                                    Integer.parseInt(progress[6]);
                                        else if (formatId == -1)
                                            percent = Integer.parseInt(progress[4]) * 1000 /
                                                    Integer.parseInt(progress[6]);
                                        else
                                            percent = Integer.parseInt(progress[4]) * 200 /
                                                    Integer.parseInt(progress[6]) + 800;
                                    }
                                }
                            } else if (!smallscreen) {
                                continue;
                            }
                            // The compact layout gives its percent in field 4, without decimals.
                            if (smallscreen && progress.length > 4 && progress[4] != null && progress[4].contains("%")) {
                                String value = progress[4].replace("%", "");
                                if (!StringUtils.isNumeric(value))
                                    continue;
                                percent = Integer.parseInt(value);
                            } else if (smallscreen) {
                                continue;
                            }
                            // With a size unknown the stage-mapped value is shown as is; the text
                            // shows it divided by 10 as a whole percent.
                            if (videoSize == -1 || audioSize == -1) {
                                notificationBuilders.get(notinum).setProgress(1000, percent, false);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    notificationBuilders.get(notinum).setSubText(Integer.toString(percent /
                                            10) + "" + speed + "" + dlType);
                                else
                                    notificationBuilders.get(notinum).setContentText(Integer.toString(percent /
                                            10) + "%" + dlType);
                            } else {
                                // Weigh the stage progress by the track sizes
                                long overall;
                                // With 80 MB of video and 20 MB of audio, 500 in the video stage
                                // gives 80 * 500 / 100 = 400, and 500 in the audio stage gives (20
                                // * 500 + 80 * 1000) / 100 = 900.
                                if (astage == 0)
                                    overall = videoSize * percent / (videoSize + audioSize);
                                else
                                    overall = (audioSize * percent + videoSize * 1000L) /
                                            (videoSize + audioSize);
                                notificationBuilders.get(notinum).setProgress(1000, (int) overall, false);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    notificationBuilders.get(notinum).setSubText(Long.toString(overall /
                                            10L) + "" + speed +
                                            "" + dlType);
                                } else {
                                    notificationBuilders.get(notinum).setContentText(String.format(
                                            "" + (smallscreen ? "7" : "10") + "", Long.toString(overall / 10L) + "%", speed) + dlType);
                                }
                            }
                            notificationBuilders.get(notinum).setWhen(time);
                            setNotifyVisible(notinum, true);
                            long curTime = System.currentTimeMillis();

                            // The builder is updated on every line, but it is posted at most once
                            // per 180 ms for this download.
                            if (curTime >= lastNotifyTime + 180L) {
                                mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
                                lastNotifyTime = curTime;
                            }
                        }

                        if (safCopy) {
                            // Update notification while the finished file is copied through SAF
                            while (!SAFHelper.copyFinished.get(notinum)) {
                                // Copy progress in tenths of a percent of the finished file's
                                // length. A zero-length file makes this division throw
                                // ArithmeticException, which the outer handler logs before
                                // returning false.
                                long copied = SAFHelper.bytesCopied.get(notinum, 0L) * 1000L / fsize;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    notificationBuilders.get(notinum).setSubText(
                                            context.getString(R.string.mergingfiles) + dlType);
                                else
                                    notificationBuilders.get(notinum).setContentText(
                                            context.getString(R.string.mergingfiles) + dlType);
                                notificationBuilders.get(notinum).setWhen(time);
                                notificationBuilders.get(notinum).setProgress(1000, (int) copied, false);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    notificationBuilders.get(notinum).setSubText(context.getString(R.string.mergingfiles) + "" +
                                            copied / 10L + "" + dlType);
                                else
                                    notificationBuilders.get(notinum).setContentText(String.format("",
                                            context.getString(R.string.mergingfiles), copied / 10L + "%") + dlType);
                                mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                                // The polling interval grows with the number of active downloads;
                                // see getMergeDelay.
                                long mergeDelay = getMergeDelay();

                                try {
                                    Thread.sleep(mergeDelay);
                                } catch (Exception ignored) {
                                }
                            }
                            // The local copy is removed once the copy is done, and the
                            // notification opens the copied file instead.
                            finishedFile.delete();
                            Uri uri = Utils.getFileUri(context, copiedFile, streamType);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, streamType);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            PendingIntent pIntent_share = PendingIntent.getActivity(context, 0, intent, 0);
                            notificationBuilders.get(notinum).setContentIntent(pIntent_share);
                            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_done);
                            notificationBuilders.get(notinum).setOngoing(false);
                            notificationBuilders.get(notinum).setProgress(0, 0, false);
                            notificationBuilders.get(notinum).setAutoCancel(true);
                            if (playlistNum == -1) {
                                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                                notificationBuilders.get(notinum).setVibrate(new long[]{0, 0});
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                notificationBuilders.get(notinum).setSubText(dlType);
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dldone));
                            } else {
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dldone) + dlType);
                            }

                            setNotifyVisible(notinum, true);
                            DownloadService.stopForegroundFor(downloadService, notinum);

                            MediaScannerHelper.scanFile(context, finishedPath, uri, streamType);
                            return playlistNum != -1;
                        }

                        // Keep reading until the destination is known
                        while (!cancelled.get(notinum) && destination.isEmpty()) {
                            // Reached after the output loop ended without finishing; reading goes
                            // on only until the merged or audio destination is known.
                            line = bufferedReader.readLine();
                            if (line == null)
                                break;

                            tmpPath = stripTitleParts(context, line, title, dlPath, useSaf, safExternal, safInternal, notinum);
                            Log.d("" + notinum, "stdout: " + line);

                            if (tmpPath.contains("[ffmpeg] Merging formats into")) {
                                destination = line.replace("[ffmpeg] Merging formats into \"", "");
                                destination = destination.substring(0, destination.length() - 1);
                                Log.i("" + notinum, "Destination set : " + destination);
                                break;
                            }
                            if (formatId == -1) {
                                if (tmpPath.contains("[download] Destination:")) {
                                    destination = line.replace("[download] Destination: ", "");
                                    Log.i("" + notinum, "Destination set : " + destination);
                                    break;
                                }
                                if (tmpPath.contains("[ffmpeg] Correcting container in")) {
                                    destination = line.replace("[ffmpeg] Correcting container in ", "");
                                    destination = destination.substring(0, destination.length() - 1);
                                    Log.i("" + notinum, "Destination set : " + destination);
                                    break;
                                }
                            }
                        }

                        try {
                            // A cancel stops the helper here before any merge wait starts.
                            if (cancelled.get(notinum)) {
                                processes.get(notinum).destroy();
                                return false;
                            }
                        } catch (Exception e) {
                            return false;
                        }

                        // Cleanup
                        completed.put(notinum, true);

                        notificationBuilders.get(notinum).setContentIntent(null); // Do not make entry clickable

                        notificationBuilders.get(notinum).setWhen(time);
                        setNotifyVisible(notinum, true);
                        mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                        File destinationFile = new File(destination);

                        // With SAF the copy to external storage counts as one more stage.
                        if (useSaf) {
                            totalstage++;
                            SAFHelper.copyFinished.put(notinum, false);
                        }

                        Log.i("" + notinum, "totalstage : " + totalstage);

                        File outputFile;

                        if (!destination.isEmpty()) {
                            // The helper's working file is named by dropping the last three
                            // characters of the destination and adding "temp." and the extension;
                            // its growing size is the merge progress.
                            outputFile = new File(destination.substring(0, destination.length() - 3)
                                    + "temp." + extension);

                            Log.i("" + notinum, "destf : " + outputFile);

                            // A negative sum, such as -2 with both sizes unknown, selects the
                            // indeterminate bar below.
                            long totalSize = videoSize + audioSize;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                notificationBuilders.get(notinum).setSubText(context.getString(R.string.mergingfiles));
                            } else {
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.mergingfiles) + dlType);
                            }

                            long lastProgress = -1L;
                            boolean copyStarted = false;
                            int itr = 1; // Current stage
                            boolean indeterminateShown = false;

                            // Runs while the helper is alive or a SAF copy is unfinished. While
                            // the helper runs, it waits for the working file to appear; after the
                            // helper exits under SAF, it starts the copy once and then follows the
                            // bytes copied.
                            while (Utils.isProcessAlive(processes.get(notinum)) ||
                                    (useSaf && !SAFHelper.copyFinished.get(notinum))) {
                                if (Utils.isProcessAlive(processes.get(notinum))) {
                                    if (!outputFile.exists()) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (Exception ignored) {
                                        }
                                        continue;
                                    }
                                } else if (useSaf && !copyStarted) {
                                    if (!outputFile.exists() && !destinationFile.exists()) {
                                        Log.e("" + notinum, "SAF : both destf and file is missing!");
                                        Utils.logException(context, new Exception(), notinum);
                                        break;
                                    }

                                    SAFHelper.copyToExternal(context, context.getContentResolver(), destination, dlPath, streamType, notinum);
                                    outputFile = new File(dlPath + "/" +
                                            new File(destination).getName());
                                    Log.i("" + notinum, "Querying on new SAF target : " + outputFile.toString());
                                    copyStarted = true;
                                } else if (useSaf && copyStarted && !outputFile.exists()) {
                                    // Still waiting for SAFHelper to make copy of file
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ignored) {
                                    }
                                    continue;
                                }

                                long next = (useSaf && copyStarted ? SAFHelper.bytesCopied.get(notinum, 0L)
                                        : outputFile.length()) * 1000L / totalSize;

                                // A drop in progress means the next stage has started
                                if (lastProgress != -1L && lastProgress - 5L > next)
                                    itr++;

                                // A file that grows beyond the estimated total still shows at most
                                // one full stage.
                                long clamped = next > 1000L ? 1000L : next;

                                notificationBuilders.get(notinum).setWhen(time);
                                setNotifyVisible(notinum, true);

                                // The bar spans all stages: with three stages, stage 2 and 500
                                // within it shows 1500 of 3000, and the text shows 1500 / 30 =
                                // 50%.
                                if (totalSize >= 0L) {
                                    // Use progress mode
                                    int offset = (itr - 1) * 1000;
                                    notificationBuilders.get(notinum).setProgress(totalstage * 1000,
                                            (int) clamped + offset, false);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        notificationBuilders.get(notinum).setSubText(context.getString(R.string.mergingfiles) +
                                                "" + (offset + clamped) / (totalstage * 10) + "" + dlType);
                                    } else {
                                        notificationBuilders.get(notinum).setContentText(String.format(
                                                "", context.getString(R.string.mergingfiles),
                                                (offset + clamped) / (totalstage * 10) + "%") + dlType);
                                    }

                                    mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
                                } else {
                                    // Use indeterminate mode
                                    notificationBuilders.get(notinum).setProgress(0, 0, true);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        notificationBuilders.get(notinum).setSubText(context.getString(R.string.mergingfiles) + "" +
                                                dlType);
                                    else
                                        notificationBuilders.get(notinum).setContentText(context.getString(R.string.mergingfiles) + dlType);

                                    // The indeterminate state is posted only once, since repeating
                                    // it would change nothing.
                                    if (!indeterminateShown) {
                                        mNotificationManager.notify(Utils.nextId(notinum),
                                                notificationBuilders.get(notinum).build());
                                        indeterminateShown = true;
                                    }
                                }
                                long mergeDelay = getMergeDelay();

                                try {
                                    Thread.sleep(mergeDelay);
                                } catch (Exception ignored) {
                                }
                                lastProgress = next;
                            }
                        } else {
                            // Without a destination nothing can be checked later, so this is
                            // logged, and a live helper keeps an indeterminate bar with the
                            // already-exists text.
                            if (!cancelled.get(notinum)) {
                                Log.e("" + notinum, "Destination not set!");
                                Utils.logException(context, new Exception(), notinum);
                                if (Utils.isProcessAlive(processes.get(notinum))) {
                                    notificationBuilders.get(notinum).setProgress(0, 0, true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        notificationBuilders.get(notinum).setSubText(context.getString(R.string.filealreadyexists));
                                    else
                                        notificationBuilders.get(notinum).setContentText(context.getString(R.string.filealreadyexists));

                                    setNotifyVisible(notinum, true);
                                    mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());
                                }
                            }
                            outputFile = destinationFile;
                        }

                        // Drain the remaining output
                        try {
                            // The remaining output is read to its end so the helper is not blocked
                            // on a full pipe while finishing.
                            while ((line = bufferedReader.readLine()) != null) {
                                Log.d("" + notinum, "stdout(merging): " + line);
                            }
                        } catch (Exception ignored) {
                        }

                        if (cancelled.get(notinum))
                            return false;

                        boolean success;

                        // Success is decided only by whether the destination file exists. With SAF
                        // the local file is deleted and the copied file is opened and scanned
                        // instead.
                        if (destinationFile.exists()) { // Completed
                            completed.put(notinum, true);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            if (useSaf) {
                                destinationFile.delete();

                                Uri uri = Utils.getFileUri(context, outputFile, streamType);
                                intent.setDataAndType(uri, streamType);
                                MediaScannerHelper.scanFile(
                                        context, outputFile.toString(), uri, streamType);
                            } else {
                                Uri uri = Utils.getFileUri(context, destinationFile, streamType);
                                intent.setDataAndType(uri, streamType);
                                MediaScannerHelper.scanFile(
                                        context, destination, uri, streamType);
                            }

                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            PendingIntent pIntent_share =
                                    PendingIntent.getActivity(context, 0, intent, 0);
                            notificationBuilders.get(notinum).setContentIntent(pIntent_share);
                            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_done);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dldone));
                            else
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dldone) + dlType);

                            if (playlistNum == -1) {
                                notificationBuilders.get(notinum).setVibrate(new long[]{0, 0});
                                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                            }

                            File tempFile = new File(destination.replace(extension, "temp." + extension));
                            // A leftover working file is deleted so only the finished file
                            // remains.
                            if (tempFile.exists()) {
                                Log.w("" + notinum, ".temp file still exists, removing it manually!");
                                tempFile.delete();
                            }

                            success = true;
                        } else { // Merge/move failed
                            Log.d("" + notinum, "Downloading failed");
                            intent_alert = new Intent();
                            intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                            intent_alert.setClass(context, DownloadResumer.class);
                            intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent_alert.putExtra("title", titles.get(notinum));

                            intent_alert.putExtra("url", url);
                            intent_alert.putExtra("formatid", formatId);
                            intent_alert.putExtra("audioid", audioId);
                            intent_alert.putExtra("audiosize", audioSize);
                            intent_alert.putExtra("videosize", videoSize);
                            intent_alert.putExtra("notinumpoint", Utils.randomBase);
                            intent_alert.putExtra("notinum", notinum);
                            intent_alert.putExtra("", vp9);
                            intent_alert.putExtra("dltype", dlType);
                            intent_alert.putExtra("dlpath", dlPath);
                            intent_alert.putExtra("uisat", useInternalTmp);

                            contentIntent_alert =
                                    PendingIntent.getActivity(context, 0,
                                            intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
                            notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dlfailed));
                            else
                                notificationBuilders.get(notinum).setContentText(context.getString(R.string.dlfailed) + dlType);
                            notificationBuilders.get(notinum).setVibrate(new long[]{0, 250});

                            success = false;
                        }
                        notificationBuilders.get(notinum).setOngoing(false);
                        notificationBuilders.get(notinum).setProgress(0, 0, false);
                        notificationBuilders.get(notinum).setAutoCancel(true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            notificationBuilders.get(notinum).setSubText(dlType);

                        setNotifyVisible(notinum, true);
                        DownloadService.stopForegroundFor(downloadService, notinum);

                        // As with the other finished paths, only a successful playlist item asks
                        // run to remove the notification.
                        return success && playlistNum != -1;
                    } catch (IOException e) {
                        return false;
                    } catch (Exception e) {
                        Utils.logException(context, e, notinum);
                        return false;
                    }
                }

                // Status 1, the title timeout, uses the URL as the resume title; status 2 means
                // the network was lost before starting. A resumed download may have no builder
                // yet, so one is created.
                default: {
                    Intent intent_alert = new Intent();
                    intent_alert.setAction(Long.toString(System.currentTimeMillis()));
                    intent_alert.setClass(context, DownloadResumer.class);
                    intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String errormsg;
                    if (downloadStatus == 1) {
                        intent_alert.putExtra("title", url); // Use url instead of title for this
                        errormsg = context.getString(R.string.temperror);
                    } else {
                        intent_alert.putExtra("title", titles.get(notinum));
                        errormsg = context.getString(R.string.nowifi);
                    }

                    intent_alert.putExtra("url", url);
                    intent_alert.putExtra("formatid", formatId);
                    intent_alert.putExtra("audioid", audioId);
                    intent_alert.putExtra("audiosize", audioSize);
                    intent_alert.putExtra("videosize", videoSize);
                    intent_alert.putExtra("notinumpoint", Utils.randomBase);
                    intent_alert.putExtra("notinum", notinum);
                    intent_alert.putExtra("", vp9);
                    intent_alert.putExtra("dltype", dlType);
                    intent_alert.putExtra("dlpath", dlPath);
                    intent_alert.putExtra("uisat", useInternalTmp);

                    PendingIntent contentIntent_alert =
                            PendingIntent.getActivity(context, 0, intent_alert, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (notificationBuilders.get(notinum) == null)
                        notificationBuilders.put(notinum, new Notification.Builder(context));
                    notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);

                    notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);

                    notificationBuilders.get(notinum).setOngoing(false);
                    notificationBuilders.get(notinum).setProgress(0, 0, false);
                    notificationBuilders.get(notinum).setAutoCancel(true);
                    notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                    notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        notificationBuilders.get(notinum).setSubText(dlType);
                        notificationBuilders.get(notinum).setContentText(errormsg);
                    } else {
                        notificationBuilders.get(notinum).setContentText(errormsg + dlType);
                    }

                    setNotifyVisible(notinum, true);
                    DownloadService.stopForegroundFor(downloadService, notinum);
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Gets the title of a video, or of a playlist together with its item count, by running a
     * helper. It publishes the title in titles, which unblocks downloadMedia, and updates the
     * notification if that is still visible.
     */
    public static class getTitleThread implements Runnable {
        public final Context context;
        public final String url;
        public final NotificationManager mNotificationManager;
        public final Notification.Builder builder;
        public final int notinum;
        public final boolean playlist;

        public getTitleThread(Context context, String url,
                              NotificationManager mNotificationManager,
                              Notification.Builder builder, int notinum, boolean playlist) {
            this.context = context;
            this.url = url;
            this.mNotificationManager = mNotificationManager;
            this.builder = builder;
            this.notinum = notinum;
            this.playlist = playlist;
        }

        @Override
        public void run() {
            Process process = null;
            String line;
            String title;
            Runtime runtime = Runtime.getRuntime();
            String[] command = new String[] {
                    context.getFilesDir().getAbsolutePath() + (playlist ? "/bin/getplaylist" : "/bin/gettitle"),
                    Utils.getApkPath(context), context.getFilesDir().getAbsolutePath(),
                    Utils.sanitizeFileName(url)
            };

            // Fallback title: the URL without its scheme, kept when the helper prints nothing
            // usable.
            title = url.replace("http://", "").replace("https://", "").replace("",
                    "");

            Log.i("" + notinum, "Getting title of " + url);

            // Uses the same limit of two restarts after a bootstrap reinstall as the other helper
            // calls; any other start failure ends the thread without setting a title.
            int processRetries = 0;
            while (processRetries < 2) {
                try {
                    process = runtime.exec(command);
                    Utils.startProcTimeout(context, process, "gettitle", notinum);
                } catch (IOException e) {
                    if (retryAfterReinstall(context, e, process, notinum, "gettitle")) {
                        processRetries++;
                        continue;
                    }
                    return;
                } catch (Exception e) {
                    Utils.logException(context, e, notinum);
                    Utils.killProcess(context, process);
                    return;
                }
                break;
            }

            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            BufferedReader bufferedErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // The error stream is handed to Utils.logStderrStream, separate from the output read
            // below.
            Utils.logStderrStream(context, bufferedErrorReader, notinum);

            String[] fields;
            int hTracks;

            try {
                while ((line = bufferedReader.readLine()) != null) { // Loading phase
                    Log.d("" + notinum, line);

                    // For a single video the first output line is the title, and reading stops
                    // there.
                    if (!playlist) {
                        title = line;
                        break;
                    }

                    if (line.contains("[download] Downloading playlist:")) {
                        title = line.replace("[download] Downloading playlist: ", "");
                    }

                    // Item progress lines are parsed for the playlist size, which is stored in
                    // PlaylistHandler.trackTotal; a parse failure stores -1 instead.
                    if (line.contains("[download] Downloading video")) {
                        try {
                            fields = StringUtils.split(line);

                            if (fields[4].equals("") && fields[3].equals(fields[5])) {
                                hTracks = Integer.parseInt(fields[5]);

                                Log.i("" + notinum, "Got hTracks: " + hTracks);

                                PlaylistHandler.trackTotal.put(notinum, hTracks);
                            }
                        } catch (Exception e) {
                            Utils.logException(context, e, notinum);
                            PlaylistHandler.trackTotal.put(notinum, -1);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.logException(context, e, notinum);
                Utils.killProcess(context, process);
                return;
            }

            // The helper is killed after reading; for a single video this stops it right after the
            // first line.
            Utils.killProcess(context, process);

            Log.i("" + notinum, "Got title: " + title);

            titles.put(notinum, title);

            // Race condition with setNotifyVisible
            synchronized (visibilityLock) {
                // Only a notification still marked visible is retitled, so a dismissed
                // notification or the purchase prompt is not posted again.
                if (notifyVisible.get(notinum)) {
                    builder.setContentTitle(title);
                    mNotificationManager.notify(Utils.nextId(notinum), builder.build());
                }
            }
        }
    }

    /**
     * Runs showResults off the UI thread, because startDownload waits on helper processes.
     */
    public static class prepareDownloadClass implements Runnable {
        public final ListActivity activity;

        public prepareDownloadClass(ListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            showResults(activity);
        }
    }

    /**
     * With background false the work runs on the calling thread; onCreate always passes true.
     */
    public static void prepareAndStart(final ListActivity activity, boolean background) {
        if (!background) {
            showResults(activity);
            return;
        }

        Runnable runnable = new prepareDownloadClass(activity);
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Runs startDownload with the intent's URL and audio flag, then, if a list was returned,
     * stores its items as "ListAdapter" and shows it on the UI thread. The counter raised in
     * onCreate is lowered whatever the outcome.
     */
    public static void showResults(final ListActivity activity) {
        Intent intent = activity.getIntent();
        final ArrayAdapter<String> adapter = startDownload(activity, activity, intent.getStringExtra("url"),
                intent.getIntExtra("type", 1) == 2,
                null, intent.getIntExtra("playlistnum", -1), -1, "");

        if (adapter != null) {
            try {
                // The items are copied into a string array in the intent so onCreate can rebuild
                // the list after the activity is recreated.
                String[] arraylist = new String[adapter.getCount()];
                for (int i = 0; i < adapter.getCount(); i++) {
                    arraylist[i] = adapter.getItem(i);
                }

                intent.putExtra("ListAdapter", arraylist);

                // This runs on its own thread: the list is shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Touching outside no longer dismisses the activity, so the choice cannot
                        // be lost by accident.
                        activity.setFinishOnTouchOutside(false);
                        activity.setListAdapter(adapter);
                    }
                });
            } catch (Exception ignored) {
            }
        }

        synchronized (titleLock) {
            pendingTitles--;
        }

    }

    // Retries obtaining JSON 5 times
    public static boolean cacheJsonWithRetries(int notinum, Context context, String url) {
        // Stops at the first success; only the final attempt gets lastRetry set. Failing twice and
        // then succeeding makes three calls and returns false.
        boolean r = true;
        for (int i = 5; i > 0; i--) {
            r = cacheJson(notinum, context, url, i == 1);
            if (!r)
                break;
            Log.w("" + notinum, "Failed to get JSON, trying again...");
        }

        return r;
    }

    // Gets JSON and caches it.
    // Returns true on failure, false if successfully cached
    public static boolean cacheJson(int notinum, Context context, String url, boolean lastRetry) {
        Log.i("" + notinum, "Caching JSON");

        Runtime runtime = Runtime.getRuntime();
        // The helper gets both the raw URL and the sanitized name it writes the cache file under.
        String[] command = new String[] {
                context.getFilesDir().getAbsolutePath() + "/bin/getjson",
                Utils.getApkPath(context), context.getFilesDir().getAbsolutePath(),
                url, Utils.sanitizeFileName(url)
        };

        // Starts empty so the parse-failure log prints nothing when the file was never read.
        String line = "";
        String strippedUrl = url.replace("http://", "").replace("https://", "").replace("", "");

        Process process = null;
        // This local flag hides the static failed array inside this method.
        boolean failed = false;

        {
            int processRetries = 0;
            while (processRetries < 2) {
                try {
                    process = runtime.exec(command);
                    Utils.startProcTimeout(context, process, "getjson", notinum);
                    // Waits for the helper to exit before the cache file is read.
                    process.waitFor(); // Wait for it to end
                } catch (IOException e) {
                    if (retryAfterReinstall(context, e, process, notinum, "getjson")) {
                        processRetries++;
                        continue;
                    }
                    failed = true;
                    break;
                } catch (Exception e) {
                    if (lastRetry)
                        Log.e("" + notinum, "Failed to get JSON after retries");
                    Utils.killProcess(context, process);
                    failed = true;
                    break;
                }
                break;
            }
        }

        Utils.killProcess(context, process);

        if (failed)
            return true;

        Log.i("" + notinum, "Got JSON: " + strippedUrl);

        try {
            File file = new File(context.getFilesDir().getAbsolutePath()
                    + "/../cache/" + Utils.sanitizeFileName(url) + ".json");

            // Eight bytes or fewer cannot hold the needed JSON and count as a failure.
            if (file.length() <= 8) {
                Log.e("" + notinum, "JSON file size too small");
                return true;
            }

            // Check if the JSON output actually contains what we want
            line = FileUtils.readFileToString(file, "UTF-8");

            // The file must contain an "extractor" key; JSON without it counts as a failure.
            if (!line.contains("\"extractor\"")) {
                Log.e("" + notinum, "JSON doesn't indicate a YouTube profile");
                return true;
            }

            // Parsing only checks that the JSON is well formed; any exception from it is logged,
            // reported through Utils.reportViaAcra and counted as a failure.
            jsonMapper.fromJson(line, Object.class);
            return false;
        } catch (IOException e) {
            Log.e("" + notinum, "IOException", e);
            return true;
        } catch (Exception e) {
            Log.e("" + notinum, "Failed to parse cached JSON", e);
            Log.e("" + notinum, "JSON contents\n" + line);
            Utils.reportViaAcra(context, e);
            return true;
        }
    }

    /**
     * The first call, while MainActivity.bootstrapAttempted is false, forces a reinstall, waits
     * for it to end and returns true so the caller starts its helper again. Later calls log, kill
     * the given process and return false.
     */
    public static boolean retryAfterReinstall(Context context, Exception e, Process process, int notinum, String origin) {
        if (!MainActivity.bootstrapAttempted) {
            Log.e("" + notinum,
                    "IOException during " + origin + "! Reinstalling bootstrap", e);
            MainActivity.installBootstrap(context, true);

            while (MainActivity.bootstrapInstalling) {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
            Log.e("" + notinum, "Trying again...");

            return true;
        }

        Log.e("" + notinum,
                "IOException during " + origin + "! Bootstrap installation already attempted", e);
        Utils.logException(context, e, notinum);
        Utils.killProcess(context, process);
        return false;
    }

    /**
     * Paired with the count raised in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.onActivityCountChanged(this, false);
    }

    /**
     * A recreated activity only rebuilds its list from the saved items; otherwise it starts the
     * download preparation on a background thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        if (savedInstanceState != null) { // Resume listadapter
            try {
                if (getIntent() != null) {
                    setFinishOnTouchOutside(false);
                    String[] listAdapter =
                            getIntent().getStringArrayExtra("ListAdapter");
                    if (listAdapter != null) {
                        ArrayList<String> mStringArrayList = new ArrayList<>();
                        mStringArrayList.addAll(Arrays.asList(listAdapter));

                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<>(this,
                                        android.R.layout.simple_list_item_1, mStringArrayList);

                        setListAdapter(adapter);
                    }
                }

                return;
            } catch (Exception ignored) {
            }
        }

        // Lowered again at the end of showResults.
        synchronized (titleLock) {
            pendingTitles++;
        }

        String url = getIntent().getStringExtra("url");
        if (url == null)
            url = "";

        boolean finish = false;

        // If type is set, this should be on audio mode
        boolean audioMode = getIntent().getIntExtra("type", 1) == 2;

        // A single video in audio mode or with auto-select needs no list, so the activity finishes
        // at once while preparation still runs with it.
        if (!Utils.isChannelOrPlaylistUrl(url)) {
            // finish activity if autosel is on or audio mode
            try {
                if (audioMode || Integer.parseInt(
                        Utils.getStringPref("autosel", this, "0")) > 0) {
                    finish = true;
                }
            } catch (Exception ignored) {
            }
        }

        if (finish) {
            Log.i("", "Finishing early...");
            Utils.finishActivity(this);
        }

        // Always on a thread, as preparing runs the toolkit and waits for it
        prepareAndStart(this, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = getIntent();

        // The chosen row index becomes the position in the saved lines. notinum defaults to 1 when
        // missing, and the download is never treated as part of a playlist here.
        queueDownload(this, this, intent.getBooleanExtra("playlist", false),
                intent.getStringExtra("url"),
                intent.getIntExtra("notinum", 1),
                intent.getIntExtra("type", 1),
                intent.getStringArrayExtra("stdout"),
                intent.getStringArrayListExtra("arraylist"),
                intent.getStringExtra("dlpath"),
                -1, "", position);
    }

    /**
     * Wraps the argument in single quotes and turns each inner quote into '\'', so it's becomes
     * 'it'\''s'. A null argument is passed as the word null.
     */
    private static String shellQuote(String arg) {
        return "'" + (arg == null ? "null" : arg).replace("'", "'\\''") + "'";
    }

    /**
     * 250 ms per active download, capped at 2000 ms: three downloads give 750 ms, ten or more give
     * 2000 ms.
     */
    public static int getMergeDelay() {
        int mergeDelay = activeDownloads * 250;
        if (mergeDelay > 2000)
            mergeDelay = 2000;
        return mergeDelay;
    }

    /**
     * Removes the current title, working directory, SAF paths and stored title from a helper line
     * before marker tests. The stored title for notinum must exist, as downloadMedia makes sure
     * before reading any output.
     */
    public static String stripTitleParts(Context context, String line, String title, String workingDir, boolean useSaf,
        String safExternal, String safInternal, int notinum) {
        String newLine = line;

        if (!title.isEmpty() && newLine.contains(title))
            newLine = newLine.replace(title, "");

        if (newLine.contains(workingDir))
            newLine = newLine.replace(workingDir, "");

        if (useSaf) {
            if (safExternal != null && newLine.contains(safExternal))
                newLine = newLine.replace(safExternal, "");
            if (safInternal != null && newLine.contains(safInternal))
                newLine = newLine.replace(safInternal, "");
        }

        if (newLine.contains(titles.get(notinum)))
            newLine = newLine.replace(titles.get(notinum), "");

        return newLine;
    }

    public static void queueDownload(Context context,
                                     Activity activity, boolean playlist, String url,
                                     int notinum, int type, String[] stdout,
                                     ArrayList<String> arraylist, String dlpath, int playlistNum,
                                     String pltracknum, int position) {
        Intent intent_alert;

        // A playlist is handed to DownloadService as a whole; order is true only for position 1,
        // the first-item-first choice.
        if (playlist) {
            Utils.finishActivity(activity);

            if (activity == null) {
                intent_alert = new Intent(context, DownloadService.class);
                intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent_alert = new Intent(activity, DownloadService.class);
            }
            intent_alert.putExtra("playlist", true);
            intent_alert.putExtra("url", url);
            intent_alert.putExtra("order", position == 1);
            intent_alert.putExtra("notinum", notinum);
            intent_alert.putExtra("dlaudio", type == 2);
            intent_alert.putExtra("jsonready", true);
            Download.startAndBind(context, intent_alert);
            return;
        }

        boolean AVC;

        int formatId;

        String dltype;

        // For a chosen line, field 0 is the format ID and a numeric last field the video size,
        // otherwise -1. dltype is the label up to its first space.
        if (position != -1) {
            String[] fields = StringUtils.split(stdout[position]);

            formatId = Integer.parseInt(fields[0]);

            if (StringUtils.isNumeric(fields[fields.length - 1])) {
                videoSize = Long.parseLong(fields[fields.length - 1]);
            } else {
                videoSize = -1;
            }
            AVC = stdout[position].toLowerCase().contains("");

            String str = arraylist.get(position);

            if (str.toLowerCase().contains("")) {
                dltype = str.substring(0, str.indexOf(" ")) + "";
            } else {
                dltype = str.substring(0, str.indexOf(" "));
            }
        } else { // Audio download
            // Audio downloads need a license; without one a purchase notification is posted with
            // visibility false.
            if (!KeyListener.isLicensed(decodeWithSignature(context, ""), context, false)) {
                Uri marketUri;

                try {
                    marketUri = Uri.parse("market://details?id=com.example.donation");
                } catch (ActivityNotFoundException anfe) {
                    marketUri =
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.donation");
                }

                notificationBuilders.put(notinum, new Notification.Builder(context));

                intent_alert = new Intent();
                intent_alert.setAction(Intent.ACTION_VIEW);
                intent_alert.setData(marketUri);

                PendingIntent contentIntent_alert =
                        PendingIntent.getActivity(context, 0, intent_alert, 0);

                notificationBuilders.get(notinum).setContentIntent(contentIntent_alert);
                notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);
                notificationBuilders.get(notinum).setContentTitle(context.getString(R.string.app_name));
                notificationBuilders.get(notinum).setContentText(context.getString(R.string.purchase));
                notificationBuilders.get(notinum).setOngoing(false);
                notificationBuilders.get(notinum).setProgress(0, 0, false);
                notificationBuilders.get(notinum).setAutoCancel(true);
                notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});

                setNotifyVisible(notinum, false);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                return;
            }

            // Audio has no video part, so the video size is 0 and formatId -1 selects the audio
            // branch of downloadMedia.
            videoSize = 0;
            dltype = "Audio";
            AVC = false;
            formatId = -1;
        }

        boolean useSaf = SAFHelper.isUsingSaf(context, formatId == -1);

        boolean useInternalTmp;
        // Free space is checked only when both sizes are known; otherwise no internal temp storage
        // is used.
        if (videoSize != -1 && audioSize != -1) {
            long sumSize = videoSize + audioSize;
            long availablespace;
            long neededspace;

            // With SAF, internal temp storage needs 2.2 times the size in the cache directory. If
            // the cache lacks that, external storage must hold 3.3 times the size; otherwise 1.1
            // times. For 100 MB: 220 MB of cache, else 330 MB external.
            if (useSaf) {
                String externalPath = Utils.getStoragePath(context, false);
                File externalDir = new File(externalPath == null ? dlpath : externalPath);
                long cacheSpace = new File(context.getCacheDir()
                        .getAbsolutePath()).getUsableSpace();
                long cacheNeeded = sumSize * 2 * 11 / 10;
                Log.i("" + notinum, "totalsize : "
                        + Formatter.formatFileSize(context, sumSize));
                Log.i("" + notinum, "availablespace : "
                        + Formatter.formatFileSize(context, cacheSpace));
                Log.i("" + notinum, "neededspace : "
                        + Formatter.formatFileSize(context, cacheNeeded));

                availablespace = externalDir.getUsableSpace();
                neededspace = sumSize * 11 / 10;
                Log.i("" + notinum, "totalsize : "
                        + Formatter.formatFileSize(context, sumSize));
                Log.i("" + notinum, "availablespace_ext : "
                        + Formatter.formatFileSize(context, availablespace));
                Log.i("" + notinum, "neededspace_ext : "
                        + Formatter.formatFileSize(context, neededspace));

                if (cacheNeeded > cacheSpace) {
                    availablespace = externalDir.getUsableSpace();
                    neededspace = sumSize * 3 * 11 / 10;
                    Log.i("" + notinum, "totalsize : "
                            + Formatter.formatFileSize(context, sumSize));
                    Log.i("" + notinum, "availablespace_ext : "
                            + Formatter.formatFileSize(context, availablespace));
                    Log.i("" + notinum, "neededspace_ext : "
                            + Formatter.formatFileSize(context, neededspace));
                    useInternalTmp = false;
                } else {
                    useInternalTmp = neededspace <= availablespace;
                }
            } else {
                // Check if dlpath and appdata belong to the same filesystem
                File dlpath_file = new File(dlpath);

                File appdata_cache_file = new File(context.getCacheDir().getAbsolutePath());

                // A usable-space ratio between 0.98 and 1.02 is taken to mean the same partition:
                // 50 GB against 50.5 GB gives about 0.99.
                double filesystem_check = (double) dlpath_file.getUsableSpace() /
                        appdata_cache_file.getUsableSpace();

                if (0.98 <= filesystem_check && filesystem_check <= 1.02) {
                    Log.i("" + notinum, "dlpath and appdata is under the same partition!");

                    // On one partition the download and its temp copy share space, so 2.2 times
                    // the size must be free there.
                    availablespace = dlpath_file.getUsableSpace();
                    neededspace = sumSize * 2 * 11 / 10;
                    Log.i("" + notinum, "totalsize : "
                            + Formatter.formatFileSize(context, sumSize));
                    Log.i("" + notinum, "availablespace : "
                            + Formatter.formatFileSize(context, availablespace));
                    Log.i("" + notinum, "neededspace : "
                            + Formatter.formatFileSize(context, neededspace));

                    useInternalTmp = neededspace <= availablespace;
                } else {
                    Log.i("" + notinum, "dlpath and appdata is NOT under the same partition!");

                    // On separate partitions the download path needs 1.1 times the size. Internal
                    // temp is used when the app data partition also has 1.1 times free; otherwise
                    // the download path must hold 2.2 times.
                    availablespace = dlpath_file.getUsableSpace();
                    neededspace = sumSize * 11 / 10;
                    Log.i("" + notinum, "totalsize : "
                            + Formatter.formatFileSize(context, sumSize));
                    Log.i("" + notinum, "availablespace : "
                            + Formatter.formatFileSize(context, availablespace));
                    Log.i("" + notinum, "neededspace : "
                            + Formatter.formatFileSize(context, neededspace));
                    if (neededspace <= availablespace) {
                        long appdataSpace = appdata_cache_file.getUsableSpace();
                        Log.i("" + notinum, "totalsize : "
                                + Formatter.formatFileSize(context, sumSize));
                        Log.i("" + notinum, "availablespace_appdata : "
                                + Formatter.formatFileSize(context, appdataSpace));
                        Log.i("" + notinum, "neededspace_appdata : "
                                + Formatter.formatFileSize(context, neededspace));

                        if (neededspace <= appdataSpace) {
                            useInternalTmp = true;
                        } else {
                            availablespace = dlpath_file.getUsableSpace();
                            neededspace = sumSize * 2 * 11 / 10;
                            Log.i("" + notinum, "totalsize : "
                                    + Formatter.formatFileSize(context, sumSize));
                            Log.i("" + notinum, "availablespace : "
                                    + Formatter.formatFileSize(context, availablespace));
                            Log.i("" + notinum, "neededspace : "
                                    + Formatter.formatFileSize(context, neededspace));
                            useInternalTmp = false;
                        }
                    } else {
                        useInternalTmp = false;
                    }
                }
            }

            // Not enough space stops the download. A dialog shows the missing amount; if it cannot
            // be shown, for example from a context without a window, an alert notification is
            // posted and the playlist number is marked failed.
            if (neededspace > availablespace) {
                Log.e("" + notinum,
                        "msg : "
                                + String.format(
                                context.getString(R.string.insuffspace),
                                Formatter.formatFileSize(context,
                                        neededspace - availablespace)));
                try {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(context);

                    builder.setTitle("")
                            .setMessage(
                                    String.format(
                                            context.getString(R.string.insuffspace),
                                            Formatter.formatFileSize(
                                                    context, neededspace - availablespace)))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }
                            );
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {

                    notificationBuilders.get(notinum).setSmallIcon(R.mipmap.ic_alert);

                    notificationBuilders.get(notinum).setContentText(String.format(
                            context.getString(R.string.insuffspaces),
                            Formatter.formatFileSize(
                                    context, neededspace - availablespace)));
                    notificationBuilders.get(notinum).setOngoing(false);
                    notificationBuilders.get(notinum).setProgress(0, 0, false);
                    notificationBuilders.get(notinum).setAutoCancel(true);
                    notificationBuilders.get(notinum).setPriority(Notification.PRIORITY_HIGH);
                    notificationBuilders.get(notinum).setVibrate(new long[] {0, 250});
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        notificationBuilders.get(notinum).setSubText(null);

                    setNotifyVisible(notinum, true);

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(Utils.nextId(notinum), notificationBuilders.get(notinum).build());

                    failed.put(playlistNum, true);
                }

                return;
            }
        } else {
            useInternalTmp = false;
        }

        Log.i("" + notinum, "useIntStorageAsTmp : " + (useInternalTmp ? "true" : "false"));

        Log.i("" + notinum, "onListItemClick: passed url : " + url);

        if (activity == null) {
            intent_alert = new Intent(context, DownloadService.class);
            intent_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent_alert = new Intent(activity, DownloadService.class);
        }

        intent_alert.putExtra("url", url);
        intent_alert.putExtra("formatid", formatId);
        intent_alert.putExtra("audioid", Parser.audioId);
        intent_alert.putExtra("audiosize", audioSize);
        intent_alert.putExtra("videosize", videoSize);
        intent_alert.putExtra("notinum", notinum);
        intent_alert.putExtra("", AVC);
        // Before Android N, dltype is appended to the content text, so it is wrapped with spaces
        // and parentheses there.
        intent_alert.putExtra("dltype", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (dltype) :
                ("   (" + dltype + ")"));
        intent_alert.putExtra("playlistnum", playlistNum);
        intent_alert.putExtra("dlpath", dlpath);
        intent_alert.putExtra("pltracknum", pltracknum);
        intent_alert.putExtra("uisat", useInternalTmp);
        intent_alert.putExtra("jsonready", true);
        Download.startAndBind(context, intent_alert);

        // The list activity is finished only after a row or auto-selected index was queued; the
        // audio path leaves it to its caller.
        if (position != -1)
            Utils.finishActivity(activity);

    }

    /**
     * Leaving the choice hides and cancels that download's notification. A missing notinum extra
     * reads as 0.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();

        Bundle extras = null;

        if (intent != null) {
            extras = intent.getExtras();
        }

        if (extras != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            setNotifyVisible(extras.getInt("notinum"), false);
            mNotificationManager.cancel(Utils.nextId(extras.getInt("notinum")));

            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the parse helper and collects its video-only and audio-only lines, which
     * Parser.filterFormats then processes. Failures yield the "temperror" or "unsupported" marker
     * in slot 0, or null when the helper cannot run or reading fails without a temporary error.
     */
    public static String[] parseUrl(Context context, String url, int notinum) {
        Process process = null;
        String line;
        Runtime runtime = Runtime.getRuntime();

        // Room for 100 lines; a 101st matching line throws inside the read loop and is handled
        // like any read error.
        String[] stdout = new String[100];
        String[] command = new String[] {context.getFilesDir().getAbsolutePath() + "/bin/parse",
                Utils.getApkPath(context), context.getFilesDir().getAbsolutePath(),
                Utils.sanitizeFileName(url)};

        url = Utils.fixUrl(context, url, notinum);

        Log.i("" + notinum, "Downloading " + url);

        int processRetries = 0;
        while (processRetries < 2) {
            try {
                process = runtime.exec(command);
                Utils.startProcTimeout(context, process, "parseUrl", notinum);
            } catch (IOException e) {
                if (retryAfterReinstall(context, e, process, notinum, "parseUrl")) {
                    processRetries++;
                    continue;
                }

                return null;
            } catch (Exception e) {
                Utils.logException(context, e, notinum);
                Utils.killProcess(context, process);
                return null;
            }
            break;
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        int i = 0, video = 0, audio = 0, opt = 0, temperror = 0;
        try {
            while ((line = bufferedReader.readLine()) != null) { // Loading phase
                Log.d("" + notinum, line);
                // A line matching any pattern in Utils.errorPatterns marks the run as a temporary
                // error without stopping it.
                for (String errorPattern : Utils.errorPatterns) {
                    if (line.contains(errorPattern))
                        temperror = 1;
                }
                if (line.contains("")) {
                    stdout[0] = "unsupported";
                    Utils.killProcess(context, process);
                    return stdout;
                }
                // Video and audio lines are stored together, in output order.
                if (line.contains("video only") || line.contains("DASH video")) {
                    stdout[i] = line;
                    i++;
                    video = 1;

                }
                if (line.contains("audio only") || line.contains("DASH audio")) {
                    stdout[i] = line;
                    i++;
                    audio = 1;
                }
                // The "(best)" line is only recorded; when it is missing and no usable result
                // comes out, an exception is logged below.
                if (line.contains("(best)")) {
                    opt = 1;
                }
            }
        } catch (Exception e) {
            Utils.killProcess(context, process);

            if (temperror == 1) {
                stdout[0] = "temperror";
                return stdout;

            } else {
                Utils.logException(context, e, notinum);
                return null;
            }
        }

        Utils.killProcess(context, process);

        // A usable result needs at least one video line and one audio line.
        if (i != 0 && video == 1 && audio == 1) {
            return Parser.filterFormats(stdout, context, notinum);
        }

        if (opt == 0) {
            Utils.logException(context, new Exception(), notinum);
        }
        if (temperror == 1) {
            stdout[0] = "temperror";
            return stdout;
        }
        stdout[0] = "unsupported";
        return stdout;
    }

    /**
     * Shows the high frame rate notice with an opt-out checkbox whose state is saved when OK is
     * pressed. It is not shown once opted out, and any failure to show it, such as a context
     * without a window, is ignored.
     */
    public static void showHifpsDialog(Context context) {
        try {
            @SuppressLint("InflateParams")
            final View msg = View.inflate(context, R.layout.hifpsmsg, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final CheckBox hs = msg.findViewById(R.id.hifpsmsg);

            builder.setView(msg);

            builder.setTitle(R.string.hifpsmsgt);
            builder.setMessage(R.string.hifpsmsgd);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            final SharedPreferences sharedPref =
                                    PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.putBoolean("", hs.isChecked());

                            editor.apply();
                        }
                    }
            );

            final SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            boolean nohifpsmsg = sharedPref.getBoolean("", false);

            if (!nohifpsmsg) {
                builder.show();
            }
        } catch (Exception ignored) {
        }
    }
}
