package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Background task that moves notes to a target notebook,
 * then refreshes the category browser.
 */
final class MoveTask implements BackgroundTask
{
	final Context	activity;
	final String[]	paths;
	final BookHandle		target;
	final String	folder;
	final FolderListener		categoryView;
	
	MoveTask( Context activity, String[] paths, BookHandle target, String folder, FolderListener categoryView )
	{
		this.activity = activity;
		this.paths = paths;
		this.target = target;
		this.folder = folder;
		this.categoryView = categoryView;
	}
	
	@Override
	public final Object doInBackground( )
	{
		// Perform the actual move operation on the background thread
		// and return the success flag in the result.
		return NoteStorage.moveNotes( activity, paths, target, folder );
	}
	
	@Override
	public final void onPostExecute( Object result )
	{
		// Show success or error toast to the user based on the return value.
		Boolean success = (Boolean)result;
		// A null result is treated as failure. The browser reloads its current view on both
		// outcomes.
		if ( success != null && success ) Toast.makeText( activity, R.string.copied, Toast.LENGTH_LONG ).show( );
		else Toast.makeText( activity, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
		if ( categoryView != null ) categoryView.onFoldersChanged( );
		// The page open in the editor keeps its place: later saves go to the folder it was moved to.
		NoteEntry moved = AppSettings.currentNote == null || !java.util.Arrays.asList( paths ).contains( AppSettings.currentNote.id ) ? null : NoteStorage.findPage( AppSettings.currentNote.id, null );
		if ( moved != null ) AppSettings.currentNote.folder = moved.folder;
		// A page moved out of the trash is shown in its notebook, with the notebook's bar and menu.
		if ( moved != null && NoteStorage.isTrashPath( AppSettings.currentBook ) && activity instanceof FiiNote )
		{
			AppSettings.currentBook = moved.folder;
			( (FiiNote)activity ).openPage( moved, 0, -1, null, -1, false, true );
		}
	}
}
