package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

/**
 * Resets the view state, then dispatches key 42 to the note's key bindings.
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
        note.keyBindings.dispatchKey(42, true, false);
    }
}
