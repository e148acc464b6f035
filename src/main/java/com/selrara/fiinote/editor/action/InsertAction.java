/*
 * Adds note items to the current note's layer at stored indexes and redraws only the area they
 * cover. executeWith inserts every entry, then handles the key for type, updates the layer and
 * invalidates the padded union of the entries' bounds. execute handles the key, registers each
 * element with EditorTouchHandler, updates the layer and invalidates the same union without
 * inserting anything. Both clear the selection and wrap their work in setWrap(true) and a
 * setWrap(false) in finally.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.editor.render.BitmapSaver;
import android.content.Context;
import android.graphics.Rect;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.EditorTouchHandler;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.Callback;

import java.util.Iterator;
import java.util.LinkedList;

public final class InsertAction extends EditAction {
	/**
	 * The constructor and addItem both use addFirst, so loops visit the entries newest first.
	 */
	private LinkedList<IndexedElement> items = new LinkedList<IndexedElement>();
	public InsertAction(int type, NoteItem element, int index) {
		super(5, type);
		items.addFirst(new IndexedElement(element, index));
	}

	@Override
	protected final void execute(Context context) {
		if (items.size() == 0)
			return;
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			Rect rect = new Rect();
			float padding;
			for (IndexedElement entry : items) {
				padding = entry.element.getPadding();
				// Each box grows by padding, plus 1 more on the right and bottom to cover what the
				// int cast drops. For example, bounds 10.5, 20, 30, 40 with padding 2 give 8, 18,
				// 33, 43. The first union into the empty Rect takes the box as it is.
				rect.union((int) (entry.element.bounds.left - padding), (int) (entry.element.bounds.top - padding), (int) (entry.element.bounds.right + padding + 1), (int) (entry.element.bounds.bottom + padding + 1));
				EditorTouchHandler.registerLinkTarget(entry.element);
			}
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			editor.getEditor().drawer.invalidateRect(rect);
			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.clear();
				editor.getEditor().selection.updateBounds();
			}
		} catch (Exception e) {

		} finally {
			editor.setWrap(false);
		}
	}

	public final void addItem(NoteItem element, int index) {
		items.addFirst(new IndexedElement(element, index));
	}

	@Override
	protected final boolean executeWith(Context context, Callback callback) {
		if (items.size() == 0)
			return true;
		EditorHost editor = (EditorHost) context;
		editor.setWrap(true);
		try {
			if (editor.getCurrentMode() != 4 && type == 4) {
				editor.getEditor().selection.setActive(false);
				editor.handleKey(4, false);
				if (editor.getEditor().selection.isCancelled())
					return false;
			}
			float padding;
			Rect rect = new Rect();
			IndexedElement entry;
			boolean notOnPage = true;
			Iterator<IndexedElement> iter = items.iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				padding = entry.element.getPadding();
				rect.union((int) (entry.element.bounds.left - padding), (int) (entry.element.bounds.top - padding), (int) (entry.element.bounds.right + padding + 1), (int) (entry.element.bounds.bottom + padding + 1));
				// A failed insert clears items and returns true, so later runs of either method
				// stop at the empty check.
				if (!AppSettings.currentNote.layer.insert(entry.index, entry.element)) {
					items.clear();
					return true;
				}
				if (notOnPage && entry.element instanceof AttachmentItem && editor instanceof FiiNote) {
					notOnPage = !BitmapSaver.DocumentStore.fileOf(AttachmentItem.keyOf(((AttachmentItem) entry.element).key)).exists();
				}
			}
			// Here the key for type is handled only after all the inserts, whereas execute handles
			// it first.
			if (type != 0 && type != -1 && type != 6)
				editor.handleKey(type, false);
			AppSettings.currentNote.layer.update(AppSettings.currentNote);
			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.clear();
				editor.getEditor().selection.updateBounds();
			}
			editor.getEditor().drawer.invalidateRect(rect);
			return true;
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}
	}
}
