package com.selrara.fiinote.editor;

import java.util.ArrayList;

import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.model.NoteItem;

/**
 * The page items the editor draws itself while it works on them, so the item layer leaves them
 * out: a selection moved or resized as a picture (mode 4), the item dragged as a picture, items
 * hidden outright, the frame being edited with the items it carries, and the text item open in
 * the edit box. update() reads the editor's parts before each drawing of the layer.
 */
public final class EditorInteraction {
	final FiiNoteBase base;
	public final Mover mover = new Mover();
	public final Resizer resizer = new Resizer();
	public final DragState dragState = new DragState();
	public final ArrayList<NoteItem> hiddenItems = new ArrayList<NoteItem>();
	public final TextBoxEdit textBoxEdit = new TextBoxEdit();
	public final ImageEdit imageEdit = new ImageEdit();

	EditorInteraction(FiiNoteBase base) {
		this.base = base;
	}

	public static final class Mover {
		public boolean moving;

		public boolean isMoving() {
			return moving;
		}
	}

	public static final class Resizer {
		public boolean resizing;

		public boolean isResizing() {
			return resizing;
		}
	}

	public static final class DragState {
		public boolean active;
		public NoteItem item;
	}

	public static final class TextBoxEdit {
		public boolean inactive = true;
		public int boxIndex = -1;
		public boolean carriesItems;
		public final ArrayList<NoteItem> items = new ArrayList<NoteItem>();
	}

	public static final class ImageEdit {
		public NoteItem item;
	}

	/**
	 * In mode 5 the text-box controller draws its selected item from a cached picture while it
	 * is dragged or turned by the handles, and the edit box shows the text item open in it.
	 */
	public final void update() {
		Editor editor = base.editor;
		if (editor == null || editor.tableEditor == null) {
			dragState.active = false;
			dragState.item = null;
			imageEdit.item = null;
			return;
		}
		dragState.item = editor.tableEditor.selected;
		dragState.active = base.currentMode == 5 && dragState.item != null
				&& (editor.tableEditor.isDragging() || editor.cellHandler != null && editor.cellHandler.isActive());
		imageEdit.item = editor.tableEditor.isActive() ? editor.tableEditor.selected : null;
	}
}
