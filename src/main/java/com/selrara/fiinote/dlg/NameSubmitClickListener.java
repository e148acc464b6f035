/*
 * OK handler of NameInputDialog that resolves the final name and hands it to the callback together
 * with the dialog's current path.
 */
package com.selrara.fiinote.dlg;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

final class NameSubmitClickListener implements android.content.DialogInterface.OnClickListener {
	final NameInputDialog owner;
	final EditText edittext;
	final boolean fMakeDir;
	final Context ctx;
	final String x;
	final NameSubmitCallback cb;
	
	NameSubmitClickListener(NameInputDialog owner, EditText edittext, boolean fMakeDir, Context ctx, String x, NameSubmitCallback cb) {
		this.owner=owner;
		this.edittext=edittext;
		this.fMakeDir=fMakeDir;
		this.ctx=ctx;
		this.x=x;
		this.cb=cb;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ViewUtils.hideKeyboard(edittext);
		String t = edittext.getText().toString().trim();
		// An empty field takes the same default as the hint: a unique folder name when making a
		// folder, otherwise a unique name derived from x. With no x, the dialog is cancelled and
		// the callback is never called.
		if (t.length() == 0) {
			if (fMakeDir) {
				t=NoteStorage.storeFor(owner.path).uniqueFolderName(ctx, null);
			} else if (x!=null) {
				t=NoteStorage.storeFor(owner.path).uniqueFolderName(ctx, ViewUtils.normalizeName(x));
			} else {
				dialog.cancel();
				return;
			}
		}
		// A typed name is passed trimmed but not normalized.
		cb.onSubmit(owner.path, t);
		dialog.dismiss();
	}
}
