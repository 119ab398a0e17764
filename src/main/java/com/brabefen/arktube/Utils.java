package com.brabefen.arktube;

import org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;

public class Utils {
    public static boolean acraEnabled = true;
    public static boolean acraPending = false;
    public static long lastActivityTime = -1;
    public static int randomBase = 0;
    public static int activityCount = 0;
    public static final String[] errorPatterns = { "URLError",  "SSLError",
            "timed out", "time out", "timeout",
            "ERROR: content too short",
            "read interrupted",
            "Connection reset by peer",
            "giving up after",
            "HTTP Error",
            "Invalid data found when processing input",
            "Network is unreachable",
            "Failed to resolve the hostname",
            "No address associated with hostname",
            "Remote end closed connection without response",
            "EOF occurred in violation of protocol",
            "ERROR: Unable to download webpage",
            "connection abort"};
    public final static Object acraLock = new Object();
    public final static Object randomLock = new Object();
    public final static Object activityLock = new Object();

    public static class delaySendACRAClass implements Runnable { // Send an exception report to ACRA after a delay, unless a newer request arrives meanwhile
        public static long lastRequestTime = 0;
        public final Context context;
        public final Exception exception;
        public delaySendACRAClass(Context _context, Exception _exception) {
            context = _context;
            exception = _exception;
        }
        @Override
        public void run() {
            acraPending = true;
            long startTime;
            lastRequestTime = startTime = System.currentTimeMillis();
            try {
                Thread.sleep(30000);
            } catch (Exception ignored) {
            }

            if (startTime == lastRequestTime) {
                ACRA.getErrorReporter().handleSilentException(exception);
                acraPending = false;
                scheduleOpportunisticKill(context);
            }
        }
    }

    public static void reportViaAcra(Context context, Exception exception) {
        Runnable delayedSend = new delaySendACRAClass(context, exception);
        new Thread(delayedSend).start();
    }

    public static void logException(Context context, Exception exception, int id) {
        String idstr = "";
        if (id != -1) {
            idstr = "/" + id;
        }

        Log.e("arkTube" + idstr, "Printing caught exception :", exception);

        if (acraEnabled) {
            try {
                Log.i("arkTube" + idstr, "Calling ACRA");
                Log.i("arkTube" + idstr, "Hash : " + getAppSignature(context, context.getPackageName()));
                reportViaAcra(context, exception);
            } catch (Exception ignored) {
            }
        }
    }

    public static class printStdErrorClass implements Runnable { // Listen for stderr and send them to ACRA
        public final String[] ignoredPatterns = {"YouTube", "rtmpe",
                "WARNING: unable to extract uploader nickname",
                "copyright", "Broken pipe", "Exception", "unused DT entry", ""};
        public final Context context;
        public final BufferedReader reader;
        public final int id; // Used in log tags
        public final Exception stackException;
        public printStdErrorClass(Context _context, BufferedReader _reader, int _id) {
            context = _context;
            reader = _reader;
            id = _id;
            stackException = new Exception();
        }
        @Override
        public void run() {
            boolean stderrHit = false;
            String str;

            try {
                while ((str = reader.readLine()) != null) {
                    boolean ignored = false;
                    for (String ignoredStr : ignoredPatterns) {
                        if (str.contains(ignoredStr)) {
                            ignored = true;
                            break;
                        }
                    }
                    for (String errStr : errorPatterns) {
                        if (str.contains(errStr)) {
                            ignored = true;
                            break;
                        }
                    }
                    if (!ignored) {
                        if (!stderrHit) {
                            Log.e("arkTube/" + id, "stderr received from:", stackException);
                            stderrHit = true;
                        }
                        Log.e("arkTube/" + id, "stderr received : " + str);
                    }
                }
            } catch (Exception ignored) {
            }

            if (stderrHit && acraEnabled) {
                // Serialize reports across threads
                synchronized (acraLock) {
                    Log.e("arkTube/" + id, "Passing stderr to ACRA");
                    Log.i("arkTube/" + id, "Hash : " + getAppSignature(context, context.getPackageName()));
                    reportViaAcra(context, stackException);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public static void logStderrStream(Context context, BufferedReader bufferedReader, int id) {
        Runnable runnable = new printStdErrorClass(context, bufferedReader, id);
        new Thread(runnable).start();
    }

    public static class unxzClass implements Runnable {
        public final Process process;
        public final InputStream input;
        public unxzClass(Process _process, InputStream _input) {
            process = _process;
            input = _input;
        }
        @Override
        public void run() {
            int rc;
            try {
                OutputStream output = process.getOutputStream();

                byte[] buf = new byte[32768];
                while ((rc = input.read(buf)) != -1) {
                    output.write(buf, 0, rc);
                }
                output.flush();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isArm64() {
        boolean arm64 = false;

        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                if (Arrays.asList(Build.SUPPORTED_ABIS).contains("")) {
                    arm64 = true;
                }
            }
        } catch (Exception ignored) {
        }

        return arm64;
    }

    public static void migratePreferences(Context context) {
        SharedPreferences.Editor editor = null;

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = sharedPref.edit();

            // Version checking to adapt to changes to preferences
            int recordedVer = sharedPref.getInt("recordedver", 50);
            Log.i("arkTube", "Currently recorded version: " + recordedVer);

            // When migration is needed
            if (recordedVer == 50) {
                Log.i("arkTube", String.format("Migrating app data from %d to %d", 50, 51));
                Log.d("arkTube", "-autosel: " + sharedPref.getString("autosel", "-1"));

                // Shift the stored autosel index
                int autosel = Integer.parseInt(sharedPref.getString("autosel", "-1"));
                if (autosel > 11) {
                    Log.e("arkTube", "Current autosel value out of bounds!");
                    throw new Exception();
                } else if (autosel > 0) {
                    editor.putString("autosel", Integer.toString(autosel + 1));
                    editor.commit();
                }

                Log.d("arkTube", "+autosel: " + sharedPref.getString("autosel", "-1"));
                Log.i("arkTube", "Migrated");
            }

            // Save migration result
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            editor.putInt("recordedver", version);
            editor.commit();
            Log.i("arkTube", "Migration done to version " + version);
        } catch (Exception exception) {
            Log.e("arkTube", "Migration failed! Forcefully resetting the app", exception);

            if (editor != null) {
                editor.clear().commit();
            } else {
                Log.e("arkTube", "Preference editor is null, cannot reset preferences");
            }

            reportViaAcra(context, exception);
        }
    }

    public static void extractArchive(Context context, InputStream inputStream, String outputPath) {
        try {
            Process decompressor = startDecompressor(context, inputStream);

            ZipInputStream ziStream = new ZipInputStream(new BufferedInputStream(decompressor.getInputStream()));
            ZipEntry entry;
            byte[] buf = new byte[32768];

            Log.d("arkTube", "Device is " + (Utils.isArm64() ? "arm64" : "arm32"));

            FileOutputStream out;
            while ((entry = ziStream.getNextEntry()) != null) {
                String entryName = entry.getName();

                if (entryName.startsWith("arm32/")) {
                    if (Utils.isArm64()) {
                        Log.d("arkTube", "Skipping " + entryName);
                        ziStream.closeEntry();
                        continue;
                    } else {
                        entryName = entryName.substring(6);
                    }
                }

                if (entryName.startsWith("arm64/")) {
                    if (!Utils.isArm64()) {
                        Log.d("arkTube", "Skipping " + entryName);
                        ziStream.closeEntry();
                        continue;
                    } else {
                        entryName = entryName.substring(6);
                    }
                }

                if (entryName.startsWith("common/")) {
                    entryName = entryName.substring(7);
                }

                if (entry.isDirectory()) {
                    new File(outputPath + entryName).mkdirs();
                } else {
                    out = new FileOutputStream(outputPath + entryName);

                    int n;
                    while ((n = ziStream.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }

                    out.close();
                    ziStream.closeEntry();
                }
            }
            ziStream.close();
            decompressor.destroy();
        } catch (Exception ignored) {
        }
    }

    public static Process startDecompressor(Context context, InputStream fileStream) {
        Process decompressor = null;

        try {
            File f;
            InputStream input;
            OutputStream output;

            f = new File(context.getApplicationInfo().dataDir + "/files/bin/dec");
            if (f.exists()) {
                f.delete();
            }

            f = new File(context.getApplicationInfo().dataDir + "/files/bin");
            if (!f.exists()) {
                f.mkdirs();
            }

            int rc;
            input = context.getAssets().open("dec");
            output = new FileOutputStream(context.getApplicationInfo().dataDir + "/files/bin/dec");
            byte[] buf = new byte[32768];
            while ((rc = input.read(buf)) != -1) {
                output.write(buf, 0, rc);
            }
            output.close();
            input.close();

            f = new File(context.getApplicationInfo().dataDir + "/files/bin/dec");
            makeFullyAccessible(f);

            decompressor = Runtime.getRuntime().exec(new String[]{
                    context.getFilesDir().getAbsolutePath() + "/bin/dec",
                    Utils.getApkPath(context)});
            Runnable unxz = new unxzClass(decompressor, fileStream);
            new Thread(unxz).start();
        } catch (Exception ignored) {
        }

        return decompressor;
    }

    public static Uri getFileUri(Context context, File file, String mime) {
        Uri uri;

        try {
            uri = Uri.fromFile(file);

            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            install.setDataAndType(uri, mime);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent installPendingIntent = PendingIntent.getActivity(context,
                    0, install, 0);
        } catch (Exception e) {
            Log.e("arkTube", "Failed to get URI : ", e);
            uri = FileProvider.getUriForFile(context,
                    "com.example.arktube.provider",
                    file);
        }
        Log.v("arkTube", "Returning URI : " + uri.toString());

        return uri;
    }

    public static void deleteWithRetry(File file, Context context) {
        boolean deleted = false;

        for (int i = 0; i < 5; i++) {
            try {
                deleteRecursive(file, context, false);
            } catch (Exception e) {
                Log.e("arkTube", "Failed to remove " + file.getAbsolutePath() + ", trying again");

                try {
                    Thread.sleep(500); // If it couldn't be deleted due to exception, try again after sometime
                } catch (Exception ignored) {
                }
            }

            if (!file.exists()) {
                deleted = true;
                break;
            }
        }

        if (!deleted) {
            Log.e("arkTube", "Failed to remove " + file.getAbsolutePath());
        }
    }

    public static void clearCache(Context context) {
        try {
            File cacheDir = new File(context.getFilesDir().getAbsolutePath() + "/../cache");
            deleteRecursive(cacheDir, context, true);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        } catch (Exception e) {
            Log.e("arkTube", "Failed to get cache path", e);
        }
    }

    public static boolean deleteRecursive(File fileOrDirectory, Context context, boolean checkDate) {
        if (!fileOrDirectory.exists()) {
            return false;
        }

        boolean delete = true;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (delete && deleteRecursive(child, context, checkDate)) {
                    delete = true;
                } else {
                    delete = false;
                }
            }
        }

        if (context != null) {
            if (fileOrDirectory.toString().contains("instant-run")) {
                return delete;
            } else if (checkDate) {
                if (fileOrDirectory.toString().contains("cert.")) {
                    return delete;
                }

                if (fileOrDirectory.lastModified() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5)) { // Don't delete files younger than 5 days
                    return delete;
                }
            }
            Log.d("arkTube", "Removing : " + fileOrDirectory.getAbsolutePath());
        }

        if (delete && fileOrDirectory.delete()) {
            return true;
        }

        return false;
    }

    public static void makeFullyAccessible(File file) {
        file.setReadable(true, true);
        file.setExecutable(true, true);
        file.setWritable(true, true);
    }

    public static boolean ensureDirectory(Context context, final String path, boolean superUser) {
        Process p;
        File dir = new File(path);

        try {
            if (!dir.exists()) {
                if (superUser) {
                    // Single-quote the path so the shell takes it literally
                    String quotedPath = "'" + path.replace("'", "'\\''") + "'";
                    String[] cmd = {"su", "-c", "mkdir -p " + quotedPath};
                    p = Runtime.getRuntime().exec(cmd);
                    p.waitFor();
                    p.destroy();

                    String[] cmd2 = {"su", "-c", "mkdir " + quotedPath};
                    p = Runtime.getRuntime().exec(cmd2);
                    p.waitFor();
                    p.destroy();
                } else {
                    dir.mkdirs();
                }
            }
        } catch (Exception ignored) {
        }

        return dir.exists();
    }

    public static int getPid(Process process) {
        int pid = -1;

        try { // Use reflection since pid field is private
            Field f = process.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            pid = f.getInt(process);
            f.setAccessible(false);
        } catch (Throwable e) {
            Log.e("arkTube", "Failed to get pid : ", e);
        }

        return pid;
    }

    public static boolean isProcessAlive(Process process) {
        try {
            process.exitValue();
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    public static void killProcess(Context context, Process process) {
        try {
            int pid;
            process.destroy();

            int i;
            for (i = 0; i < 10; i++) {
                if (!isProcessAlive(process)) {
                    break;
                }
                try {
                    Thread.sleep(50); // Give some time for process to terminate normally
                } catch (Exception ignored) {
                }
            }

            if (isProcessAlive(process)) {
                Log.w("arkTube", "Process didn't die under 500ms! Calling kill helper...");

                pid = Utils.getPid(process);
                if (pid != -1) { // pid was found
                    Process killer = Runtime.getRuntime().exec(new String[] {context.getFilesDir().getAbsolutePath() + "/bin/kill", Integer.toString(pid)});
                    killer.waitFor();
                    killer.destroy();
                }
            } else {
                Log.v("arkTube", "Process died in " + (i * 50) + "ms");
            }

            process.destroy();
        } catch (Exception ignored) {
        }
    }

    public static class ProcTimeout implements Runnable {
        final public Context context;
        final public Process process;
        final public String label;
        final public int id;
        public ProcTimeout(Context _context, Process _process, String _label, int _id) {
            context = _context;
            process = _process;
            label = _label;
            id = _id;
        }
        @Override
        public void run() {
            int i;
            for (i = 0; i < 60; i++) { // Wait for 1 minute
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                if (!isProcessAlive(process)) { // Process exited
                    return;
                }
            }
            Log.e("arkTube/" + id, label + " process timed out, killing it");

            Utils.killProcess(context, process);
        }
    }

    public static void startProcTimeout(Context context, Process process, String label, int id) {
        Runnable procTimeout = new ProcTimeout(context, process, label, id);
        new Thread(procTimeout).start();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }

        return false;
    }

    public static String getStoragePath(Context context, boolean internal) {
        int currentapiVersion = Build.VERSION.SDK_INT;

        if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
            if (internal) {
                return context.getCacheDir().getAbsolutePath();
            }

            try {
                File[] dirs = context.getExternalFilesDirs("");

                if (dirs.length <= 1) { // No external storage
                    return null;
                }

                if (dirs[1] != null) {
                    if (dirs[1].exists() && dirs[1].canWrite()) {
                        return dirs[1].toString();
                    }
                }
            } catch (Exception e) {
                logException(context, e, -1);
            }
        }

        return null;
    }

    public static boolean canCreateDirectory(final String path) {
        File dir = new File(path);
        boolean success = false;

        if (dir.canWrite() && dir.isDirectory()) {
            String dirName = "." + UUID.randomUUID().toString().toLowerCase().replace("-", "");
            File subdir;

            try {
                subdir = new File(path + "/" + dirName);
                subdir.mkdirs();
                if (subdir.exists() && subdir.isDirectory() && subdir.canWrite()) {
                    success = true;
                    Utils.deleteWithRetry(subdir, null);
                }
            } catch (Exception ignored) {
            }
        }

        return success;
    }

    public static String getApkPath(Context context) {
        String apk = "";

        try {
            apk = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        } catch (Exception e) {
            logException(context, e, -1);
        }

        return apk;
    }

    public static boolean getBooleanPref(String key, Context context, boolean defaultValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(key, defaultValue);
    }

    public static String getStringPref(String key, Context context, String defaultValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String val = sharedPref.getString(key, null);
        if (val == null) {
            return defaultValue;
        } else {
            return val;
        }
    }

    public static boolean hasVp9Codec() {
        try {
            BufferedReader reader;
            if (new File("/system/vendor/etc/media_codecs.xml").exists()) {
                reader = new BufferedReader(new FileReader("/system/vendor/etc/media_codecs.xml"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("video/x-vnd.on2.vp9")) {
                        reader.close();
                        return true;
                    }
                }
                reader.close();
            } else {
                reader = new BufferedReader(new FileReader("/system/etc/media_codecs.xml"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("video/x-vnd.on2.vp9")) {
                        reader.close();
                        return true;
                    }
                }
                reader.close();
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public static boolean isPackageEnabled(String pkg, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            if (info.enabled) {
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public static boolean canHandleIntent(Intent intent, Context context) {
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static class checkUpdatesClass implements Runnable { // Update notifier
        public final Activity activity;

        public checkUpdatesClass(Activity _activity) {
            activity = _activity;
        }

        public final void checkEmergencyMessage(Context context) {
            try {
                Scanner sc = new Scanner(new URL("https://www.arktube.example/arktube/emergmsg").openStream(), "UTF-8");
                String raw = sc.useDelimiter("\\A").next();
                sc.close();
                JsonObject json = JsonParser.parseString(raw).getAsJsonObject();

                String uuid = json.get("uuid").getAsString();
                int limit = json.get("time").getAsInt();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();

                int count = sharedPref.getInt("emerg" + uuid, 0);

                if (count >= limit) {
                    return;
                } else {
                    editor.putInt("emerg" + uuid, count + 1);
                    editor.apply();
                }

                String msg;
                if (json.get(Locale.getDefault().getLanguage()) == null) { // English
                    msg = json.get("en").getAsString().replace("\\n", "\n");
                } else {
                    msg = json.get(Locale.getDefault().getLanguage()).getAsString().replace("\\n", "\n");
                }

                NotificationManager notificationManager =
                        (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder notificationBuilder
                        = new Notification.Builder(context);

                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                if (json.get("url") != null) {
                    browserIntent.setData(Uri.parse(json.get("url").getAsString()));
                    PendingIntent app = PendingIntent.getActivity(context,
                            0, browserIntent, 0);
                    notificationBuilder.setContentIntent(app);
                    notificationBuilder.setAutoCancel(false);
                }

                notificationBuilder.setContentText(msg);
                notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(msg));

                notificationBuilder.setSmallIcon(R.mipmap.ic_alert);

                notificationBuilder.setOngoing(false);
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                notificationManager.notify(3, notificationBuilder.build());
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {
            try {
                Context context = activity;
                checkEmergencyMessage(context);

                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;

                Scanner sc;

                sc = new Scanner(new URL("https://www.arktube.example/arktube/latestversion").openStream(), "UTF-8");
                String latestVersion = sc.useDelimiter("\\A").next().replace("\n", "");
                sc.close();
                Integer.parseInt(latestVersion.replace(".", "")); // Throws if the version isn't numeric

                int versionCode = pInfo.versionCode;
                int latestVersionCode;

                sc = new Scanner(new URL("https://www.arktube.example/arktube/latestcode").openStream(), "UTF-8");
                String raw = sc.useDelimiter("\\A").next().replace("\n", "");
                sc.close();
                latestVersionCode = Integer.parseInt(raw);

                int shouldDie;
                sc = new Scanner(new URL("https://www.arktube.example/arktube/criticalcode").openStream(), "UTF-8");
                raw = sc.useDelimiter("\\A").next().replace("\n", "");
                sc.close();
                shouldDie = Integer.parseInt(raw);

                if (version.equals(latestVersion) || latestVersionCode <= versionCode) { // Same version or we're ahead. Quitting
                    return;
                }

                acraEnabled = false;

                String changelogs[];

                sc = new Scanner(new URL("https://www.arktube.example/arktube/changelog").openStream(), "UTF-8");
                String jsonStr = sc.useDelimiter("\\A").next();
                sc.close();
                JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
                if (json.get(Locale.getDefault().getLanguage()) == null) { // English
                    changelogs = json.get("en").getAsString().split("\\\\n");
                } else {
                    changelogs = json.get(Locale.getDefault().getLanguage()).getAsString().split("\\\\n");
                }

                for (int i = 0; i < changelogs.length; i++) {
                    changelogs[i] = " \u2022 " + changelogs[i];
                }

                NotificationManager notificationManager =
                        (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder notificationBuilder
                        = new Notification.Builder(context);

                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                if (canResolveUri(context, "onestore://common/product/bg_update/0000696950") && !isPackageEnabled(Download.decodeWithSignature(context, ""), context)) {
                    browserIntent.setData(Uri.parse("onestore://common/product/bg_update/0000696950"));
                    PendingIntent app = PendingIntent.getActivity(context,
                            0, browserIntent, 0);
                    notificationBuilder.setContentIntent(app);
                } else if (isPackageEnabled(Download.decodeWithSignature(context, ""), context)) {
                    browserIntent.setData(Uri.parse("https://www.arktube.example/browse/arktube"));
                    PendingIntent app = PendingIntent.getActivity(context,
                            0, browserIntent, 0);
                    notificationBuilder.setContentIntent(app);
                }

                String updateContent = String.format(context.getString(R.string.updateavail),
                        latestVersion);
                notificationBuilder.setContentText(updateContent);
                notificationBuilder.setStyle(new Notification.BigTextStyle()
                        .bigText(
                                updateContent + "\n"
                                + StringUtils.join(changelogs, "\n")));

                notificationBuilder.setSmallIcon(R.mipmap.ic_alert);

                notificationBuilder.setOngoing(false);
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                notificationManager.notify(2, notificationBuilder.build());

                if (shouldDie > pInfo.versionCode) { // Self destruction
                    KeyListener.update(false, false, context);
                    activity.finishAffinity();
                    System.exit(0);
                    System.runFinalization();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } catch (Exception ignored) {
                acraEnabled = true;
            }
        }
    }

    public static void checkForUpdates(Activity activity) {
        Runnable update = new checkUpdatesClass(activity);
        new Thread(update).start();
    }

    public static boolean canResolveUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PackageManager pm = context.getPackageManager();
        return (pm.resolveActivity(intent, 0) != null);
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;

        for (Integer e : list) {
            ret[i++] = e.intValue();
        }

        return ret;
    }

    public static String sanitizeFileName(String filename) {
        char chars[] = filename.toCharArray();
        String strToReplace;
        for(int i=0; i<chars.length; i++) {
            if (chars[i] == '?' || chars[i] <= 31 || chars[i] == 127) {
                chars[i] = 0;
            } else if (chars[i] == '\\'
                    || chars[i] == '/'
                    || chars[i] == '*'
                    || chars[i] == '<'
                    || chars[i] == '>'
                    || chars[i] == '|') {
                chars[i] = '_';
            } else if (chars[i] == '\"') {
                chars[i] = '\'';
            }
        }
        strToReplace = new String(chars);
        strToReplace = strToReplace.replace(":", " -");
        strToReplace = strToReplace.replace("\u0000","");

        if (!filename.equals(strToReplace)) {
            Log.d("arkTube", "Sanitized \"" + filename + "\" to \"" + strToReplace + "\"");
        }

        return strToReplace;
    }

    public static int nextId(int num) {
        synchronized (randomLock) {
            if (randomBase == 0) {
                long rand;
                do {
                    rand = System.currentTimeMillis() * (long) (Math.random() * 1000);
                    rand ^= (rand << 21);
                    rand ^= (rand >>> 35);
                    rand ^= (rand << 4);

                    if (rand < 0) {
                        rand = -rand;
                    }

                    randomBase = (int) (rand % 65535);
                } while (randomBase <= 2);
            }
        }

        return num + randomBase;
    }

    public static void onActivityCountChanged(Context context, boolean activityAdded) {
        synchronized (activityLock) {
            if (activityAdded) {
                activityCount++;
            } else {
                activityCount--;
            }
        }

        Log.d("arkTube", "Activities count: " + activityCount);

        scheduleOpportunisticKill(context);
    }

    public static class opportunisticKillClass implements Runnable {
        public final Context context;
        public final long startTime;

        public opportunisticKillClass(Context _context, long _startTime) {
            context = _context;
            startTime = _startTime;
        }

        @Override
        public void run() {
            try {
                try {
                    Thread.sleep(5000);
                } catch (Exception ignored) {
                }

                if (lastActivityTime != startTime) {
                    return;
                }

                if (Download.activeDownloads != 0 ||
                        Download.pendingTitles != 0 ||
                        PlaylistHandler.startingCount != 0 ||
                        PlaylistHandler.notiThreadCount != 0 ||
                        activityCount != 0 ||
                        RequestPermission.permissionPending ||
                        acraPending ||
                        Download.bound) {
                    return;
                }

                Utils.clearCache(context);

                Log.i("arkTube", "");
                System.exit(0);
                System.runFinalization();
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception ignored) {
            }
        }
    }

    public static void scheduleOpportunisticKill(Context context) {
        long startTime = System.currentTimeMillis();
        lastActivityTime = startTime;

        Runnable runnable = new opportunisticKillClass(context, startTime);
        new Thread(runnable).start();
    }

    public static void finishActivity(Activity activity) {
        if (activity != null) {
            try {
                activity.finish();
                Log.i("arkTube", "Finished activity : " + activity.getLocalClassName());
            } catch (Exception ignored) {
            }
        }
    }

    public static String fixUrl(Context context, String url, int id) {
        String sanitizedUrl = url.substring(url.indexOf("youtu"), url.length());
        if (!sanitizedUrl.startsWith("http")) {
            sanitizedUrl = "https://" + sanitizedUrl;
        }
        if (!url.equals(sanitizedUrl)) {
            Log.i("arkTube/" + id, "Fixed URL: " + url + " to: " + sanitizedUrl);
        }

        return sanitizedUrl;
    }

    public static boolean isChannelOrPlaylistUrl(String url) {
        if (url.contains("list=") || url.contains("/channel/") || url.contains("/user/")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNumeric(String input) {
        boolean numeric = true;

        try {
            Integer.parseInt(input);
        } catch(Exception e) {
            numeric = false;
        }

        return numeric;
    }

    public static String getAppSignature(Context context, final String packageName) {
        Signature[] signatures;
        String base64 = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);

            signatures = packageInfo.signatures;

            for (final Signature signature : signatures) {
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                base64 = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
            }
        } catch (Exception ignored) {
        }

        return base64.trim();
    }
}
