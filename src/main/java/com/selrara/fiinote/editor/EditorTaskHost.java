package com.selrara.fiinote.editor;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Environment;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;

/**
 * The editor's clipboard: copied items are kept as a clip file (temp "clip/clip.ncl" with the
 * files they use) and as a JPEG on the system clipboard; paste puts the clip back on the page.
 */
public final class EditorTaskHost {
	static long lastCopyTime;

	final EditorHost host;
	FiiNoteBase activity;
	private Context context;
	private ItemLayer pendingClip;
	private AlertDialog menu;

	public EditorTaskHost(EditorHost host) {
		this.host = host;
		if (host instanceof FiiNoteBase)
			this.activity = (FiiNoteBase) host;
		if (host instanceof Context)
			this.context = (Context) host;
	}

	/**
	 * Called again once the host has reloaded its settings with its own context.
	 */
	public final void attach(Context context) {
		this.context = context;
	}

	static File clipFile() {
		return new File(StoragePaths.getTempPath() + "clip/clip.ncl");
	}

	/**
	 * The saved clip counts one; with system set, a system clipboard holding anything counts too.
	 */
	public final int getClipCount(boolean system) {
		int n = clipFile().exists() ? 1 : 0;
		if (system) {
			ClipboardManager cm = (ClipboardManager) getClipboardService();
			if (cm != null && cm.hasPrimaryClip())
				n++;
		}
		return n;
	}

	final Object getClipboardService() {
		return context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	final void copyToClipboard(ClipboardManager cm, ClipData data) {
		cm.setPrimaryClip(data);
	}

	/**
	 * Runs in the background of a copy: keeps source as the clip, copies the files it uses into
	 * the clip folder and draws it into a JPEG, whose path is returned (null when nothing shows).
	 */
	final String clipComponent(HashSet paths, String label, ItemLayer source, int requestCode) {
		pendingClip = source;
		File dir = new File(StoragePaths.getTempPath() + "clip/");
		dir.mkdirs();
		if (paths != null) {
			for (Object p : paths) {
				File f = new File(AppSettings.currentNote.getAttachDir(), (String) p);
				if (f.exists())
					ViewUtils.copyFiles(f, new File(dir, f.getName()), true, null);
			}
		}
		File jpg = new File(dir, (label == null ? "clip" : label) + ".jpg");
		return drawJpeg(source, jpg) ? jpg.getAbsolutePath() : null;
	}

	/** Draws the items of source into the JPEG file jpg; false when nothing shows or writing fails. */
	final boolean drawJpeg(ItemLayer source, File jpg) {
		int w = (int) Math.ceil(source.maxX - source.minX);
		int h = (int) Math.ceil(source.maxY - source.minY);
		if (w <= 0 || h <= 0)
			return false;
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		canvas.translate(-source.minX, -source.minY);
		source.drawItems(context, Constants.ItemRendererRegistry, canvas, new Path(), true, 1f, true);
		try {
			FileOutputStream out = new FileOutputStream(jpg);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			return false;
		} finally {
			bm.recycle();
		}
		return true;
	}

	/**
	 * The edit menu's share (or, with save, save) of selected items: drawn into a JPEG that goes to
	 * another app, or into the pictures folder.
	 */
	public final void exportLayer(ItemLayer layer, boolean save) {
		File jpg = save ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fiinote_" + System.currentTimeMillis() + ".jpg")
				: new File(StoragePaths.getTempPath() + "clip/share.jpg");
		jpg.getParentFile().mkdirs();
		if (!drawJpeg(layer, jpg)) {
			Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		} else if (save) {
			Toast.makeText(context, jpg.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} else {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("image/jpeg");
			send.putExtra(Intent.EXTRA_STREAM, ViewUtils.getUri(context, jpg));
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(send, context.getString(R.string.share_to)));
		}
	}

	/**
	 * Copies (or, with copy false, cuts) layer to the clipboard: the clip file that paste reads
	 * and a JPEG of it on the system clipboard, in the background.
	 */
	public final void copyLayer(ItemLayer layer, boolean copy) {
		HashSet<String> paths = new HashSet<String>();
		if (AppSettings.currentNote != null)
			layer.collectFiles(paths, false, null, false);
		new ProgressDialog<Object>(context, R.string.prompt_processing, -1, new ClipCopyCallback(this, paths, "clip", layer, 0, copy)).show();
	}

	/**
	 * Writes the clip of the last copy to file; false when there is none or writing fails.
	 */
	final boolean saveClipFile(String dir, String file, String name) {
		if (pendingClip == null)
			return false;
		new File(dir).mkdirs();
		try {
			TextWriter tw = new TextWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), 8192));
			pendingClip.write(tw, AppSettings.currentNote);
			tw.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The saved clip read back, or null when there is none.
	 */
	static ItemLayer load() throws Exception {
		File f = clipFile();
		if (AppSettings.currentNote == null || !f.exists())
			return null;
		ItemLayer layer = new ItemLayer();
		TextReader tr = new TextReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"), 8192));
		try {
			layer.read(f.getParent(), "clip", tr, AppSettings.currentNote, 0, false, null, 0, null);
		} finally {
			tr.close();
		}
		return layer;
	}

	/**
	 * Puts the saved clip on the open page; in a text field, text on the system clipboard (not the
	 * JPEG of a clip, labelled "fiinote") goes in at the caret instead.
	 */
	public final void paste() {
		FiiEditText field = host.getEditText();
		ClipboardManager cm = (ClipboardManager) getClipboardService();
		ClipData clip = cm == null ? null : cm.getPrimaryClip();
		if (field != null && clip != null && !"fiinote".equals(String.valueOf(clip.getDescription().getLabel()))) {
			field.onTextContextMenuItem(android.R.id.paste);
			return;
		}
		ItemLayer layer;
		try {
			layer = load();
		} catch (Exception e) {
			return;
		}
		if (layer == null)
			return;
		// the files of its pictures and attachments, kept with the clip, go into the open page's folder
		HashSet<String> names = new HashSet<String>();
		layer.collectFiles(names, false, null, false);
		for (String name : names)
			ViewUtils.copyFiles(new File(clipFile().getParent(), name), new File(AppSettings.currentNote.getAttachDir(), name), false, null);
		insertLayer(null, layer, null, false);
	}

	/**
	 * Something dropped on the editor: text goes in at the caret, files become attachments.
	 */
	public final void handleDrop(ClipData data, ClipDescription description) {
		if (data == null || activity == null)
			return;
		for (int i = 0; i < data.getItemCount(); i++) {
			ClipData.Item item = data.getItemAt(i);
			if (item.getUri() != null) {
				String path = ViewUtils.resolvePath(activity, item.getUri());
				if (path != null)
					activity.attachmentPicker.attach(new File(path), -1, item.getUri(), 59, null, false, false);
			} else if (item.getText() != null && activity.editor.getSelectionStart() >= 0) {
				activity.editor.getText().replace(activity.editor.getSelectionStart(), activity.editor.getSelectionEnd(), item.getText());
			}
		}
	}

	/**
	 * Moves the items of layer onto the open page (noteId, when given, must be that page) and
	 * redraws it.
	 */
	public final void insertLayer(String noteId, ItemLayer layer, String folder, boolean lock) {
		com.selrara.fiinote.storage.NoteItem note = AppSettings.currentNote;
		// Items meant for a page that is no longer open are dropped.
		if (note == null || layer.isEmpty() || noteId != null && !noteId.equals(note.id))
			return;
		// one undo step takes the pasted items off again
		host.getKeyHandler().recordCounter(layer.count);
		for (NoteItem item = (NoteItem) layer.head, next; item != null; item = next) {
			next = (NoteItem) item.next;
			layer.remove(item);
			note.layer.addItem(item);
		}
		note.layer.recomputeBounds(note);
		note.changed = true;
		host.getEditor().drawer.refresh();
	}

	/**
	 * The files of the page items are pasted from go along into the open page.
	 */
	final void loadPendingAttachments() {
		if (AppSettings.pendingItem != null && AppSettings.currentNote != null)
			ViewUtils.copyFiles(new File(AppSettings.pendingItem.getAttachDir()), new File(AppSettings.currentNote.getAttachDir()), false, null);
	}

	final ItemLayer prepareAttachment(String sourceId, String sourceName) {
		ItemLayer layer = new ItemLayer();
		if (AppSettings.pendingItem != null)
			AppSettings.pendingItem.layer.copyExcept(layer, null);
		return layer;
	}

	final void apply(ItemLayer layer) {
		insertLayer(null, layer, null, false);
	}

	final void confirmAndApplyAttachment(final String sourceId, final String sourceName) {
		new AlertDialog.Builder(context).setMessage(sourceName).setPositiveButton(android.R.string.paste, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				apply(prepareAttachment(sourceId, sourceName));
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * The clipboard menu: pastes the saved clip or the system clipboard's text when there is one.
	 */
	public final void show() {
		if (getClipCount(true) == 0)
			return;
		menu = new AlertDialog.Builder(context).setItems(new String[]{context.getString(android.R.string.paste)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				paste();
			}
		}).show();
	}

	public final void dismiss() {
		if (menu != null && menu.isShowing())
			menu.dismiss();
		menu = null;
	}
}
