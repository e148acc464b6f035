/*
 * Handles the note viewer's menu item 0: with a destination file it swaps the viewed note into
 * place and restarts the editor, and otherwise it imports the source note.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.dlg.DialogCloser;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.transfer.importer.NoteImporter;

import java.io.File;

final class ViewerMenuCallback implements DropdownListener {
    final FiiNoteViewer viewer;
    ViewerMenuCallback(FiiNoteViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final boolean onItemClick(int id) {
		if (id == 0) { // restore
			// Restore swap: the destination moves to <its lastModified>.note beside the source,
			// after any older file of that name is deleted. The source then takes the
			// destination's name, and if that rename fails the backup is moved back.
			if (viewer.destFile != null) {
				Activity a = viewer;
				String sourcePath = viewer.sourceFile;
				String targetPath = viewer.destFile;
				File f1 = new File(sourcePath);
				File f2 = new File(targetPath);
				if (f1.exists() && f2.exists()) {
					File p1 = f1.getParentFile();
					File p2 = f2.getParentFile();
					File tf = new File(p1, f2.lastModified() + ".note");
					tf.delete();
					String s = f2.getName();
					int i = s.indexOf('.');
					if (i != -1 && f2.renameTo(tf)) {
						if (!f1.renameTo(new File(p2, s))) {
							tf.renameTo(new File(p2, s));
						} else {
							DialogCloser.closeAll(a);
							Intent intent = new Intent(a, FiiNote.class);
							intent.putExtra("RUN_SELF", true);
							intent.setData(Uri.parse("fiinote_restore://" + s.substring(0, i)));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							a.startActivity(intent);
							a.finish();
						}
					}
				}
			} else if ((viewer.lineSpacing = NoteStorage.init(viewer, false)) == 0) {
				NoteImporter.importNote(viewer, viewer.sourceFile);
			}
		}
		return true;
	}
	@Override
	public final void onDismiss() {

	}
}
