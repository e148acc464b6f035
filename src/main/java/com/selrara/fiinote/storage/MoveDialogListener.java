package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.NameInputDialog;

/**
 * Handles the notebook selection dialog result when moving selected notes
 * to a target notebook.
 */
final class MoveDialogListener implements DialogInterface.OnClickListener
{
	final String[]	paths;
	final boolean					nestedMode;
	final Context					context;
	final FolderListener								categoryView;
	final BookHandle								target;
	final String					folder;
	final String[]	allPaths;
	
	MoveDialogListener( String[] selected, boolean forFolders, Context context, FolderListener categoryView, BookHandle target, String folder, String[] allPaths )
	{
		this.paths = selected;
		this.nestedMode = forFolders;
		this.context = context;
		this.categoryView = categoryView;
		this.target = target;
		this.folder = folder;
		this.allPaths = allPaths;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		// A chosen entry whose tail is "$$$$" is the create-new option. It asks for a name: a
		// folder name when nestedMode is set, a note name otherwise. Any other entry is moved
		// after a confirmation showing its display path. The list dialog closes in both cases.
		if ( "$$$$".equals( NoteStorage.pathTail( this.paths[ which ] ) ) )
		{
			// Create a new folder or note inside the target notebook.
			// FolderCallback/NoteCallback will accept the entered name
			// and then call NoteStorage.moveNotes to perform the actual move.
			if ( nestedMode ) new NameInputDialog( context, NoteStorage.storeRoot( this.paths[ which ] ), new FolderCallback( this ), false, null ).show( );
			else new NameInputDialog( context, NoteStorage.storeRoot( this.paths[ which ] ), new NoteCallback( this ), true, null ).show( );
			dialog.dismiss( );
		}
		else
		{
			DialogHelper.showConfirmDialog( context, R.string.move_to, NoteStorage.displayPath( context, this.paths[ which ] ), R.string.yes,
					new MoveConfirmListener( this, which ) );
			dialog.dismiss( );
		}
	}
}
