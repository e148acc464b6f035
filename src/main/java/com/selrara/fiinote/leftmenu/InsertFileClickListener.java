/*
 * Resets the page scroll frame with showLayout(0, ...), then opens the attachment picker on the
 * note for PDF and image files.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;

final class InsertFileClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    InsertFileClickListener(TemplateMenu menu, FiiNote note)
    {
        this.menu = menu;
        this.note = note;
    }

    public void onClick(View v)
    {
        note.pageScrollFrame.showLayout(0, false, false, null, false);
        // The filter is a semicolon-separated list of glob patterns.
        AttachmentPicker.pickFiles(note, 0x30, "*.pdf;*.jpg;*.png;*.gif;*.bmp", true, null, null);
    }
}
