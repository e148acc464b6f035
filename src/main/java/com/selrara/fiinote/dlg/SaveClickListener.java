/*
 * Callbacks an input dialog calls on its content view: onInit fills the view in, then onConfirm,
 * onCancel or onNeutral act on the exported file at path. All state is final and set in the
 * constructor. code is a string resource that serves as the label in the dialog and again in the
 * result toast.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Names the exported file: confirming renames it in its folder and tells where it went, the
 * neutral button shares the exported uris, and cancelling deletes the file when delOk is set.
 */
final class SaveClickListener implements InputDialogListener {
	final FileSaveDialog owner;
	final Activity activity;
	final int code;
	final File path;
	final String ext;
	final String name;
	final ArrayList<Parcelable> texts;
	final boolean delOk;

	SaveClickListener(FileSaveDialog owner, Activity activity, int code, File path, String ext, String name, ArrayList<Parcelable> texts, boolean delOk) {
		this.owner = owner;
		this.activity = activity;
		this.code = code;
		this.path = path;
		this.ext = ext;
		this.name = name;
		this.texts = texts;
		this.delOk = delOk;
	}

	@Override
	public final void onInit(View contentView) {
		TextView content = (TextView) contentView.findViewById(R.id.content);
		// The label reads the code string, a space, then the folder that holds the file.
		content.setText(activity.getString(code) + " " + path.getParent());
		content.setVisibility(View.VISIBLE);
		EditText edit = (EditText) contentView.findViewById(R.id.editValue);
		edit.setText(name);
		// The extension stays out of the selection, so typing replaces only the base name.
		int dot = name == null ? -1 : name.lastIndexOf('.');
		// dot > 0 means a leading-dot name such as ".notes" is selected whole. For "page.pdf", dot
		// is 4, so only "page" is selected.
		if (name != null)
			edit.setSelection(0, dot > 0 ? dot : name.length());
	}

	@Override
	public final void onConfirm(View contentView) {
		String newName = ((EditText) contentView.findViewById(R.id.editValue)).getText().toString().trim();
		File target = path;
		// If the name is empty or unchanged, the file stays where it is and its current place is
		// still reported.
		if (newName.length() > 0 && !newName.equals(path.getName())) {
			// A slash would move the file out of its folder, so the name is refused and the file
			// is left untouched.
			if (newName.indexOf('/') != -1) {
				Toast.makeText(activity, R.string.invalid_format, Toast.LENGTH_LONG).show();
				return;
			}
			File renamed = new File(path.getParentFile(), newName);
			// An existing file is never overwritten. If the target exists or renameTo fails,
			// target stays path and the toast shows the old location.
			if (!renamed.exists() && path.renameTo(renamed))
				target = renamed;
		}
		Toast.makeText(activity, activity.getString(code) + " " + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
	}

	@Override
	public final void onCancel(View contentView) {
		// The result of delete is ignored. Without delOk, cancelling keeps the exported file.
		if (delOk)
			path.delete();
	}

	@Override
	public final void onNeutral(View contentView) {
		Intent intent;
		// Two or more uris go as a list with SEND_MULTIPLE. Exactly one goes as a single stream
		// with SEND. A null or empty list sends with no stream.
		if (texts != null && texts.size() > 1) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, texts);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			if (texts != null && texts.size() == 1)
				intent.putExtra(Intent.EXTRA_STREAM, texts.get(0));
		}
		// ext serves as the MIME type of the share intent.
		intent.setType(ext);
		// The receiver needs this grant to read the shared content uris.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
	}
}
