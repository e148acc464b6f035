/*
 * Deletes every stored template when the clear dialog is confirmed. While holding
 * DataManager.lock, it removes, for each key in the templates map, the directory and the .tpl file
 * of that name under the template path, then empties the map. Afterwards the template menu may be
 * rebuilt.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

final class TemplateClearClickListener implements DialogInterface.OnClickListener
{
    final TemplateMenuHost host;

    TemplateClearClickListener(TemplateMenuHost host)
    {
        this.host = host;
    }

    public final void onClick(DialogInterface dialog, int id)
    {
        DataManager dm = DataManager.getInstance();
        // The file deletion and the map clear happen within one hold of DataManager.lock, and the
        // files go first.
        synchronized (DataManager.lock)
        {
            for (String key : dm.templates.keySet())
            {
                ViewUtils.deleteRecursive(new File(StoragePaths.getTemplatePath() + key));
                (new File(StoragePaths.getTemplatePath() + key + ".tpl")).delete();
            }
            dm.templates.clear();
        }
        // This is the same rebuild rule the other template actions use.
        if (!NoteItem.tryOpen(host.note, null, true) && host.note.pageScrollFrame.getLayoutId() == R.layout.nest_menu_template_layout)
        {
            new TemplateMenu(host.note);
        }
    }
}
