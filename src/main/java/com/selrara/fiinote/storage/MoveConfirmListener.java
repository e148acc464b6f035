/*
 * Carries out a move once the user confirms. On click, it takes the destination at index in the
 * parent dialog's paths, calls prepareTarget on it, then passes it with the parent's state to
 * NoteStorage.moveNotes.
 */
package com.selrara.fiinote.storage;

import android.content.DialogInterface;

/**
 * Fires the actual move operation after the user confirms.
 */
final class MoveConfirmListener implements DialogInterface.OnClickListener
{
	final MoveDialogListener parent;
	/**
	 * Position in parent.paths of the destination the user picked in the selection dialog.
	 */
	final int						index;
	
	MoveConfirmListener( MoveDialogListener parent, int index )
	{
		this.parent = parent;
		this.index = index;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		NoteStorage.prepareTarget( this.parent.paths[ this.index ] );
		NoteStorage.moveNotes( this.parent.context, this.parent.categoryView, this.parent.target, this.parent.folder, this.parent.paths[ this.index ],
				this.parent.allPaths );
	}
}
