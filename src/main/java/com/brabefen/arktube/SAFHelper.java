/*
 * Lets the user pick a Storage Access Framework directory tree, stores its URI in default shared
 * preferences, and copies finished files into that tree on a background thread. requestSafAccess
 * clears the stored URI and opens the picker, and onSafResult takes persistable permissions and
 * saves the chosen tree. isUsingSaf and findRootMountPoint relate that tree to a file system path,
 * which createDirectories uses to rebuild a target directory inside the tree. copyToExternal seeds
 * a per-id byte counter and starts copyToExtClass, which updates bytesCopied while copying and
 * marks copyFinished when it ends.
 */
package com.brabefen.arktube;

import android.support.v4.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@SuppressLint("NewApi")
public class SAFHelper {
    /**
     * Shared progress state keyed by the copy id: an id's entry here becomes true when its copy
     * thread ends, whether the copy succeeded or failed.
     */
    public static SparseBooleanArray copyFinished = new SparseBooleanArray();
    /**
     * Created lazily by copyToExternal; each id's count starts at 0 and grows with every chunk
     * written.
     */
    public static SparseLongArray bytesCopied = null;

    public static void requestSafAccess(Activity activity) {
        // Clearing the old location first means a cancelled picker leaves no tree stored.
        saveSafLocation(activity, null, true);
        Log.i("arkTube", "Requesting SAF");
        activity.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 134);
    }

    public static void onSafResult(Activity activity,
                                   int requestCode, int resultCode, Intent resultData) {
        // Only a successful pick is handled; any other result leaves the preference that
        // requestSafAccess cleared.
        if (resultCode == Activity.RESULT_OK) {
            Log.i("arkTube", "Returning from SAF");
            Uri uri = resultData.getData();
            DocumentFile safDir = DocumentFile.fromTreeUri(activity, uri);

            // Persist access permissions.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Persistable read and write grants keep the tree URI usable after the app restarts,
            // so the stored string stays valid.
            activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

            saveSafLocation(activity, safDir, false);
        }
    }

    /**
     * With clean set, safDocument is ignored and may be null; otherwise its URI string is stored
     * under the same key that getSafLocation reads.
     */
    public static void saveSafLocation(Context context, DocumentFile safDocument, boolean clean) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if (clean) {
            editor.remove("SAFlocation");
        } else {
            String SAFloc = safDocument.getUri().toString();
            Log.i("arkTube", "From SAF : " + SAFloc);
            editor.putString("SAFlocation", SAFloc);
        }
        editor.apply();
    }

    public static String getSafLocation(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("SAFlocation", "");
    }

    public static boolean isUsingSaf(Context context, boolean audio) {
        // Storage the app can write directly needs no SAF.
        if (MainActivity.canWriteDirectly(context))
            return false;

        try {
            String downloadPath = MainActivity.getDownloadPath(context, audio);
            String internalSdcard = Utils.getStoragePath(context, false);
            // True only when the download path lies under the SAF root found on disk but not under
            // the internal storage prefix; a null root from findRootMountPoint throws here and
            // yields false through the catch.
            return (downloadPath.startsWith(findRootMountPoint(context))
                    && !downloadPath.startsWith(internalSdcard.substring(0, internalSdcard.length() - 6)));
        } catch (Exception e) {
            return false;
        }
    }

    public static String findRootMountPoint(Context context) {
        /*
         * Finds the file system directory that matches the SAF tree's root:
         * a temp file is created through SAF, then the storage path is walked
         * upwards until that file (with or without an appended extension)
         * is visible there.
         */
        try {
            DocumentFile curDir = DocumentFile.fromTreeUri(context, Uri.parse(getSafLocation(context)));

            String tmpName = "." + UUID.randomUUID().toString().toLowerCase().replace("-", "");
            // Without write access no probe file can be created, so no mount point can be found.
            if (!curDir.canWrite())
                return null;

            DocumentFile tmpFile = curDir.createFile("text/plain", tmpName);
            String dirPath = Utils.getStoragePath(context, false);
            File tmp = new File(dirPath + "/" + tmpName);
            File tmpExt = new File(dirPath + "/" + tmpName + ".txt");

            // getParent returns null past the file system root, which ends the loop; for example,
            // starting at /a/b with the probe visible only in /a, the loop checks /a/b, then /a,
            // and stops there.
            while (!tmp.exists() && !tmpExt.exists() && dirPath != null && !dirPath.isEmpty()) {
                dirPath = new File(dirPath).getParent();
                tmp = new File(dirPath + "/" + tmpName);
                tmpExt = new File(dirPath + "/" + tmpName + ".txt");
            }
            // The probe is removed before the null check, so it is deleted whether or not a match
            // was found.
            tmpFile.delete();

            if (dirPath == null || dirPath.isEmpty())
                return null;

            Log.i("arkTube", "getRootMountPointForSAF: returning " + dirPath);
            return dirPath;
        } catch (Exception e) {
            return null;
        }
    }

    public static void copyToExternal(Context context,
                                      ContentResolver resolver,
                                      String input,
                                      String output,
                                      String mime,
                                      int id) {
        if (bytesCopied == null)
            bytesCopied = new SparseLongArray();

        // Resetting the count to 0 before the thread starts lets a reused id report fresh
        // progress.
        bytesCopied.put(id, 0);

        // Returns at once; the copy runs on its own thread.
        new Thread(new copyToExtClass(context, resolver, input, output, mime, id)).start();
    }

    /**
     * Maps a file system directory to a DocumentFile inside the SAF tree, creating missing levels;
     * UriDir is the file system path of the tree root and fullDirName must lie under it. For
     * example, UriDir /m with fullDirName /m/a/b gives Dirs [a, b], so a and then b are created as
     * needed and the DocumentFile for b is returned.
     */
    public static DocumentFile createDirectories(String fullDirName, String safDirStr, String UriDir, Context context, int id) {
        if (fullDirName.equals(UriDir)) {
            return DocumentFile.fromTreeUri(context, Uri.parse(safDirStr));
        }

        DocumentFile curDir;
        // Stripping the root prefix leaves the relative path, whose segments are walked one level
        // at a time.
        String[] Dirs = fullDirName.replaceFirst(UriDir + "/", "").split("/");
        Log.v("arkTube/" + id, "SAF: createDirUsingUri: fullDirName = " + fullDirName);
        Log.v("arkTube/" + id, "SAF: createDirUsingUri: UriDir = " + UriDir);
        Log.v("arkTube/" + id, "SAF: createDirUsingUri: treeUri = " + safDirStr);

        curDir = DocumentFile.fromTreeUri(context, Uri.parse(safDirStr));
        String path = UriDir;

        int i;
        for (i = 0; i < Dirs.length; i++) {
            Log.v("arkTube/" + id, "SAF: createDirUsingUri: Dirs[i] = " + Dirs[i]);
            path += "/" + Dirs[i];
            Log.v("arkTube/" + id, "SAF: createDirUsingUri: path = " + path);
            File tmp = new File(path);
            // Existence is checked through the file system path, while creation goes through SAF.
            if (!tmp.exists()) {
                curDir.createDirectory(Dirs[i]);
            }

            // Moving into the child after each step keeps curDir on the deepest level reached.
            curDir = curDir.findFile(Dirs[i]);
        }

        return curDir;
    }

    /**
     * Background task that copies one local file into the SAF directory that mirrors targetDir,
     * reporting progress under slot.
     */
    public static class copyToExtClass implements Runnable {
        public final Context context;
        public final ContentResolver resolver;
        public final String inputPath;
        public final String targetDir;
        public final String mimeType;
        public final int slot;

        public copyToExtClass(Context context,
                              ContentResolver resolver,
                              String input,
                              String output,
                              String mime,
                              int id) {
            this.context = context;
            this.resolver = resolver;
            this.inputPath = input;
            this.targetDir = output;
            this.mimeType = mime;
            this.slot = id;
        }

        @Override
        public void run() {
            try {
                Log.i("arkTube/" + slot, "SAF: saving to " + targetDir + "/" + new File(inputPath).getName());
                InputStream inStream = new FileInputStream(new File(inputPath));
                // The root mount point maps targetDir onto the SAF tree, and the new file keeps
                // the input file's name.
                DocumentFile newDir = createDirectories(targetDir,
                        getSafLocation(context),
                        findRootMountPoint(context),
                        context, slot);
                DocumentFile newFile = newDir.createFile(mimeType, new File(inputPath).getName());
                OutputStream newFileStream = resolver.openOutputStream(newFile.getUri());

                // A null stream is turned into an exception so it follows the same logging path as
                // other failures.
                if (newFileStream == null) {
                    Log.e("arkTube", "SAF : OutputStream is null!");
                    Log.e("arkTube", "SAF : input : " + inputPath);
                    Log.e("arkTube", "SAF : newFile : " + newFile.toString());
                    throw new Exception();
                }

                // Copies in 128 KiB chunks, adding each chunk's length to this slot's counter.
                byte[] buf = new byte[1024 * 128];
                int len;
                while ((len = inStream.read(buf)) != -1) {
                    newFileStream.write(buf, 0, len);

                    SAFHelper.bytesCopied.put(slot, SAFHelper.bytesCopied.get(slot) + len);
                }
                inStream.close();
                newFileStream.close();
            } catch (Exception e) {
                Utils.logException(context, e, slot);
            }
            // Set outside the try so the finished flag is raised even after a failure.
            SAFHelper.copyFinished.put(slot, true);
        }
    }
}
