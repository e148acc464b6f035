/*
 * Dismisses the link dialog and closes the note's slide-out menu when clicked, leaving the note
 * text unchanged.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class NoteDismissClickListener implements View.OnClickListener
{
	final LinkDialog menu;
	final FiiNote note;

	NoteDismissClickListener( LinkDialog linkMenu , FiiNote fnote )
	{
		menu = linkMenu;
		note = fnote;
	}

	@Override
	public final void onClick( View view )
	{
		LinkDialog.dismissDialog( menu );
		note.pageScrollFrame.closeMenu( true );
	}
}
