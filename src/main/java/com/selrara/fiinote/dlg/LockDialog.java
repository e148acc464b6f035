package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.cloud.CloudAccount;

/**
 * Asks for the password of a locked (encrypted) page. A right password is remembered for this
 * session and the page is shown again; with remove set, the lock is taken off the stored pages.
 * Without a store and names the current page is meant. A wrong password is refused.
 */
public final class LockDialog {
	final Activity activity;
	final BookHandle store;
	final String[] names;
	final boolean remove;

	public LockDialog(Activity activity, BookHandle store, String[] names, boolean remove) {
		this.activity = activity;
		this.store = store;
		this.names = names;
		this.remove = remove;
	}

	public final void open() {
		if (AppSettings.currentNote == null && store == null)
			return;
		View view = ViewInflater.inflate(activity, R.layout.text);
		TextView hint = (TextView) view.findViewById(R.id.content);
		String passwordHint = AppSettings.currentNote != null ? AppSettings.currentNote.passwordHint : null;
		if (passwordHint != null && passwordHint.length() > 0)
			hint.setText(passwordHint);
		else
			hint.setVisibility(View.GONE);
		EditText edit = (EditText) view.findViewById(R.id.editValue);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setSingleLine();
		edit.setHint(R.string.password);
		new AlertDialog.Builder(activity).setTitle(R.string.secret).setView(view).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new UnlockClickListener(this, edit))
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * True when the password opens the page; the stored pages are decrypted for good when remove
	 * is set.
	 */
	final boolean unlock(String password) {
		if (password.length() == 0)
			return false;
		CloudAccount.init(activity);
		if (store != null && names != null) {
			if (remove ? NoteStorage.copyNotes(activity, store, names, password) != null : !opens(password))
				return false;
			AppSettings.password = password;
			return true;
		}
		try {
			AppSettings.currentNote.decrypt(password);
		} catch (Exception e) {
			return false;
		}
		if (remove) {
			BookHandle handle = NoteStorage.storeFor(AppSettings.currentNote.folder);
			if (NoteStorage.copyNotes(activity, handle, new String[] { AppSettings.currentNote.id }, password) != null)
				return false;
			// the open page is read again from its file, unlocked as it is stored now
			AppSettings.currentNote.load(activity, false, true, true);
		}
		AppSettings.password = password;
		return true;
	}

	/** Whether the password opens one of the stored pages named, which stay locked on disk. */
	private boolean opens(String password) {
		for (String name : names) {
			NoteEntry ne = store.find(name);
			NoteItem nt = ne == null ? null : NoteItem.load(ne, -1, false, false);
			if (nt != null && nt.encrypted) {
				try {
					nt.decrypt(password);
					return true;
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	static final class UnlockClickListener implements DialogInterface.OnClickListener {
		final LockDialog owner;
		final EditText edit;

		UnlockClickListener(LockDialog owner, EditText edit) {
			this.owner = owner;
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!owner.unlock(edit.getText().toString())) {
				Toast.makeText(owner.activity, R.string.password_invalid, Toast.LENGTH_LONG).show();
				return;
			}
			if (owner.activity instanceof FiiNote)
				((FiiNote) owner.activity).showPage(AppSettings.currentNote, false, -1, null, -1, false);
		}
	}
}
