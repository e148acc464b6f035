/*
 * Asks for confirmation before removing the template selected in the menu's spinner, putting its
 * title into the prompt text. The spinner position is captured now and handed to
 * ConfirmRemoveTemplateListener, which performs the removal from the dialog callback.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.FiiNote;

final class RemoveTemplateClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    RemoveTemplateClickListener(TemplateMenu menu, FiiNote n)
    {
        this.menu = menu;
        note = n;
    }

    public final void onClick(View v)
    {
        int selectedItemPosition = menu.templateSpinner.getSelectedItemPosition();
        if (selectedItemPosition != menu.templates.length)
        {
            String str = menu.templates[selectedItemPosition].title;
            // An entry with a null title gets no dialog, so it can't be removed from here.
            if (str != null)
            {
                DialogHelper.showConfirmDialog(note, R.string.prompt, note.getString(R.string.prompt_remove_template).replace("%s", str), R.string.remove, new ConfirmRemoveTemplateListener(this, selectedItemPosition));
            }

        }
    }
}
