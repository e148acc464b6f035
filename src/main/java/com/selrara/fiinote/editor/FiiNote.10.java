package com.selrara.fiinote.editor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.dlg.NoteDialog;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.core.HandMenu;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.editor.render.HintView;
import com.selrara.fiinote.util.ViewUtils;
import java.util.Calendar;

public class FiiNote extends FiiNoteBase {

	public ScrollFrameLayout scrollFrame;

	public Throwable error;
	private NoteDialog dialog;

	public String currentNoteName;

	public boolean editLocked;

	public boolean selectionPending;

	public final LockScreenController actionHelper = new LockScreenController(this);
	public final TopMenuController topMenuController = new TopMenuController(this);

	public CommandBar topMenu3;

	public HandMenu handMenu;

	@Override
	public final boolean isBusy(){
		// && binds tighter than ||, so an open menu alone makes this true; otherwise it needs mode
		// 0 and a current note that is still processing.
		return menuOpen || currentMode == 0 && AppSettings.currentNote != null && AppSettings.currentNote.isProcessing();
	}

	public final boolean promptSelectAll() {
		// The prompt is shown only for a non-empty selection; true means it was shown.
		if(AppSettings.currentNote.selection.count > 0) {
			String text = getString(R.string.prompt_select_all_objects);
			topMenu.showPrompt(text, new ClearAllClickListener(this), 5000, false);
			return true;
		}
		return false;
	}

	public final void openDialog() {
		closeEditor();
		dialog=new NoteDialog(this);
		dialog.open();
	}

	public final void refreshMenu2(){
		topMenu3.refresh();
		handleKey(6, false);
		if( AppSettings.getInstance(this).overlayEnabled){
			editor.floatingBar.refresh();
		}
	}

	@Override
	public final boolean isModified(){
		// True only with zero line spacing, a null or writable current path, a mode other than -1,
		// a current note, and either an unlocked note or unlock data.
		return lineSpacing==0 && (AppSettings.currentPath==null || !NoteStorage.isReadOnly(AppSettings.currentPath))
				&& currentMode != -1 && AppSettings.currentNote!=null
				&& (!AppSettings.currentNote.locked || AppSettings.currentNote.unlockData!=null);
	}

	public final boolean isActionAllowed(){
		// Same conditions as isModified, except the lock screen replaces the line-spacing check.
		return !actionHelper.isLocked() && (AppSettings.currentPath==null || !NoteStorage.isReadOnly(AppSettings.currentPath))
				&& currentMode != -1 && AppSettings.currentNote!=null
				&& (!AppSettings.currentNote.locked || AppSettings.currentNote.unlockData!=null);
	}

	private HintView hintView;

	public final void hideOverlay(){
		if( hintView != null && hintView.getVisibility()==View.VISIBLE ){
			hintView.setVisibility( View.INVISIBLE);
		}
	}

	public final void showDatePicker(){
		if(AppSettings.currentNote!=null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(AppSettings.currentNote.getTime());
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			DatePickedListener l = new DatePickedListener(this, year, month, day);
			Dialog dlg = ViewUtils.createDatePickerDialog(this,  l, year, month, day);
			dlg.setTitle(R.string.date_tag);
			dlg.show();
		}
	}

	public final void showProcessingTask() {
		BookHandle book = NoteStorage.getBook(AppSettings.currentPath);
		if(AppSettings.currentNote != null && book == NoteStorage.getDefaultBook()) {
			String bookName = NoteStorage.getBookName(AppSettings.currentNote.bookId);
			String[] noteIds = new String[]{AppSettings.currentNote.noteId};
			new ProgressDialog<>(this, R.string.prompt_processing, -1, new SaveNoteTask(this, noteIds, book, bookName)).show();
		}
	}

	public final void openCurrentNote(){
		if(AppSettings.currentNote != null) {
			String noteName = AppSettings.getInstance((Context) null).getBookName();
			// The last path is saved before any redirect below, so it keeps the original book name
			// even when the note ends up under "##all".
			AppSettings.setLastPath("##notes/" + noteName);

			BookHandle book = NoteStorage.getRootBook();
			// Lookup order is by note id, then the first note in the named book, then a new note.
			NoteEntry inf = book.findNote(AppSettings.currentNote.noteId);
			if(inf == null) {
				inf =book.findFirstNote(noteName);
				if(inf == null) {
					// Fall back to the "all notes" book and create a note there
					if(NoteStorage.isHiddenBook(noteName)) {
						// The current path is updated too, so it matches the book the note is
						// created in.
						noteName = "##all";
						AppSettings.currentPath = "##notes/" + "##all";
					}
					inf=book.createNote(this,noteName, null, 0);
				}
			}

			openNote(inf, 0L, -1, null, -1, false, true);
			// A blank note with timestamp 0 is not reported as opened.
			if(!(inf.timestamp==0 && inf.isBlank()))
				ActivityHelper.notifyNoteOpened(this, inf.location);
		}
	}

	public final void confirmEmptyTrash() {
		ViewUtils.createDialogBuilder(this)
			.setPositiveButton(android.R.string.ok, new ReloadClickListener(this))
			.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this))
			.setCancelable(true)
			.setTitle(R.string.prompt).setMessage(R.string.empty_trash).show();
	}
}
