package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Names a template. With a template key it renames that template; otherwise the current page is
 * saved as a template, replacing the one of the same title when replace is set. A template is the
 * folder <key>/ under the template path with a copy of the page, and <key>.tpl holding its title
 * in UTF-8. The done listener gets the dialog's content view (R.id.editValue holds the name).
 */
public final class SaveDialog {
	final Activity activity;
	final String title;
	final boolean replace;
	final View.OnClickListener done;
	final String key;

	public SaveDialog(Activity activity, String title, boolean replace, View.OnClickListener done, String key) {
		this.activity = activity;
		this.title = title;
		this.replace = replace;
		this.done = done;
		this.key = key;
	}

	public final void show() {
		View view = ViewInflater.inflate(activity, R.layout.text);
		((TextView) view.findViewById(R.id.content)).setVisibility(View.GONE);
		EditText edit = (EditText) view.findViewById(R.id.editValue);
		edit.setSingleLine();
		if (title != null) {
			edit.setText(title);
			edit.setSelection(0, title.length());
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.name).setView(view).setCancelable(true)
				.setPositiveButton(R.string.save, new SaveListener(this, view))
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	public static boolean writeTitle(File tpl, String name) {
		try {
			FileOutputStream out = new FileOutputStream(tpl);
			try {
				out.write(name.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The key of the template with the given title, or null.
	 */
	static String findKey(String title) {
		if (title == null)
			return null;
		for (NoteConfig c : DataManager.getInstance().getTemplates()) {
			if (title.equals(c.title))
				return c.name;
		}
		return null;
	}

	final boolean save(String name) {
		File root = new File(StoragePaths.getTemplatePath());
		if (!root.isDirectory() && !root.mkdirs())
			return false;
		if (key != null)
			return writeTitle(new File(root, key + ".tpl"), name);
		if (AppSettings.currentNote == null)
			return false;
		AppSettings.currentNote.save(activity, false, false, true);
		String k = replace ? findKey(title) : null;
		if (k == null)
			k = String.valueOf(System.currentTimeMillis());
		File dir = new File(root, k);
		// a replaced template keeps only the page saved now
		ViewUtils.deleteRecursive(dir);
		if (!ViewUtils.copyFiles(new File(AppSettings.currentNote.getDir()), dir, true, null))
			return false;
		return writeTitle(new File(root, k + ".tpl"), name);
	}

	static final class SaveListener implements DialogInterface.OnClickListener {
		final SaveDialog owner;
		final View view;

		SaveListener(SaveDialog owner, View view) {
			this.owner = owner;
			this.view = view;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String name = ((EditText) view.findViewById(R.id.editValue)).getText().toString().trim();
			if (name.length() == 0 || !owner.save(name)) {
				Toast.makeText(owner.activity, R.string.invalid_format, Toast.LENGTH_LONG).show();
				return;
			}
			DataManager.getInstance().reload(owner.activity);
			if (owner.done != null)
				owner.done.onClick(view);
		}
	}
}
