/*
 * Inserts a link into the note editor when the link dialog's button is clicked. The dialog is
 * dismissed and the menu closed first; in replace mode LinkDialog.applyLink does the work.
 * Otherwise the typed address becomes a url, label and link type, inserted at the cursor or over
 * the saved selection.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.LinkInfo;

import java.io.File;

final class LinkInsertClickListener implements View.OnClickListener
{
	final LinkDialog menu;
	final FiiNote note;
	final boolean replaceSelection;
	final int selStart;
	final int selEnd;
	final FiiSpannableStringBuilder builder;

	LinkInsertClickListener( LinkDialog linkMenu, FiiNote fnote , boolean replace , int s , int e , FiiSpannableStringBuilder builder )
	{
		menu = linkMenu;
		note = fnote;
		replaceSelection = replace;
		selStart = s;
		selEnd = e;
		this.builder = builder;
	}

	@Override
	public final void onClick( View view )
	{
		LinkDialog.dismissDialog( menu );
		note.pageScrollFrame.closeMenu( true );
		if( replaceSelection )
		{
			LinkDialog.applyLink( menu );
		}
		else
		{
			String url = menu.textField.getText().toString().trim();
			// Blank input, or an address extractAddress rejects with null, returns with the dialog
			// already closed and nothing inserted.
			if( url.length()==0 )
				return;
			String label = LinkDialog.extractAddress( url );
			if( label==null )
				return;
			// the same instance comes back when the address has no scheme
			if( label==url )
				url = "http://" + url;
			// Every url starts as type 3 with pre-tag 7; only file urls inside the app root switch
			// to 4 and 1.
			int type = 3;
			int preTag = 7;
			if( url.toLowerCase().startsWith( "file://" ) )
			{
				String path = url.substring( 7 );
				File file = new File(path);
				// A missing file only warns; the link is still inserted.
				if( !file.exists() )
					note.showToast(note.getString(R.string.file_not_found), Toast.LENGTH_LONG);

				// files inside the app folder are stored relative to it
				String rootDir = AppSettings.rootDir.getPath();
				if( path.startsWith(rootDir) && path.length()>rootDir.length() )
				{
					type = 4;
					preTag = 1;
					url = path.substring( rootDir.length() );
				}
			}
			// A 0..0 selection means insert at the cursor with the keyboard hidden; otherwise the
			// link replaces selStart..selEnd. A supplied builder provides the visible text, else
			// the extracted label does.
			if( selStart==0 && selEnd==0 )
			{
				note.showKeyboard( false );
				note.editor.cursorHelper.insertText( (CharSequence) LinkInfo.create( builder==null ? new FiiSpannableStringBuilder( label ) : builder,
						url, type, preTag ) , true , false );
			}
			else
			{
				note.editor.cursorHelper.replace(	(CharSequence) LinkInfo.create( builder==null ? new FiiSpannableStringBuilder( label ) : builder,
						url, type, preTag ) , selStart , selEnd );
			}
		}
	}
}
