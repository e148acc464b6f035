/*
 * Opens a SaveDialog given the selected template's title and name so the user can rename it. When
 * the dialog is done, RenameTemplateDoneClickListener refreshes the menu. The market entry at
 * position templates.length and templates with a null title are ignored.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.dlg.SaveDialog;
import com.selrara.fiinote.editor.FiiNote;

final class RenameTemplateClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    RenameTemplateClickListener(TemplateMenu menu, FiiNote note)
    {
        this.menu = menu;
        this.note = note;
    }

    public final void onClick(View v)
    {
        int selectedItemPosition = menu.templateSpinner.getSelectedItemPosition();
        if (selectedItemPosition != menu.templates.length)
        {
            String title = menu.templates[selectedItemPosition].title;
            if (title != null)
            {
                SaveDialog s = new SaveDialog(note, title, false, new RenameTemplateDoneClickListener(this), menu.templates[selectedItemPosition].name);
                s.show();
            }
        }
    }
}
