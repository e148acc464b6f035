/*
 * Background task that moves the given paths into the target store under "##notes/" plus the name.
 * On success it notifies the target and refreshes the category list; on failure it shows a
 * save-error toast.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;

final class SaveNoteTask implements BackgroundTask {
    final FiiNote note;

    final String[] paths;

    final BookHandle target;

    final String name;

    SaveNoteTask(FiiNote fiiNote, String[] paths, BookHandle book, String name) {
        this.note = fiiNote;
        this.paths = paths;
        this.target = book;
        this.name = name;
    }

    @Override
    public final Object doInBackground() {
        // For the name "a", the destination is "##notes/a"; unlike MoveNoteTask, no store prefix
        // is added.
        return NoteStorage.moveNotes(this.note, this.paths, this.target, "##notes/" + this.name);
    }

    @Override
    public final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // Null and false results both lead to the error toast.
        if (bool != null && bool.booleanValue()) {
            this.target.notifyChanged(this.note, this.name);
            this.note.categoryManager.refresh(true);
            return;
        }
        Toast.makeText(this.note, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
    }
}
