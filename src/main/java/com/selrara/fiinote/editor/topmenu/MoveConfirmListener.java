/*
 * Runs when the move confirmation is accepted and moves the open note from its folder to the
 * target folder held by MoveToRunnable. The store is the one NoteStorage picks for the source
 * folder, and the clicked button index is ignored.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

final class MoveConfirmListener implements DialogInterface.OnClickListener
{
    final MoveToRunnable parent;

    MoveConfirmListener(MoveToRunnable parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The note and folder are read at click time, not when the dialog opened.
        NoteStorage.moveNotes(parent.parent.owner.editor, null, NoteStorage.storeFor(AppSettings.currentNote.folder), AppSettings.currentNote.folder, parent.name, new String[]{AppSettings.currentNote.id});
    }
}
