/*
 * Opens NoteStorage's move dialog for the open note from its current folder, passing "##notes/" as
 * the last argument. Nothing happens when no note is open.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

final class OpenNotesRunnable implements Runnable
{
    final MenuClickHandler parent;

    OpenNotesRunnable(MenuClickHandler parent)
    {
        super();
        this.parent = parent;
    }

    public final void run()
    {
        if (AppSettings.currentNote == null)
        {
            return;
        }
        NoteStorage.showMoveDialog(this.parent.owner.editor, null, AppSettings.currentNote.folder, new String[]{AppSettings.currentNote.id}, true, "##notes/");
    }
}
