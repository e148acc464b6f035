/*
 * Opens the template chosen in the menu's spinner. A built-in template is looked up as an entry in
 * the current note's store and opened as a page after the editor state is saved. A user template
 * is opened through NoteItem.tryOpen. A built-in template on a note without template support
 * matches neither branch, so nothing happens.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;

final class OpenTemplateClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    OpenTemplateClickListener(TemplateMenu menu, FiiNote note)
    {
        this.menu = menu;
        this.note = note;
    }

    public final void onClick(View v)
    {
        int selected = menu.templateSpinner.getSelectedItemPosition();
        if (selected != menu.templates.length)
        {
            if (menu.templates[selected].builtIn && AppSettings.currentNote.hasTemplateSupport())
            {
                note.pageScrollFrame.showLayout(0, false, false, null, false);
                NoteEntry e = NoteStorage.storeFor(AppSettings.currentNote.folder).findEntry(note, AppSettings.currentNote.id, menu.templates[selected].name);
                // A null entry reloads the menu instead of opening anything.
                if (e == null)
                    TemplateMenu.reloadMenu(menu);
                else
                {
                    note.saveState(false);
                    // saveState is called before openPage, while the current page is still the one
                    // shown.
                    note.openPage(e, 0L, -1, null, -1, false, true);
                }
            }
            else if (!menu.templates[selected].builtIn)
            {
                if (!NoteItem.tryOpen(note, menu.templates[selected].name, true))
                {
                    // When tryOpen fails and the template layout is still shown, the template menu
                    // is rebuilt.
                    if (note.pageScrollFrame.getLayoutId() == R.layout.nest_menu_template_layout)
                        new TemplateMenu(note);
                }
            }
        }
    }
}
