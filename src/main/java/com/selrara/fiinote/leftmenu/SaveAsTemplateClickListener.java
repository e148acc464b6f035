/*
 * Shows a single-choice dialog of save-as-template options for the current note. Each pick goes to
 * SaveAsTemplateChoiceListener, which opens the save dialog.
 */
package com.selrara.fiinote.leftmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class SaveAsTemplateClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    SaveAsTemplateClickListener(TemplateMenu menu, FiiNote n)
    {
        this.menu = menu;
        note = n;
    }

    public final void onClick(View v)
    {
        // Nothing is shown while AppSettings.currentNote is null.
        if (AppSettings.currentNote != null)
        {
            String[] items = note.getResources().getStringArray(R.array.save_as_template);
            // A note with no template gets every item but the last. For example, an array of 3
            // items shrinks to its first 2.
            if (AppSettings.currentNote.template == null)
            {
                String[] newItems = new String[items.length - 1];
                System.arraycopy(items, 0, newItems, 0, newItems.length);
                items = newItems;
            }
            // No item is preselected (-1), and the dialog can be cancelled, including by touching
            // outside it.
            AlertDialog d = ViewUtils.newDialogBuilder((Context) note).setTitle(R.string.page2template).setSingleChoiceItems(items, -1, new SaveAsTemplateChoiceListener(this)).setCancelable(true).create();
            d.setCanceledOnTouchOutside(true);
            d.show();
        }
    }
}
