/*
 * Records the selected items of a layer with their positions, so they can be swapped with a single
 * type 60 item in the current note's layer and back again. executeWith takes the item at the start
 * of the recorded run out of the layer, keeps it in target, and reinserts the recorded items.
 * execute removes the recorded items again and puts target back at startIndex. Both run between
 * setWrap(true) and setWrap(false), then update the layer, refresh the selection and reset the
 * recorder's merge timer. Once items is emptied, both methods do nothing.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.LinkedList;

public final class DeleteAction2 extends EditAction {

	public DeleteAction2(ItemLayer layer) {
		super(8, 4);

		// index counts every item, selected or not, so each stored index is a position in the
		// whole layer. Walking from head also keeps items in ascending index order.
		int index = 0;
		NoteItem item = (NoteItem) layer.head;
		while (item != null) {
			if (item.selected == true) {
				items.addLast(new IndexedElement(item, index));
			}
			index++;
			item = (NoteItem) item.next;
		}
	}

	/**
	 * startIndex and target are set only by executeWith; until then target is null and execute
	 * only removes the items.
	 */
	private int startIndex;
	private LinkedList<IndexedElement> items = new LinkedList<IndexedElement>();
	private ElementChange target;

	@Override
	protected final void execute(Context host) {
		if (items.size() == 0) {
			return;
		}

		EditorHost editor = (EditorHost)host;

		editor.setWrap(true);

		try {
			// Switch editor type if required
			if (type != 0 && type != -1 && type != 6) {
				editor.handleKey(type, false);
			}

			for (IndexedElement element : items) {
				AppSettings.currentNote.layer.remove(element.element);
			}

			if (target != null) {
				// A failed insert clears items, so later runs of this action do nothing.
				if (!AppSettings.currentNote.layer.insert(startIndex, target)) {
					items.clear();
				}
			}

			AppSettings.currentNote.layer.update(AppSettings.currentNote);

			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.refresh();
				editor.getEditor().selection.updateBounds();
			}
			// Resetting the recorder's last-action time stops the next recorded edit from merging
			// into an earlier action.
			editor.getEditor().recorder.resetLastTime();

		} catch (Exception e) {
			return;
		} finally {
			editor.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context host, Callback callback) {
		if (items.size() == 0) {
			return true;
		}

		EditorHost editor = (EditorHost)host;

		editor.setWrap(true);

		NoteItem item;
		try {
			// Switch to editor type 4 first; stop if the page view stays active
			if (editor.getCurrentMode() != 4 && type == 4) {
				editor.getEditor().selection.setActive(false);
				editor.handleKey(4, false);

				if (editor.getEditor().selection.isActive()) {
					return false;
				}
			}

			// Switch editor type if required
			if (type != 0 && type != -1 && type != 6) {
				editor.handleKey(type, false);
			}

			// This treats the recorded items as one contiguous run ending at the last index. For
			// indices 3, 4 and 5 the run starts at 5 - (3 - 1) = 3, and the single item is looked
			// for there.
			startIndex = items.getLast().index - (items.size() - 1);

			item = (NoteItem) AppSettings.currentNote.layer.get(startIndex);
			// A missing item, or one whose type is not 60, clears items and leaves the action with
			// nothing to do.
			if (item == null || item.type != 60) {
				items.clear();
				return true;
			}

			AppSettings.currentNote.layer.remove(item);
			target = (ElementChange) item;

			// Re-insert the removed items at their original positions
			for (IndexedElement element : items) {
				element.element.selected = item.selected;
				// Inserting in ascending index order fills the lower slots first, so each item
				// lands back at its recorded index.
				if (!AppSettings.currentNote.layer.insert(element.index, element.element)) {
					items.clear();
					return true;
				}
			}

			AppSettings.currentNote.layer.update(AppSettings.currentNote);

			if (editor.getEditor().selection != null) {
				editor.getEditor().selection.refresh();
				editor.getEditor().selection.updateBounds();
			}
			editor.getEditor().recorder.resetLastTime();

		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}

		return true;

	}
}
