package com.selrara.fiinote.commonviews;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.capture.ImageExporter;
import com.selrara.fiinote.capture.PdfSaveTask;
import com.selrara.fiinote.capture.ShareExporter;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * The share and insert popups of the page menu and the quick-launch bar. Share sends the open
 * page (in the browser the selected ones) as an image, as a file (a typed page as its text) or as a PDF; insert picks an image (from the gallery or the camera)
 * or a file, with the request codes the editor takes (42, 59), or records a voice memo.
 */
public final class ActionPopup implements DropdownListener {
	final Activity activity;
	final boolean insert;

	private ActionPopup(Activity activity, boolean insert) {
		this.activity = activity;
		this.insert = insert;
	}

	public static void showShare(Activity activity, View anchor) {
		show(activity, anchor, false, new CharSequence[] { activity.getString(R.string.image), activity.getString(R.string.file),
				activity.getString(R.string.pdf) });
	}

	public static void showInsert(Activity activity, View anchor) {
		show(activity, anchor, true, new CharSequence[] { activity.getString(R.string.gallery), activity.getString(R.string.camera),
				activity.getString(R.string.file), activity.getString(R.string.voice_memo) });
	}

	private static void show(Activity activity, View anchor, boolean insert, CharSequence[] items) {
		DropdownMenu menu = new DropdownMenu(activity, null, -1, (int) (180 * AppSettings.density));
		menu.listener = new ActionPopup(activity, insert);
		menu.listView.setAdapter(new PopupMenuAdapter(activity, items, -1, 0, menu, false));
		if (anchor != null)
			menu.popupWindow.showAsDropDown(anchor, 0, 0);
		else
			menu.popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.RIGHT | Gravity.TOP, 0, 0);
	}

	@Override
	public final boolean onItemClick(int position) {
		if (insert) {
			// the browser has no page to put the pick on: the editor's picture chooser (camera or gallery) or file picker takes it, as the strip's attachment hands on to it
			if (activity instanceof BrowserActivity && position < 3)
				((BrowserActivity) activity).openNoteLink(position == 2 ? "16" : "27");
			else if (position == 0)
				AttachmentPicker.pickImage(activity, 42, false, false);
			else if (position == 1)
				AttachmentPicker.pickImage(activity, 42, true, false);
			else if (position == 2)
				AttachmentPicker.pickFiles(activity, 59, null, true, null, null);
			else
				QuickLaunchPanel.startVoiceRecording(activity);
			return true;
		}
		NoteItem page = AppSettings.currentNote;
		String[] ids = page == null ? null : new String[] { page.id };
		// the browser shares the pages selected in it
		if (activity instanceof BrowserActivity) {
			BrowserActivity browser = (BrowserActivity) activity;
			ids = browser.pageAdapter.getCheckedNames();
			NoteEntry ne = ids.length == 0 ? null : NoteStorage.findPage(ids[0], NoteStorage.storeFor(browser.currentKey), false);
			page = ne == null ? null : new NoteItem(ne.folder, ne.id, null, null);
		}
		if (page == null) {
			Toast.makeText(activity, R.string.prompt_select_first, Toast.LENGTH_LONG).show();
			return true;
		}
		// What the editor shows is saved first: the file, image or PDF is made from the saved page.
		if (activity instanceof FiiNote)
			((FiiNote) activity).saveState(true);
		if (position == 0) {
			new ImageExporter().exportToFile(activity, null, "" + System.currentTimeMillis(), NoteStorage.storeFor(page.folder),
					ids, true, false, true, true, true, 0, 0, true);
		} else if (position == 2) {
			new ProgressDialog<Object>(activity, R.string.prompt_processing, -1, new PdfSaveTask(activity, NoteStorage.storeFor(page.folder),
					ids, new File(StoragePaths.getTempDir() + "/clip/" + System.currentTimeMillis() + ".pdf"))).show();
		} else {
			new ShareExporter().exportFiles(activity, NoteStorage.storeFor(page.folder), ids, AppSettings.load(activity).sharePaperLine,
					AppSettings.load(activity).sharePaperBackground, true, true);
		}
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
