package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Resets the view state, then adds a new page, as Ctrl+N (key 42) does in the text box.
 */
final class OpenPanelClickListener implements View.OnClickListener
{
    final TemplateMenu menu;
    final FiiNote note;

    OpenPanelClickListener(TemplateMenu menu, FiiNote n)
    {
        this.menu = menu;
        note = n;
    }

    public final void onClick(View v)
    {
        note.pageScrollFrame.showLayout(0, false, false, null, false);
        note.duplicatePage();
    }
}
