package com.brabefen.arktube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;

/**
 * The app's start and settings screen: sends a first start through the intro, installs the
 * downloader toolkit, and lets the user choose the download folders.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatPreferenceActivity {

    public static volatile boolean bootstrapInstalling = false;
    public static volatile boolean bootstrapAttempted = false;

    /** Folder picker requests, apart from SAFHelper's 134. */
    public static final int PICK_AUDIO_PATH = 135;
    public static final int PICK_VIDEO_PATH = 136;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCountChanged(this, true);

        if (!Utils.getBooleanPref("appintro2", this, false)) {
            // Intro's Done comes back here
            launch(this, Intro.class);
            return;
        }

        installBootstrap(this, false);

        if (IntroForDoze.redirectToDozeIntroIfNeeded(this, this))
            return;

        addPreferencesFromResource(R.xml.settings);

        for (final boolean audio : new boolean[] {true, false}) {
            Preference folder = findPreference(audio ? "dlpatha" : "dlpathv");
            folder.setSummary(getDownloadPath(this, audio));
            folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    pickDownloadPath(MainActivity.this, audio, preference);
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.onActivityCountChanged(this, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        handleActivityResult(this, requestCode, resultCode, data,
                findPreference(requestCode == PICK_AUDIO_PATH ? "dlpatha" : "dlpathv"));
    }

    /** True while the intro has not been completed or the toolkit is not installed yet. */
    public static boolean needsSetup(Context context) {
        return !Utils.getBooleanPref("appintro2", context, false) || !isBootstrapInstalled(context);
    }

    public static boolean isUpdating() {
        return bootstrapInstalling;
    }

    public static void launch(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static String getDownloadPath(Context context, boolean audio) {
        return Utils.getStringPref(audio ? "dlpatha" : "dlpathv", context,
                Environment.getExternalStoragePublicDirectory(
                        audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES).getAbsolutePath());
    }

    /** The settings entry, if any, is updated from the result in handleActivityResult. */
    public static void pickDownloadPath(Activity activity, boolean audio, Preference preference) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                audio ? PICK_AUDIO_PATH : PICK_VIDEO_PATH);
    }

    /**
     * 0: not a picker request; -1: cancelled; 1: folder stored; 2: folder stored, but it cannot be
     * written directly, so ExtIntro asks for SD card access.
     */
    public static int handleActivityResult(Activity activity, int requestCode, int resultCode,
                                           Intent data, Preference preference) {
        if (requestCode != PICK_AUDIO_PATH && requestCode != PICK_VIDEO_PATH)
            return 0;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return -1;

        // A tree id is "<volume>:<path>"; the primary volume is the external storage directory
        String[] tree = DocumentsContract.getTreeDocumentId(data.getData()).split(":", 2);
        String root = "primary".equals(tree[0]) ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + tree[0];
        String path = (tree.length < 2 || tree[1].isEmpty()) ? root : root + "/" + tree[1];

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(requestCode == PICK_AUDIO_PATH ? "dlpatha" : "dlpathv", path).apply();
        Log.i("arkTube", "Download folder set : " + path);
        if (preference != null)
            preference.setSummary(path);

        if (!canWriteDirectly(activity) && !Utils.canCreateDirectory(path)) {
            activity.startActivity(new Intent(activity, ExtIntro.class));
            return 2;
        }
        return 1;
    }

    /** True where no SAF grant is ever needed. */
    public static boolean canWriteDirectly(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isRootMode(context);
    }

    public static boolean isRootMode(Context context) {
        return Utils.getBooleanPref("rootmode", context, false);
    }

    private static boolean isBootstrapInstalled(Context context) {
        return new File(context.getFilesDir(), "bin/download").exists();
    }

    /**
     * Extracts the downloader toolkit from the assets into files/ on a thread; bootstrapInstalling
     * is set before this returns and cleared when the toolkit is in place.
     */
    public static void installBootstrap(Context context, boolean force) {
        if ((!force && isBootstrapInstalled(context)) || bootstrapInstalling)
            return;
        if (force)
            bootstrapAttempted = true;
        bootstrapInstalling = true;

        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filesDir = appContext.getFilesDir().getAbsolutePath();
                    Utils.extractArchive(appContext, appContext.getAssets().open("bootstrap.zip.xz"), filesDir + "/");

                    File[] programs = new File(filesDir + "/bin").listFiles();
                    if (programs != null) {
                        for (File program : programs)
                            Utils.makeFullyAccessible(program);
                    }
                    Log.i("arkTube", "Bootstrap installed");
                } catch (Exception e) {
                    Utils.logException(appContext, e, -1);
                }
                bootstrapInstalling = false;
            }
        }).start();
    }
}
