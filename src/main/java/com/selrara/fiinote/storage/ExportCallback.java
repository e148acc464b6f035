/*
 * Second stage of an export: zips the task's files into targetPath in the background, with
 * progress on the dialog. On success it offers the archive through a FileSaveDialog with its
 * content URI; on failure it shows the save-error message.
 */
package com.selrara.fiinote.storage;

import android.os.Parcelable;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.FileSaveDialog;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;

final class ExportCallback implements BackgroundTask {
    final ProgressDialog dialog;
    final ExportTask task;
    ExportCallback(ExportTask task, ProgressDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final Object doInBackground() {
        return ArchiveUtil.zipFiles(task.files, task.targetPath, dialog, task.entries);
    }

    @Override
    public final void onPostExecute(Object result) {
        Boolean bl = (Boolean)result;
        // A null result is treated as failure, the same as false.
        if(bl != null && bl) {
            File file = new File(task.targetPath);
            ArrayList<Parcelable> uris = new ArrayList<>();
            uris.add(ViewUtils.getUri(task.activity, file));
            new FileSaveDialog(task.activity, task.requestCode, file, "application/octet-stream", file.getName(), uris).show();
        } else {
            // 0xFFFF0000 is opaque red in ARGB.
            DialogHelper.showTitledMessage(task.activity, R.string.prompt, SpanUtils.colored(task.activity.getString(R.string.prompt_save_err), 0xFFFF0000));
        }
    }
}
