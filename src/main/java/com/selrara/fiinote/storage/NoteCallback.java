package com.selrara.fiinote.storage;

import com.selrara.fiinote.dlg.NameSubmitCallback;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * After the user names a new note for move target, assembles the full path.
 */
final class NoteCallback implements NameSubmitCallback
{
	final MoveDialogListener parent;
	
	NoteCallback( MoveDialogListener parent )
	{
		this.parent = parent;
	}
	
	@Override
	public final void onSubmit( String targetPath, String folderName )
	{
		// "$$$$" separates the target path from the encoded note name in the move destination.
		String fullPath = targetPath + "$$$$" + ViewUtils.encodeName( folderName ); //$NON-NLS-1$
		NoteStorage.moveNotes( parent.context, parent.categoryView, parent.target, parent.folder, fullPath, parent.allPaths );
	}
}
