/*
 * Puts a saved list of indexed items back into the current note's layer, and later takes the
 * anchor item out again, animating each way. executeWith takes the note's selected item as the
 * anchor, inserts each element at its stored index and animates with false flags. execute removes
 * that anchor, animates with true flags and clears it, so execute does nothing until an
 * executeWith has set the anchor. Both methods wrap their work between setWrap(true) and a
 * setWrap(false) in finally.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.editor.core.EditorTouchHandler;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

import java.util.Iterator;
import java.util.LinkedList;

public final class DeleteAction3 extends EditAction {
	private LinkedList<IndexedElement> items;
	/**
	 * Only executeWith sets this, and a null value makes execute return at once.
	 */
	private NoteItem anchor;
	public DeleteAction3(int type, LinkedList<IndexedElement> items) {
		super(17, type);
		this.items = items;
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		if (items.size() == 0)
			return true;
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			// When type is 4 but the editor is outside mode 4, this switches to mode 4 first. If
			// the selection then reports cancelled, it returns false and leaves the layer
			// untouched.
			if (editor.getCurrentMode() != 4 && type == 4) {
				editor.getEditor().selection.setActive(false);
				editor.handleKey(4, false);
				if (editor.getEditor().selection.isCancelled())
					return false;
			}
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			anchor = (NoteItem) AppSettings.currentNote.selectedItem;
			if (anchor == null)
				return true;
			EditorTouchHandler.registerLinkTarget(anchor);

			IndexedElement entry;
			Iterator<IndexedElement> iter = items.iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				// A failed insert empties items, so both methods later return at their empty
				// check; elements inserted before the failure stay in the layer.
				if (!AppSettings.currentNote.layer.insert(entry.index, entry.element)) {
					items.clear();
					return true;
				}
			}

			AppSettings.currentNote.layer.update(AppSettings.currentNote);

			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.clear();
				editor.getEditor().selection.updateBounds();
			}

			editor.getEditor().drawer.refresh();

			editor.getEditor().animator.animate(anchor, items, anchor.bounds.centerX(), anchor.bounds.centerY(), AppSettings.screenWidth / 2, 330, false, false);

			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}

	@Override
	protected final void execute(Context context) {
		if (anchor == null || items.size() == 0)
			return;
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);

			for (IndexedElement entry : items)
				EditorTouchHandler.registerLinkTarget(entry.element);

			AppSettings.currentNote.layer.remove(anchor);

			AppSettings.currentNote.layer.update(AppSettings.currentNote);

			editor.getEditor().drawer.refresh();

			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.clear();
				editor.getEditor().selection.updateBounds();
			}

			editor.getEditor().animator.animate(anchor, items, anchor.bounds.centerX(), anchor.bounds.centerY(), AppSettings.screenWidth / 2, 330, true, true);
			this.anchor = null;
		} catch (Exception e) {

		} finally {
			editor.setWrap(false);
		}
	}
}
