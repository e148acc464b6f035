package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

final class ItemActionRunnable implements Runnable
{
    final MenuClickHandler parent;

    ItemActionRunnable(MenuClickHandler parent)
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
        // Passes the open note's folder and its name as a one-element array. Skipped when no note
        // is open. The page is written first, so the copy holds what was just typed.
        this.parent.owner.editor.saveState(false);
        NoteStorage.duplicateNotesAsync(this.parent.owner.editor, AppSettings.currentNote.folder, new String[]{AppSettings.currentNote.id});
    }
}
