package com.selrara.fiinote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selrara.fiinote.R;
import com.selrara.fiinote.data.io.share.FileImporter;
import com.selrara.fiinote.data.io.share.TextImporter;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives what other apps share: text or a file becomes a new page or goes into a page the user
 * picks (request codes 45 and 46), a .notz package opens in the viewer, a .zip is imported or
 * restored as a backup.
 */
public class ShareIn extends Activity {
	static File[] pendingFile;
	static CharSequence pendingTitle;
	static CharSequence pendingMessage;
	static String pendingFileName;
	static String pendingMimeType;
	static String pendingText;
	static int pendingMode;
	static boolean pendingFlag;

	String action;
	Intent intent;
	ArrayList<Uri> streams;
	String sourceFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		action = intent.getAction();
		streams = new ArrayList<Uri>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list != null)
				streams.addAll(list);
		} else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			streams.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		} else if (intent.getData() != null) {
			streams.add(intent.getData());
		}
		NoteStorage.init(this, false);
		ViewUtils.runChecked(this, new ShareRunnable(this), true);
	}

	final void handleIntent(String action, Intent intent, ArrayList<Uri> streams) {
		String[] items = new String[]{getString(R.string.new_page), getString(R.string.insert)};
		if (streams.isEmpty()) {
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (text == null) {
				finish();
				return;
			}
			new AlertDialog.Builder(this).setTitle(R.string.import_into_fiinote)
					.setItems(items, new ShareFormatClickListener(this, text, 0, false))
					.setOnCancelListener(new ShareFinishCancelListener(this)).show();
			return;
		}
		// Each stream is copied, the first last: its name and path are the ones shown and opened.
		File[] files = new File[streams.size()];
		String name = null;
		String path = null;
		for (int i = files.length - 1; i >= 0; i--) {
			name = ViewUtils.queryFileName(this, streams.get(i));
			if (name == null)
				name = "shared";
			path = ViewUtils.copyToFile(this, streams.get(i), name);
			if (path == null) {
				// The stream could not be read: the user may try again or give up.
				new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.prompt_err_use)
						.setPositiveButton(android.R.string.ok, new ShareRetryClickListener(this))
						.setNegativeButton(android.R.string.cancel, new ShareCancelClickListener(this))
						.setOnCancelListener(new ShareDismissCancelListener(this)).show();
				return;
			}
			files[i] = new File(path);
		}
		sourceFile = path;
		String lower = name.toLowerCase();
		if (lower.endsWith(".notz")) {
			ProgressDialog<Object> pd = new ProgressDialog<Object>(this, R.string.prompt_processing, -1, null);
			pd.setTask(new ShareImportTask(this, pd));
			pd.show();
		} else if (lower.endsWith(".zip")) {
			// A zip is a backup: its notes are imported or the whole backup is restored.
			new AlertDialog.Builder(this).setTitle(name)
					.setPositiveButton(R.string.import_into_fiinote, new ShareImportDialogClickListener(this, path))
					.setNeutralButton(R.string.restore, new ShareOpenClickListener(this, path))
					.setNegativeButton(android.R.string.cancel, new ShareDialogCancelListener(this))
					.setOnCancelListener(new ShareFinishCancelListener(this)).show();
		} else {
			new AlertDialog.Builder(this).setTitle(name)
					.setItems(items, new ShareDialogClickListener(this, files, intent.getStringExtra(Intent.EXTRA_SUBJECT),
							intent.getStringExtra(Intent.EXTRA_TEXT), name, intent.getType()))
					.setOnCancelListener(new ShareFinishCancelListener(this)).show();
		}
	}

	/** A restored backup (BackupManager) closes the share screen rather than asking again. */
	@Override
	public void recreate() {
		finish();
	}

	final void retry() {
		handleIntent(action, intent, streams);
	}

	/**
	 * The page picked for the shared text (45) or file (46); the picker returns its folder and id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			String folder = data.getStringExtra("FOLDER");
			String id = data.getStringExtra("ID");
			if (requestCode == 45 && pendingText != null)
				TextImporter.importText(this, pendingText, NoteStorage.notesStore(), pendingMode, pendingFlag, folder, id);
			else if (requestCode == 46 && pendingFile != null)
				FileImporter.importFile(this, pendingFile, pendingTitle, pendingMessage, pendingFileName, pendingMimeType, id);
			// the page open in the editor is read again, with what went into it, when the editor shows next
			if (AppSettings.currentNote != null && AppSettings.currentNote.contains(id))
				AppSettings.reset();
		}
		pendingText = null;
		pendingFile = null;
		finish();
	}
}
