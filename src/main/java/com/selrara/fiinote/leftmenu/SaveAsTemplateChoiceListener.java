/*
 * Handles a pick in the save-as-template choice list. It opens a SaveDialog with the selected
 * template's title, then dismisses the list.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.SaveDialog;

final class SaveAsTemplateChoiceListener implements DialogInterface.OnClickListener
{
    final SaveAsTemplateClickListener parent;

    SaveAsTemplateChoiceListener(SaveAsTemplateClickListener seltListener)
    {
        parent = seltListener;
    }

    public final void onClick(DialogInterface dialog, int item)
    {
        int selectedTemplate = parent.menu.templateSpinner.getSelectedItemPosition();
        if (selectedTemplate != parent.menu.templates.length)
        {
            // Any choice but the first sets the boolean argument to true; the first choice passes
            // false.
            SaveDialog d = new SaveDialog(parent.note, parent.menu.templates[selectedTemplate].title, item != 0, new SaveAsTemplateDoneClickListener(this), null);
            d.show();
            dialog.dismiss();
        }
    }
}
