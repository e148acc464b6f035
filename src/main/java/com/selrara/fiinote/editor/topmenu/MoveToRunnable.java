/*
 * Asks for confirmation before moving the open note to the folder named name. The dialog shows
 * that folder's display name, and its yes button hands the move to a MoveConfirmListener. Nothing
 * happens when no note is open.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.dlg.DialogHelper;

final class MoveToRunnable implements Runnable
{
    final MenuClickHandler parent;
    final String name;

    MoveToRunnable(MenuClickHandler parent, String name)
    {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public void run()
    {
        if (AppSettings.currentNote == null)
        {
            return;
        }
        DialogHelper.showConfirmDialog(parent.owner.editor, R.string.move_to, NoteStorage.displayName(parent.owner.editor, name),
                R.string.yes, new MoveConfirmListener(this));
    }
}
