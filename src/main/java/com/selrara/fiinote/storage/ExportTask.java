/*
 * First stage of an export: counts the files to zip in the background. It then opens a second
 * ProgressDialog whose maximum is that count and runs ExportCallback with this task's files,
 * entries, target path and request code.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

final class ExportTask implements BackgroundTask {
    final File []files;
    final HashMap entries;
    final int requestCode;
    final Activity activity;
    final String targetPath;
    private int fileCount;
    ExportTask(File []files, HashMap entries, Activity activity, String targetPath, int requestCode) {
        this.files = files;
        this.entries = entries;
        this.activity = activity;
        this.targetPath = targetPath;
        this.requestCode = requestCode;
    }

    @Override
    public final Object doInBackground() {
        // Each path in the entry sets counts as one, matching the one progress tick per extra
        // entry in writeEntries.
        for(File file : files) fileCount += ArchiveUtil.countFiles(file);
        if(entries != null) {
            for(Collection<String> e : (Collection<HashSet<String>>)entries.values()) {
                fileCount += e.size();
            }
        }
        return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        ProgressDialog dlg = new ProgressDialog<>(activity, R.string.prompt_processing, fileCount, null);
        dlg.setTask(new ExportCallback(this, dlg));
        dlg.show();
    }
}
