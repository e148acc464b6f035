package com.selrara.fiinote.storage;

import com.selrara.fiinote.dlg.NameSubmitCallback;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * After the user names a new folder for move target, prepends "##" prefix
 * before delegating to {@code NoteStorage.moveNotes}.
 */
final class FolderCallback implements NameSubmitCallback
{
	final MoveDialogListener parent;
	
	FolderCallback( MoveDialogListener parent )
	{
		this.parent = parent;
	}
	
	@Override
	public final void onSubmit( String targetPath, String folderName )
	{
		// The encoded name gets a "##" prefix and is appended directly to targetPath, giving, for
		// example, "##notes/##name".
		String prefixed = "##" + ViewUtils.encodeName( folderName ); //$NON-NLS-1$
		NoteStorage.moveNotes( parent.context, parent.categoryView, parent.target, parent.folder, targetPath + prefixed, parent.allPaths );
	}
}
