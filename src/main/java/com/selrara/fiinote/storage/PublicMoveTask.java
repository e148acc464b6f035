/*
 * Moves the notes from the private sourceDir to the external storage root as a background task run
 * by a progress dialog. performMove copies sourceDir/fiinote into fiinote_temp/fiinote_home on
 * external storage and polls cancelCheck, so a cancelled or failed copy changes nothing at the
 * destination. Only then are the external add-on and sync folders replaced by copies from
 * sourceDir. The external fiinote folder is then swapped for the staged copy by a rename, and
 * sourceDir is deleted. onPostExecute restores the cached storage mode and reports the result.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.sync.DataFlusher;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

final class PublicMoveTask implements BackgroundTask {
    final File sourceDir;
    final CancelChecker cancelCheck;
    final Activity activity;

    PublicMoveTask(File sourceDir, CancelChecker cancelCheck, Activity activity) {
        this.sourceDir = sourceDir;
        this.cancelCheck = cancelCheck;
        this.activity = activity;
    }

    private Boolean performMove() {
        DataFlusher.flush();
        // While this is -1, resolveStorageMode checks the disk on each call and markStorageMode
        // caches nothing.
        StoragePaths.storageMode = -1;
        File tempDir = new File(StoragePaths.getTempDir(), "fiinote_home");
        ViewUtils.deleteRecursive(tempDir);
        tempDir.mkdirs();
        try {
            // Checked again so that a late cancel still stops before any external folder is
            // deleted.
            if (!ViewUtils.copyFiles(new File(sourceDir, "fiinote"), new File(tempDir, "fiinote"), true, cancelCheck) || StoragePaths.moveAborted) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        ViewUtils.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "fiinote_3rdparty"));
        // Copied with no cancel check and an unchecked result, after the old external folder has
        // been removed.
        ViewUtils.copyFiles(new File(sourceDir, "fiinote_3rdparty"), new File(Environment.getExternalStorageDirectory(), "fiinote_3rdparty"), true, null);
        ViewUtils.deleteRecursive(new File(Environment.getExternalStorageDirectory(), ".fiinote_sync"));
        ViewUtils.copyFiles(new File(sourceDir, ".fiinote_sync"), new File(Environment.getExternalStorageDirectory(), ".fiinote_sync"), true, null);
        ViewUtils.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "fiinote"));
        // The copy is staged under the same external root as its destination so a rename can
        // finish the move; if the rename fails, sourceDir is kept.
        if (!new File(tempDir, "fiinote").renameTo(new File(Environment.getExternalStorageDirectory(), "fiinote"))) {
            return false;
        }
        // When sourceDir is the home folder, as moveHomeToExternal passes it, removing it makes
        // resolveStorageMode report external storage from now on.
        ViewUtils.deleteRecursive(sourceDir);
        return true;
    }

    @Override
    public final Object doInBackground() {
        return performMove();
    }

    @Override
    public final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // 0 is neither cached value, so the next resolveStorageMode call checks the disk again.
        StoragePaths.storageMode = 0;
        if (result != null) {
            if (result) {
                // The stored path is the external root, where PrivateMoveTask stores null.
                AppSettings.setStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
                ViewUtils.newDialogBuilder((Context) activity).setTitle(R.string.prompt)
                        .setMessage(activity.getString(R.string.save_move_tip0).replace("%s",
                                activity.getString(StoragePaths.resolveStorageMode(true) == 0 ? R.string.priv_save : R.string.pub_save)))
                        .setCancelable(false).setNegativeButton(android.R.string.ok, new StorageTipClickListener(activity)).show();
            } else if (!StoragePaths.moveAborted) {
                Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
            }
        } else if (!StoragePaths.moveAborted) {
            Toast.makeText(activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
        }
    }
}
