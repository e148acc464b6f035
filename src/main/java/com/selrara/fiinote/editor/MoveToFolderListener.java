/*
 * Hides both menus, then looks up the stored path in the trash store. If an entry is found, it
 * moves that entry into the current book's store behind a progress dialog that runs MoveNoteTask.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.dlg.ProgressDialog;

final class MoveToFolderListener implements View.OnClickListener {
    final FiiNote note;

    final String path;

    MoveToFolderListener(FiiNote fiiNote, String path) {
        this.note = fiiNote;
        this.path = path;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        this.note.topMenu.hide();
        // The page is looked up in the trash it was moved to; if no entry matches, only the menus
        // get hidden.
        NoteEntry entry = NoteStorage.trashStore().find(this.path);
        if (entry != null) {
            FiiNote fiiNote = this.note;
            String entryPath = entry.folder;
            String name = entry.id;
            BookHandle source = NoteStorage.trashStore();
            BookHandle target = NoteStorage.storeFor(AppSettings.currentBook);
            // The source is always the trash store, so nothing moves when the current book's store
            // is that same object.
            if (target != source) {
                // Only the tail of the entry's folder path is passed on, and MoveNoteTask appends
                // it to the target's prefix.
                String relativePath = NoteStorage.pathTail(entryPath);
                new ProgressDialog<>(fiiNote, R.string.prompt_processing, -1, new MoveNoteTask(fiiNote, name, source, target, relativePath)).show();
            }
        }
    }
}
