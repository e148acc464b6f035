/*
 * Moves a list of note items by the negated stored offset, then flips the stored offset's sign.
 * Each run therefore reverses the previous one: with dx 5, the first run moves by -5 and stores
 * -5, and the next run moves by +5. execute and executeWith both call moveSelection between
 * setWrap(true) and setWrap(false). Both swallow exceptions, and executeWith always returns true.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.LinkedList;

public final class MoveAction2 extends EditAction {

	float dx;
	float dy;
	private TextItem source;
	private LinkedList<NoteItem> points = new LinkedList<NoteItem>();

	public MoveAction2(int orientation, float dx, float dy, TextItem source,
			LinkedList<NoteItem> points) {
		super(22, orientation);
		this.dx = dx;
		this.dy = dy;
		this.points = points;
		this.source = source;
	}

	private void moveSelection(EditorHost host) {
		// Switch editor type if required
		if (type != 0 && type != -1
				&& type != 6) {
			host.handleKey(type, false);
		}

		// Set source text item as selected
		if (source != null) {
			// source, when set, becomes the selection's text item before any points are moved.
			host.getEditor().selection.setTextItem(source, false);
		}

		// A zero offset or an empty list moves nothing, and both offsets are zeroed.
		if ((dx == 0 && dy == 0) || points.size() == 0) {
			dx = dy = 0;
		} else {
			host.getEditor().selection.moveItems(points, -dx, -dy);

			dx = -dx;
			dy = -dy;
			// Resetting the recorder's timer keeps a following move from being merged into an
			// older action.
			host.getEditor().recorder.resetLastTime();
		}
	}

	@Override
	protected final void execute(Context host) {
		EditorHost editor = (EditorHost) host;
		editor.setWrap(true);

		try {
			moveSelection(editor);
		} catch (Exception e) {
			return;
		} finally {
			editor.setWrap(false);
		}
	}

	@Override
	protected final boolean executeWith(Context host, Callback callback) {
		EditorHost editor = (EditorHost) host;
		editor.setWrap(true);

		try {
			moveSelection(editor);
		} catch (Exception e) {
			return true;
		} finally {
			editor.setWrap(false);
		}

		return true;
	}
}
