package com.selrara.fiinote.editor.core;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;

import java.util.LinkedList;
import java.util.List;

/**
 * The items selected on the page (mode 4): which they are, their joint bounds, moving and
 * dragging them, and the menu shown for them. Items carry their own selected flag; the list keeps
 * the order they were selected in.
 */
public final class ItemSelection {
	public final Editor editor;
	/** The item last selected, or the text item being edited inside the selection; null when none. */
	public NoteItem selectedItem;
	/** Joint bounds of the selected items, page units. */
	public final RectF bounds = new RectF();
	/** Where the selection stood when the last drag started, page units. */
	public float initX;
	public float initY;

	private final LinkedList<NoteItem> items = new LinkedList<NoteItem>();
	private NoteItem dragItem;
	private float dragX;
	private float dragY;
	private boolean active;
	private boolean pending;
	private boolean cancelled;
	private boolean blocked;
	private boolean dirty;
	private boolean menuShown;
	private boolean dragging;

	ItemSelection(Editor editor) {
		this.editor = editor;
	}

	private static ItemLayer layer() {
		return AppSettings.currentNote == null ? null : AppSettings.currentNote.layer;
	}

	public final int getCount() {
		return items.size();
	}

	public final boolean hasItems() {
		return !items.isEmpty();
	}

	public final NoteItem getLastSelected() {
		return items.isEmpty() ? null : items.getLast();
	}

	/** Whether a text item of the selection is being edited. */
	public final boolean isEditing() {
		return selectedItem != null && editor.tableEditor != null && editor.tableEditor.editBox != null
				&& editor.tableEditor.editBox.getVisibility() == android.view.View.VISIBLE;
	}

	/** Items can be reordered (moved up or down the layer) when one is selected. */
	public final boolean canReorder() {
		return items.size() == 1;
	}

	/** Adds item to the selection; without add the selection is only item. */
	public final void select(NoteItem item, boolean add) {
		if (!add) {
			clearItems();
		}
		if (item != null && !items.contains(item)) {
			item.selected = true;
			items.add(item);
		}
		selectedItem = getLastSelected();
		updateBounds();
		editor.invalidate();
	}

	/** item becomes the edited text item (and the only selected item unless keep). */
	public final void setTextItem(NoteItem item, boolean keep) {
		if (!keep) {
			clearItems();
		}
		selectedItem = item;
		if (item != null && !items.contains(item)) {
			item.selected = true;
			items.add(item);
		}
		updateBounds();
	}

	private void clearItems() {
		for (NoteItem n : items) {
			n.selected = false;
		}
		items.clear();
	}

	public final void clear() {
		clearItems();
		selectedItem = null;
		dragItem = null;
		menuShown = false;
		bounds.setEmpty();
		editor.invalidate();
	}

	/** Reads the selection again from the selected flags of the page's items. */
	public final void reset() {
		items.clear();
		ItemLayer layer = layer();
		if (layer != null) {
			for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
				if (n.selected) {
					items.add(n);
				}
			}
		}
		if (selectedItem != null && !items.contains(selectedItem)) {
			selectedItem = null;
		}
		pending = false;
		cancelled = false;
		updateBounds();
	}

	public final void updateBounds() {
		bounds.setEmpty();
		for (NoteItem n : items) {
			if (bounds.isEmpty()) {
				bounds.set(n.bounds);
			} else {
				bounds.union(n.bounds);
			}
		}
	}

	public final void refresh() {
		updateBounds();
		dirty = false;
		editor.cache.setState(0);
		editor.invalidate();
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (dirty) {
			editor.cache.setState(0);
		}
	}

	/**
	 * Moves the selected items by dx, dy page units; the page area they covered before and after
	 * is added to area.
	 */
	public final void moveBy(float dx, float dy, Rect area) {
		for (NoteItem n : items) {
			if (area != null) {
				area.union((int) n.bounds.left - 1, (int) n.bounds.top - 1, (int) n.bounds.right + 1, (int) n.bounds.bottom + 1);
			}
			n.moveBy(dx, dy);
			if (area != null) {
				area.union((int) n.bounds.left - 1, (int) n.bounds.top - 1, (int) n.bounds.right + 1, (int) n.bounds.bottom + 1);
			}
		}
		updateBounds();
		setDirty(true);
	}

	/** Moves items (not only the selected ones) by dx, dy. */
	public final void moveItems(List<NoteItem> moved, float dx, float dy) {
		for (NoteItem n : moved) {
			n.moveBy(dx, dy);
		}
		updateBounds();
		setDirty(true);
		editor.invalidate();
	}

	/**
	 * Switches the selection on or off; switching it off while a drag runs leaves it pending
	 * until the drag ends.
	 */
	public final void setActive(boolean active) {
		if (!active && dragItem != null) {
			pending = true;
		}
		this.active = active;
		if (!active) {
			menuShown = false;
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final boolean isPending() {
		return pending;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	/** While paused the selected items take no drags. */
	public final void setPaused(boolean paused) {
		this.blocked = paused;
	}

	/** Page x of view point x (the 14 dp gutter, zoom, scroll and left margin taken off). */
	private float toPageX(float x) {
		float scale = AppSettings.currentNote.getScale(editor.host.getCurrentPage());
		return (x - 14 * AppSettings.density) / editor.zoom / scale + editor.getScrollX() / scale - AppSettings.currentNote.getLeftMargin() * AppSettings.density;
	}

	private float toPageY(float y) {
		float scale = AppSettings.currentNote.getScale(editor.host.getCurrentPage());
		return y / editor.zoom / scale + editor.getScrollY() / scale + AppSettings.currentNote.getTopOffset();
	}

	/** The topmost item at view point x, y, or null; with exact only a point inside its bounds counts. */
	public final NoteItem findItem(float x, float y, boolean exact) {
		ItemLayer layer = layer();
		if (layer == null) {
			return null;
		}
		x = toPageX(x);
		y = toPageY(y);
		float slop = exact ? 0 : 8 * AppSettings.density;
		NoteItem found = null;
		for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
			if (x >= n.bounds.left - slop && x <= n.bounds.right + slop && y >= n.bounds.top - slop && y <= n.bounds.bottom + slop) {
				found = n;
			}
		}
		return found;
	}

	/** Starts dragging item from view point x, y. */
	public final void startDrag(NoteItem item, float x, float y, boolean copy) {
		if (blocked) {
			return;
		}
		if (!items.contains(item)) {
			select(item, false);
		}
		dragItem = item;
		dragX = toPageX(x);
		dragY = toPageY(y);
		initX = bounds.left;
		initY = bounds.top;
		cancelled = false;
		dragging = true;
	}

	/**
	 * A touch in select mode: one put down on a selected item, or whose long press in drawing
	 * selected an item (startDrag), drags the selection until it is lifted; false for other touches.
	 */
	public final boolean drag(MotionEvent e) {
		boolean was = dragging;
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			NoteItem n = findItem(e.getX(), e.getY(), false);
			dragging = false;
			if (n != null && n.selected) {
				startDrag(n, e.getX(), e.getY(), false);
			}
			return dragging;
		}
		if (dragging && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			moveTo(e.getX(), e.getY());
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
		}
		return was;
	}

	/** Drags the selection to view point x, y, recording the move for undo. */
	public final void moveTo(float x, float y) {
		if (dragItem == null || blocked) {
			return;
		}
		x = toPageX(x);
		y = toPageY(y);
		float dx = x - dragX, dy = y - dragY;
		if (dx == 0 && dy == 0) {
			return;
		}
		Rect area = new Rect();
		moveBy(dx, dy, area);
		editor.drawer.invalidateRect(area);
		if (editor.recorder != null) {
			editor.recorder.recordPoint(dx, dy);
		}
		dragX = x;
		dragY = y;
		editor.invalidate();
	}

	/** Makes item the one the handles act on, selected alone unless add. */
	public final void setTarget(NoteItem item, boolean add) {
		select(item, add);
		active = true;
	}

	/** Opens the item menu at view point x, y. */
	public final void showMenu(NoteItem item, int x, int y, boolean clipped) {
		if (!items.contains(item)) {
			select(item, false);
		}
		menuShown = true;
		if (editor.getContext() instanceof FiiNote) {
			((FiiNote) editor.getContext()).openContextMenu(editor);
		}
	}

	/** Closes the item menu; with clear the selection goes too. */
	public final void dismiss(boolean clear) {
		menuShown = false;
		if (clear) {
			clear();
		}
	}

	/** Entering mode 4: the selection is read from the page; with fresh it starts empty. */
	public final void enterSelection(boolean fresh) {
		if (fresh) {
			clear();
		} else {
			reset();
		}
		active = true;
	}

	/** Leaving mode 4: with clear the items are unselected. */
	public final void exitSelection(boolean clear) {
		active = false;
		dragItem = null;
		pending = false;
		if (clear) {
			clear();
		}
	}

	/** Selects again the items selected before the selection was left. */
	public final void restoreSelection() {
		reset();
		active = true;
		editor.invalidate();
	}

	/** Whether every item of the page is selected. */
	public final boolean isAllSelected() {
		ItemLayer layer = layer();
		return layer != null && layer.count > 0 && items.size() == layer.count;
	}

	/** Selects every item of the page. */
	public final void selectAll() {
		ItemLayer layer = layer();
		if (layer == null) {
			return;
		}
		for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
			if (!items.contains(n)) {
				n.selected = true;
				items.add(n);
			}
		}
		selectedItem = getLastSelected();
		updateBounds();
		editor.invalidate();
	}

	/** Moves the selected items over (top) or under the others, one undo step. */
	public final void reorder(boolean top) {
		ItemLayer layer = layer();
		if (layer == null || items.isEmpty()) {
			return;
		}
		if (editor.recorder != null) {
			editor.recorder.recordFocusFlag(layer, !top);
		}
		LinkedList<NoteItem> moved = new LinkedList<NoteItem>();
		for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
			if (items.contains(n)) {
				moved.add(n);
			}
		}
		for (NoteItem n : moved) {
			layer.remove(n);
		}
		for (int i = 0; i < moved.size(); i++) {
			layer.insert(top ? layer.count : i, moved.get(i));
		}
		layer.update(AppSettings.currentNote);
		editor.drawer.refresh();
	}

	/** Takes the selected items off the page, each removal one undo step. */
	public final void deleteSelected() {
		ItemLayer layer = layer();
		if (layer == null) {
			return;
		}
		for (NoteItem n : items) {
			int index = layer.indexOf(n);
			if (index < 0) {
				continue;
			}
			layer.remove(n);
			n.selected = false;
			if (editor.recorder != null) {
				editor.recorder.recordItemRemove(n, index);
			}
		}
		items.clear();
		selectedItem = null;
		bounds.setEmpty();
		editor.drawer.refresh();
	}

	/** Puts copies of the selected items on the editor's clipboard (the clip that paste reads). */
	public final void copySelection() {
		copyItems(true);
	}

	public final void cutSelection() {
		copyItems(false);
		deleteSelected();
	}

	/** The selected items drawn as a picture, shared with another app (or with save kept). */
	public final void export(boolean save) {
		ItemLayer layer = copies();
		if (layer != null) {
			((FiiNote) editor.getContext()).clipboardController.exportLayer(layer, save);
		}
	}

	private void copyItems(boolean copy) {
		ItemLayer layer = copies();
		if (layer != null) {
			((FiiNote) editor.getContext()).clipboardController.copyLayer(layer, copy);
		}
	}

	private ItemLayer copies() {
		if (items.isEmpty() || !(editor.getContext() instanceof FiiNote)) {
			return null;
		}
		ItemLayer layer = new ItemLayer();
		for (NoteItem n : items) {
			layer.addItem(n.copy());
		}
		return layer;
	}

	/** Dash style of the selected lines (mask 0, 1, 2 or 4); false when none is a line. */
	public final boolean setDashMask(int mask) {
		boolean done = false;
		for (NoteItem n : items) {
			if (n instanceof BoxItem) {
				editor.recorder.recordBinding(n, null);
				((BoxItem) n).flags = (((BoxItem) n).flags & ~7L) | mask;
				done = true;
			}
		}
		setDirty(done);
		editor.drawer.refresh();
		return done;
	}

	/** Arrow heads of the selected open lines (mask 0, 8, 16 or 32); false when none is open. */
	public final boolean setArrowMask(int mask) {
		boolean done = false;
		for (NoteItem n : items) {
			if (n instanceof BoxItem && !((BoxItem) n).closed) {
				editor.recorder.recordBinding(n, null);
				((BoxItem) n).flags = (((BoxItem) n).flags & ~56L) | mask;
				done = true;
			}
		}
		setDirty(done);
		editor.drawer.refresh();
		return done;
	}

	/** Colour of the selected drawn items (the colour chosen in select mode); false when none is drawn. */
	public final boolean setColor(int color) {
		boolean done = false;
		for (NoteItem n : items) {
			if (n instanceof BoxItem) {
				editor.recorder.recordBinding(n, null);
				((BoxItem) n).color = color;
				done = true;
			}
		}
		setDirty(done);
		editor.drawer.refresh();
		return done;
	}

	/** Scales the line width of the selected lines; false when none is a line. */
	public final boolean setScale(float factor) {
		boolean done = false;
		for (NoteItem n : items) {
			if (n instanceof BoxItem) {
				editor.recorder.recordBinding(n, null);
				((BoxItem) n).width *= factor;
				n.updateBounds();
				done = true;
			}
		}
		updateBounds();
		setDirty(done);
		editor.drawer.refresh();
		return done;
	}

	/**
	 * Puts every item of the page into one group (type 60), as one undo step: a page of many
	 * items draws faster as one. The select menu's Group entry and the slow-page prompt do it.
	 */
	public final void groupAll() {
		ItemLayer layer = layer();
		if (layer == null || layer.count < 2) {
			return;
		}
		for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
			n.selected = true;
		}
		if (editor.recorder != null) {
			editor.recorder.recordErase();
		}
		ElementChange group = new ElementChange();
		for (NoteItem n = (NoteItem) layer.head; n != null;) {
			NoteItem next = (NoteItem) n.next;
			n.selected = false;
			layer.remove(n);
			group.children.add(n);
			n = next;
		}
		group.updateBounds();
		layer.insert(0, group);
		layer.update(AppSettings.currentNote);
		clear();
		editor.cache.setState(0);
		editor.invalidate();
	}

	/** Mirrors the selected items about the middle of the selection: left to right when horizontal, else top to bottom. */
	public final void setOption(boolean horizontal) {
		if (items.isEmpty()) {
			return;
		}
		updateBounds();
		Matrix m = new Matrix();
		m.setScale(horizontal ? -1 : 1, horizontal ? 1 : -1, bounds.centerX(), bounds.centerY());
		for (NoteItem n : items) {
			editor.recorder.recordBinding(n, null);
			n.matrix.postConcat(m);
			n.updateBounds();
		}
		updateBounds();
		setDirty(true);
		editor.cache.setState(0);
		editor.invalidate();
	}

	/** Moves the one selected item a step up the page's drawing order (drawn over the next item). */
	public final void applyToSelection() {
		ItemLayer layer = layer();
		if (layer == null || !canReorder()) {
			return;
		}
		NoteItem n = items.getFirst();
		NoteItem next = (NoteItem) n.next;
		if (next == null || next.getClass() != n.getClass()) {
			return;
		}
		n.swapWith(next);
		n.selected = false;
		next.selected = true;
		items.set(0, next);
		if (selectedItem == n) {
			selectedItem = next;
		}
		layer.update(AppSettings.currentNote);
		setDirty(true);
		editor.cache.setState(0);
		editor.invalidate();
	}

	/**
	 * Copies of the selected items of page folder/id, placed relative to the view scrolled to
	 * scrollX, scrollY at zoom; empty when that page is not the open one.
	 */
	public final ItemLayer buildLayer(String folder, String id, float zoom, int scrollX, int scrollY) {
		ItemLayer copy = new ItemLayer();
		if (!isOpenPage(folder, id)) {
			return copy;
		}
		for (NoteItem n : items) {
			NoteItem c = n.copy();
			c.selected = false;
			c.moveBy(-scrollX / zoom, -scrollY / zoom);
			copy.add(c);
		}
		return copy;
	}

	/**
	 * Puts the items of layer (placed relative to the view, as buildLayer gives them) on page
	 * folder/id when it is the open page, scaled by scale; with select they become the selection.
	 * One undo step.
	 */
	public final void drawLayer(ItemLayer from, String folder, String id, int scrollX, int scrollY, boolean select, float scale) {
		ItemLayer layer = layer();
		if (layer == null || from == null || from.head == null || !isOpenPage(folder, id)) {
			return;
		}
		float zoom = editor.host == null ? 100 : AppSettings.currentNote.getZoom(editor.host.getCurrentPage());
		if (select) {
			clear();
		}
		Matrix work = new Matrix();
		int added = from.count;
		for (NoteItem n = (NoteItem) from.head; n != null;) {
			NoteItem next = (NoteItem) n.next;
			from.remove(n);
			if (scale != 1f) {
				n.transform(scale, 0, 0, 0, 0, 0, work);
			}
			n.moveBy(scrollX / zoom, scrollY / zoom);
			layer.add(n);
			if (select) {
				select(n, true);
			}
			n = next;
		}
		if (editor.recorder != null) {
			editor.recorder.recordCounter(added);
		}
		layer.update(AppSettings.currentNote);
		updateBounds();
		setDirty(true);
		editor.cache.setState(0);
		editor.invalidate();
	}

	private static boolean isOpenPage(String folder, String id) {
		com.selrara.fiinote.storage.NoteItem page = AppSettings.currentNote;
		return page != null && id != null && id.equals(page.id) && (folder == null ? page.folder == null : folder.equals(page.folder));
	}
}
