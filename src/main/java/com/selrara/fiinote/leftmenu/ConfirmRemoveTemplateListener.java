/*
 * Runs when the user confirms removing a template. If the template is the current folder's config,
 * it is first detached from that folder. The template is then removed through DataManager, the
 * menu is refreshed, and the template menu may be rebuilt. position is the spinner index captured
 * when the dialog opened, and it indexes parent.menu.templates.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

final class ConfirmRemoveTemplateListener implements DialogInterface.OnClickListener
{
    final RemoveTemplateClickListener parent;
    final int position;

    ConfirmRemoveTemplateListener(RemoveTemplateClickListener removeClickListener, int selectedItemPosition)
    {
        parent = removeClickListener;
        position = selectedItemPosition;
    }

    public final void onClick(DialogInterface dialog, int id )
    {
        boolean promptForApplyStrategy = false;
        // A template in use by the current page is detached from it before removal
        if (parent.menu.templates[position] == NoteStorage.storeFor(AppSettings.currentNote.folder).getConfig(NoteStorage.pathTail(AppSettings.currentNote.folder)))
        {
            // As when applying a template, clearRecentPageIds runs only if resetFlags returns
            // true.
            promptForApplyStrategy = AppSettings.currentNote.resetFlags() && !AppSettings.currentNote.clearRecentPageIds();
            // applyTemplate gets null here in place of a template name.
            NoteStorage.storeFor(AppSettings.currentNote.folder).applyTemplate(parent.note, NoteStorage.pathTail(AppSettings.currentNote.folder), null);
        }
        else if (parent.menu.templates[position].name.equals(AppSettings.currentNote.template) && !AppSettings.currentNote.clearRecentPageIds())
            promptForApplyStrategy = true;

        // The checks above read templates[position], so they must come before removeTemplate.
        // refresh is called only after the removal.
        DataManager.getInstance().removeTemplate(parent.menu.templates[position].name);
        parent.menu.refresh();
        // A rebuild needs a pending prompt, a false tryOpen and the template layout still on
        // screen.
        if (promptForApplyStrategy && !NoteItem.tryOpen(parent.note, null, true) && parent.note.pageScrollFrame.getLayoutId() == R.layout.nest_menu_template_layout)
            new TemplateMenu(parent.note);
    }
}
