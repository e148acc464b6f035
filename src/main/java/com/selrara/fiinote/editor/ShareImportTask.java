/*
 * Background task run under a ProgressDialog that unzips owner.sourceFile into a fresh temporary
 * show/ directory. If the archive holds fiinote/notes, its pages are imported through ImportHelper
 * into the notes store. On the UI thread it completes that import and opens FiiNoteViewer when a
 * .notz file sits at the top level. It always closes the share activity.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;

import com.selrara.fiinote.storage.ArchiveUtil;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.transfer.local.ImportHelper;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;

final class ShareImportTask
        implements BackgroundTask {

    /**
     * 解压存放目录
     */
    final File internal;
    final ShareIn owner;
    final com.selrara.fiinote.dlg.ProgressDialog dialog;
    ImportHelper backup;
    Object imported;

    ShareImportTask(ShareIn owner, com.selrara.fiinote.dlg.ProgressDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
        // The path is fixed, so each run replaces what the previous one extracted.
        internal = new File(StoragePaths.getTempPath() + "show/");
    }

    private Boolean extractAndCheck() {
        boolean success;
        Object result;
        try {
            // Old contents are deleted first so that files from an earlier archive are not found
            // by the .notz scan or the notes check.
            ViewUtils.deleteRecursive(internal);
            internal.mkdirs();
            ViewUtils.prepareDir(StoragePaths.getTempDir());
            // unzip reports progress to the dialog. A null result or any exception makes the task
            // report false.
            result = ArchiveUtil.unzip(new FileInputStream(owner.sourceFile), internal.getAbsolutePath(), null, null, dialog);
            success = result != null;
        } catch (Exception e) {
            success = false;
        }
        return Boolean.valueOf(success);
    }

    @Override
    public final Object doInBackground() {
        Boolean ok = extractAndCheck();
        // A backup (its notes in fiinote/notes/) brings its pages in beside the ones there.
        File notes = new File(internal, "fiinote/notes");
        if (ok.booleanValue() && notes.isDirectory())
            imported = (backup = new ImportHelper(owner, notes, NoteStorage.notesStore())).doInBackground();
        return ok;
    }

    @Override
    public final void onPostExecute(Object result) {
        final Boolean success = (Boolean) result;
        boolean hasNotz = false;
        // The backup import is completed before the viewer check, whatever the extraction result.
        if (backup != null)
            backup.onPostExecute(imported);
        if (success != null && success.booleanValue()) {
            // Only the top level is scanned, so a .notz file inside a subfolder does not count.
            // list() returns null if the directory is missing.
            String[] files = internal.list();
            if (files != null) {
                for (String file : files) {
                    if (file.endsWith(".notz")) {
                        hasNotz = true;
                        break;
                    }
                }
            }
            if (hasNotz) {
                Intent intent = new Intent(owner, FiiNoteViewer.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The viewer receives the original archive path, not the extracted directory.
                intent.putExtra("SOURCE_FILE", owner.sourceFile);
                owner.startActivity(intent);
            }
        }
        // The share screen is finished on every path, success or failure.
        owner.finish();
    }
}
