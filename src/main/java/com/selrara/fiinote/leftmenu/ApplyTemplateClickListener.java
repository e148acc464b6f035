/*
 * Handles the apply-template button. It applies the template selected in the menu's spinner to the
 * current note's folder, calls menu.onTemplateChosen, and may rebuild the template menu.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

final class ApplyTemplateClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    ApplyTemplateClickListener(TemplateMenu menu, FiiNote note)
    {
        this.menu = menu;
        this.note = note;
    }

    public final void onClick(View v)
    {
        int selected = menu.templateSpinner.getSelectedItemPosition();
        // Position templates.length is the extra spinner entry that opens the template market, not
        // a template, so nothing is applied for it.
        if (selected != menu.templates.length)
        {
            // This is computed before applyTemplate runs. Because && short-circuits,
            // clearRecentPageIds is called only when resetFlags returns true.
            boolean promptForApplyStrategy = AppSettings.currentNote.resetFlags() && !AppSettings.currentNote.clearRecentPageIds();
            NoteStorage.storeFor(AppSettings.currentNote.folder).applyTemplate(note, NoteStorage.pathTail(AppSettings.currentNote.folder), menu.templates[selected].name);
            menu.onTemplateChosen();
            // The menu is rebuilt only when tryOpen returns false and the scroll frame still shows
            // the template layout.
            if (promptForApplyStrategy && !NoteItem.tryOpen(note, null, true) && note.pageScrollFrame.getLayoutId() == R.layout.nest_menu_template_layout)
            {
                new TemplateMenu(note);
            }
        }
    }
}
