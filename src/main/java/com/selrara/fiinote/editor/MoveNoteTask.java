/*
 * Background task that moves one named note from a source store to the target store's prefix plus
 * a relative path. On success it notifies the source store and reopens the note; otherwise it
 * shows a save-error toast.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;

final class MoveNoteTask implements BackgroundTask {
    final FiiNote note;

    final String noteName;

    final BookHandle sourceStorage;

    final BookHandle targetStorage;

    final String newPath;

    MoveNoteTask(FiiNote fiiNote, String noteName, BookHandle source, BookHandle target, String newPath) {
        this.note = fiiNote;
        this.noteName = noteName;
        this.sourceStorage = source;
        this.targetStorage = target;
        this.newPath = newPath;
    }

    @Override
    public final Object doInBackground() {
        // The destination is prefix() joined directly to newPath, with no separator added here.
        return NoteStorage.moveNotes(this.note, new String[]{this.noteName}, this.sourceStorage, this.targetStorage.prefix() + this.newPath);
    }

    @Override
    public final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // A null result counts as failure. On success the source store, not the target, gets
        // notifyChanged with newPath.
        if (bool != null && bool.booleanValue()) {
            this.sourceStorage.notifyChanged(this.note, this.newPath);
            this.note.openNote(this.noteName, false, true, false);
            return;
        }
        Toast.makeText(this.note, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
    }
}
