/*
 * Turns a dropdown click into an action on the open note. Most actions are wrapped in runnables
 * and passed to ViewUtils.runChecked with the editor, while trash calls the editor directly. Every
 * click returns true, including positions past the last action, which do nothing.
 */
package com.selrara.fiinote.editor.topmenu;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Maps dropdown positions to actions: one position per folder in items, then four fixed positions
 * for notes, archive, trash and duplicate.
 */
final class MenuClickHandler implements DropdownListener
{
    final TopMenuController owner;
    final String[] items;

    MenuClickHandler(TopMenuController owner, String[] items)
    {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public boolean onItemClick(int which)
    {
        int entry = 0;
        final String[] folders = items;
        // With null or empty items, no move entries exist and the fixed actions start at position
        // 0.
        if (folders != null && folders.length > 0)
        {
            entry = 0;
            for (String folderPath : folders)
            {
                if (which == entry)
                {
                    ViewUtils.runChecked(owner.editor, new MoveToRunnable(this, folderPath), true);
                    return true;
                }
                entry++;
            }
        }
        // Example with two folders: positions 0 and 1 move the note, 2 opens notes, 3 archive, 4
        // trash and 5 duplicate.
        if (which == entry)
        {
            ViewUtils.runChecked(owner.editor, new OpenNotesRunnable(this), true);
        }
        else if (which == entry + 1)
        {
            ViewUtils.runChecked(owner.editor, new OpenArchiveRunnable(this), true);
        }
        else if (which == entry + 2)
        {
            // Trash is the only action not routed through ViewUtils.runChecked.
            owner.editor.moveToTrash(false);
        }
        else if (which == entry + 3)
        {
            ViewUtils.runChecked(owner.editor, new ItemActionRunnable(this), true);
        }
        return true;
    }

    @Override
    public void onDismiss() {}
}
