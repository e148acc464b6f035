/*
 * Locks pages with a password typed twice. show builds two password fields, and LockClickListener
 * checks that they match, then calls lock, which passes the pages to NoteStorage.encryptNotes. On
 * success it sets the session password according to keepPassword and redraws the page in the
 * editor.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;

/**
 * Locks pages with a new password typed twice; they are stored encrypted. Without a store and
 * names the current page is locked. A hint set to true keeps the password for this session.
 */
public final class LockSetupDialog {
	final Activity activity;
	final BookHandle store;
	final String[] names;
	/**
	 * Decides whether AppSettings.password keeps the new password or is cleared after locking.
	 */
	final boolean keepPassword;

	public LockSetupDialog(Activity activity, BookHandle store, String[] names, boolean keepPassword) {
		this.activity = activity;
		this.store = store;
		this.names = names;
		this.keepPassword = keepPassword;
	}

	public final void show() {
		// With no current page and no store there is nothing to lock.
		if (AppSettings.currentNote == null && store == null)
			return;
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (15 * AppSettings.density);
		box.setPadding(pad, pad, pad, 0);
		EditText first = passwordField();
		EditText second = passwordField();
		box.addView(first);
		box.addView(second);
		new AlertDialog.Builder(activity).setTitle(R.string.secret).setView(box).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new LockClickListener(this, first, second))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private EditText passwordField() {
		EditText edit = new EditText(activity);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setSingleLine();
		edit.setHint(R.string.password);
		return edit;
	}

	final boolean lock(String password) {
		CloudAccount.init(activity);
		BookHandle handle = store;
		String[] pages = names;
		// If either field is missing, the current page is meant: it is saved first, then its own
		// store and id are passed on.
		if (handle == null || pages == null) {
			AppSettings.currentNote.save(activity, false, false, true);
			handle = NoteStorage.storeFor(AppSettings.currentNote.folder);
			pages = new String[] { AppSettings.currentNote.id };
		}
		// locked is what encryptNotes returns; false leads to the save-error toast.
		boolean locked = NoteStorage.encryptNotes(activity, handle, pages, "", password, null);
		// the open page is read again from its file, so it stays locked as it is stored
		if (locked && (store == null || names == null))
			AppSettings.currentNote.load(activity, false, true, true);
		return locked;
	}

	static final class LockClickListener implements DialogInterface.OnClickListener {
		final LockSetupDialog owner;
		final EditText first;
		final EditText second;

		LockClickListener(LockSetupDialog owner, EditText first, EditText second) {
			this.owner = owner;
			this.first = first;
			this.second = second;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String password = first.getText().toString();
			// Both fields must match; an empty password locks nothing.
			if (password.length() == 0 || !password.equals(second.getText().toString())) {
				Toast.makeText(owner.activity, R.string.password_invalid, Toast.LENGTH_LONG).show();
				return;
			}
			// On failure the password setting and the page are left as they were.
			if (!owner.lock(password)) {
				Toast.makeText(owner.activity, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
				return;
			}
			AppSettings.password = owner.keepPassword ? password : null;
			// Only the editor screen redraws the current page.
			if (owner.activity instanceof FiiNote)
				((FiiNote) owner.activity).showPage(AppSettings.currentNote, false, -1, null, -1, false);
		}
	}
}
