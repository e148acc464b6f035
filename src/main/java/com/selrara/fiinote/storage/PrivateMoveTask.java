/*
 * Moves the notes from external storage into targetDir as a background task run by a progress
 * dialog. performMove copies the external fiinote folder into a home.bak scratch folder and polls
 * cancelCheck while it does. Only after a full copy does it delete targetDir and rename the
 * scratch folder onto it. The old external folder is then parked under the external fiinote_temp
 * folder, and the add-on and sync folders are copied across. onPostExecute then restores the
 * cached storage mode and reports the result.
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

final class PrivateMoveTask implements BackgroundTask {
    final CancelChecker cancelCheck;
    final File targetDir;
    final Activity activity;

    PrivateMoveTask(CancelChecker cancelCheck, File targetDir, Activity activity) {
        this.cancelCheck = cancelCheck;
        this.targetDir = targetDir;
        this.activity = activity;
    }

    private Boolean performMove() {
        DataFlusher.flush();
        // While this is -1, markStorageMode caches nothing and resolveStorageMode checks the disk
        // on each call as files move.
        StoragePaths.storageMode = -1;
        File tempDir = new File(StoragePaths.dataDir, "home.bak");
        ViewUtils.deleteRecursive(tempDir);
        tempDir.mkdirs();
        try {
            // The abort flag is read again so that a cancel landing after the copy still stops
            // before anything is deleted.
            if (!ViewUtils.copyFiles(new File(Environment.getExternalStorageDirectory(), "fiinote"), new File(tempDir, "fiinote"), true, cancelCheck) || StoragePaths.moveAborted) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        ViewUtils.deleteRecursive(targetDir);
        if (!tempDir.renameTo(targetDir)) {
            return false;
        }
        // the old external notes are kept in the temp directory
        tempDir = StoragePaths.getTempDir();
        tempDir.mkdirs();
        ViewUtils.deleteRecursive(new File(tempDir, "fiinote"));
        // The return value is ignored, so a failed rename leaves the old folder where it was and
        // does not fail the move.
        new File(Environment.getExternalStorageDirectory(), "fiinote").renameTo(new File(tempDir, "fiinote"));
        // These copies run with no cancel check and their results are not checked, so they do not
        // decide success.
        ViewUtils.copyFiles(new File(Environment.getExternalStorageDirectory(), "fiinote_3rdparty"), new File(targetDir, "fiinote_3rdparty"), true, null);
        ViewUtils.copyFiles(new File(Environment.getExternalStorageDirectory(), ".fiinote_sync"), new File(targetDir, ".fiinote_sync"), true, null);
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
                AppSettings.setStoragePath(null);
                // resolveStorageMode(true) skips the cache and looks at the disk, so the message
                // names the location found there now.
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
