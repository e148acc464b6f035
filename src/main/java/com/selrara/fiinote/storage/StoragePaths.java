/*
 * Decides whether the app's folders live under a private home folder inside the app's files folder
 * or at the external storage root, and builds the data paths from that choice. resolveStorageMode
 * checks whether the home folder exists and caches the answer in storageMode; getStoragePath and
 * the getters built on it go through it. initPaths or getHomeDir with a Context points dataDir at
 * the real files folder. The two move methods start the background tasks that switch between the
 * locations, and these share the moveAborted flag with their cancel listener and checker.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.ProgressDialog;

import java.io.File;

public final class StoragePaths {
    public static final File externalDir;
    public static final String externalRootPath;
    private static String homeDir;
    /**
     * Cache for resolveStorageMode: 1 means home is in use, 2 means external, 0 means not yet
     * known, and -1 turns caching off (during a move or with the fallback data path). It uses
     * different numbers from resolveStorageMode's result.
     */
    public static int storageMode;
    /**
     * The app files folder that holds the home folder; it is null until the first call to
     * resolveStorageMode, getHomeDir or initPaths.
     */
    static String dataDir;
    /**
     * Set by the cancel button listeners and polled by the move tasks; the move methods clear it
     * before starting.
     */
    static boolean moveAborted;

    static {
        externalDir = Environment.getExternalStorageDirectory();
        externalRootPath = externalDir + "/";
        storageMode = 0;
        moveAborted = false;
    }

    public static String getStoragePath() {
        // homeDir ends in '/', as externalRootPath does, so callers can append folder names
        // directly.
        return resolveStorageMode(false) == 0 ? homeDir : externalRootPath;
    }

    public static String getTemplatePath(Context context) {
        // Environment.isExternalStorageRemovable needs Gingerbread, so older systems get the real
        // path instead of a label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return getThirdPartyPath();
        }
        if (resolveStorageMode(false) == 0) {
            return new File(homeDir) + "/fiinote_3rdparty";
        }
        // For external storage, the path shown starts with a readable label for the card instead
        // of the real root.
        String prefix = Environment.isExternalStorageRemovable() ? context.getString(R.string.ext_sdcard) : context.getString(R.string.int_sdcard);
        return prefix + "/fiinote_3rdparty";
    }

    public static void moveHomeToExternal(Activity activity) {
        // Taken before the dialog so the task gets the resolved home folder as its source.
        File homeDirFile = getHomeDir(activity);
        ProgressDialog<Boolean> progress = new ProgressDialog<>(activity, R.string.prompt_processing, -1, null);
        // Cleared so that an abort from an earlier move does not cancel this one at once.
        moveAborted = false;
        PublicMoveCheck check = new PublicMoveCheck();
        DialogHelper.addCancelButton(activity, progress, new PublicMoveClickListener(progress));
        progress.setTask(new PublicMoveTask(homeDirFile, check, activity));
        progress.show();
    }

    public static void moveExternalToDir(Activity activity, File targetDir) {
        ProgressDialog<Boolean> progress = new ProgressDialog<>(activity, R.string.prompt_processing, -1, null);
        // Cleared so that an abort from an earlier move does not cancel this one at once.
        moveAborted = false;
        PrivateMoveCheck check = new PrivateMoveCheck();
        DialogHelper.addCancelButton(activity, progress, new PrivateMoveClickListener(progress));
        progress.setTask(new PrivateMoveTask(check, targetDir, activity));
        progress.show();
    }

    /**
     * Records the mode without touching the disk: true for the private home, false for external
     * storage. It has no effect while storageMode is -1.
     */
    public static void markStorageMode(boolean home) {
        if (home) {
            if (storageMode != -1) {
                storageMode = 1;
            }
        } else if (storageMode != -1) {
            storageMode = 2;
        }
    }

    // 0 when the private home directory is in use, 1 for external storage
    public static int resolveStorageMode(boolean force) {
        // On the first call this points at the fixed fallback files folder and sets storageMode to
        // -1, so the disk is checked without caching. Example afterwards: initPaths sets 0, the
        // next call finds home present, stores 1 and returns 0, and later calls return 0 from the
        // cache.
        if (dataDir == null) {
            storageMode = -1;
            dataDir = Environment.getDataDirectory() + "/data/com.selrara.fiinote/files";
            homeDir = new File(dataDir, "home") + "/";
        } else if (!force) {
            if (storageMode == 1) {
                return 0;
            }
            if (storageMode == 2) {
                return 1;
            }
        }
        
        File home = new File(homeDir);
        if (home.exists()) {
            if (storageMode != -1) {
                storageMode = 1;
            }
            return 0;
        } else {
            if (storageMode != -1) {
                storageMode = 2;
            }
            return 1;
        }
    }

    public static String getSyncPath() {
        return getStoragePath() + ".fiinote_sync/";
    }

    public static String getHomePath(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return getNotesPath();
        }
        if (resolveStorageMode(false) == 0) {
            return new File(homeDir) + "/fiinote";
        }
        String prefix = Environment.isExternalStorageRemovable() ? context.getString(R.string.ext_sdcard) : context.getString(R.string.int_sdcard);
        return prefix + "/fiinote";
    }

    public static String getTempSyncPath() {
        return getStoragePath() + ".fiinote_sync/temp/";
    }

    public static String getThirdPartyPath() {
        return getStoragePath() + "fiinote_3rdparty/";
    }

    public static File getHomeDir(Context context) {
        // This also runs while storageMode is -1, during a move too, and then sets it back to 0.
        if (dataDir == null || storageMode == -1) {
            if (context != null) {
                File dir = context.getFilesDir();
                if (dir != null) {
                    dataDir = dir.getAbsolutePath();
                    homeDir = new File(dataDir, "home") + "/";
                    storageMode = 0;
                }
            }
        }
        // Without a usable Context, the fixed fallback path is used and caching stays off.
        if (dataDir == null) {
            dataDir = Environment.getDataDirectory() + "/data/com.selrara.fiinote/files";
            homeDir = new File(dataDir, "home") + "/";
            storageMode = -1;
        }
        return new File(homeDir);
    }

    /**
     * Does the same as the first half of getHomeDir, without the fallback or a return value.
     */
    public static void initPaths(Context context) {
        if (dataDir == null || storageMode == -1) {
            if (context != null) {
                File dir = context.getFilesDir();
                if (dir != null) {
                    dataDir = dir.getAbsolutePath();
                    homeDir = new File(dataDir, "home") + "/";
                    storageMode = 0;
                }
            }
        }
    }

    public static String getNotesPath() {
        return getStoragePath() + "fiinote/";
    }

    /**
     * Always under the external root, unlike getTempPath, which follows the storage mode.
     */
    public static File getTempDir() {
        return new File(externalRootPath + "fiinote_temp");
    }

    public static String getTempPath() {
        return getStoragePath() + "fiinote_temp/";
    }

    public static String getEmotionPath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_emotion/";
    }

    public static String getTemplatePath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_template/";
    }

    public static String getMarketTemplatePath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_template/market/";
    }

    public static String getHeaderImagePath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_hb/hb.jpg";
    }

    public static String getGifPath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_gif/";
    }

    public static String getBackgroundPath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_template/background/";
    }

    public static String getFontsPath() {
        return getStoragePath() + "fiinote_3rdparty/fiinote_template/fonts/";
    }

    public static int getStorageMode() {
        // Returns resolveStorageMode's 0 or 1, not the cached storageMode value.
        return resolveStorageMode(false);
    }

    public static File getNotesDir() {
        // getNotesDir and getSyncDir always point at the external root, whatever the mode.
        return new File(externalRootPath + "fiinote/");
    }

    public static File getSyncDir() {
        return new File(externalRootPath + ".fiinote_sync/");
    }

    /**
     * Id of the page the guides are shown on again: the page open in the editor, or with orLast
     * the last page of the current book when none is open (null when the book is empty).
     */
    public static String getGuideNote(boolean orLast) {
        if (AppSettings.currentNote != null) {
            return AppSettings.currentNote.id;
        }
        if (!orLast || AppSettings.currentBook == null) {
            return null;
        }
        NoteEntry last = NoteStorage.storeFor(AppSettings.currentBook).getLastNote(NoteStorage.pathTail(AppSettings.currentBook));
        return last == null ? null : last.id;
    }

    /**
     * Page folders (*.notz) on disk in the notes, archive and trash stores.
     */
    public static int getRecoverCount() {
        int n = 0;
        for (String store : new String[]{"notes", "archive", "trash"}) {
            File[] dirs = new File(getNotesPath() + store).listFiles();
            // listFiles gives null when the folder is missing or cannot be listed.
            if (dirs == null) continue;
            for (File d : dirs) {
                if (d.isDirectory() && d.getName().endsWith(".notz")) n++;
            }
        }
        return n;
    }
}
