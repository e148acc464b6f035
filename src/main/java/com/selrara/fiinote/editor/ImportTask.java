/*
 * Runnable that restores the last backup through BackupManager, using the note held by the
 * ImportConfirmListener that created it.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.backup.BackupManager;

final class ImportTask implements Runnable {
    final ImportConfirmListener parent;

    ImportTask(ImportConfirmListener listener) {
        this.parent = listener;
    }

    @Override
    public final void run() {
        BackupManager.restoreLast(this.parent.note);
    }
}
