package com.selrara.fiinote.widgets;

import android.content.Context;

/**
 * An undo history: a list of steps and the current one, the last step applied. Undo takes back
 * the current step and moves to the one before it; redo applies the step after it.
 */
public abstract class ActionRecorder {

	/** The steps in the order they were recorded. */
	public static final class History {
		public Callback head;
		public Callback top;

		public final void append(Callback c) {
			c.prev = top;
			c.next = null;
			if (top == null) {
				head = c;
			} else {
				top.next = c;
			}
			top = c;
		}

		/** Drops c and every step after it. */
		public final void removeFrom(Callback c) {
			if (c == null) {
				return;
			}
			top = c.prev;
			if (top == null) {
				head = null;
			} else {
				top.next = null;
			}
			c.prev = null;
		}

		public final void remove(Callback c) {
			if (c.prev == null) {
				head = c.next;
			} else {
				c.prev.next = c.next;
			}
			if (c.next == null) {
				top = c.prev;
			} else {
				c.next.prev = c.prev;
			}
			c.next = null;
			c.prev = null;
		}

		public final void clear() {
			head = null;
			top = null;
		}
	}

	public final Context host;
	/** The last step applied, or null when everything is undone. */
	public Callback current;
	public final History history = new History();

	public ActionRecorder(Context host) {
		this.host = host;
	}

	/** Shows whether something can be undone. */
	protected abstract void refreshUi(boolean undoVisible);

	public boolean canUndo() {
		return current != null;
	}

	public boolean canRedo() {
		return current == null ? history.head != null : current.next != null;
	}

	public void undo() {
		if (current == null) {
			return;
		}
		Callback before = current.prev;
		if (current.executeWith(host, before)) {
			current = before;
			refreshUi(current != null);
		}
	}

	public void redo() {
		Callback after = current == null ? history.head : current.next;
		if (after == null) {
			return;
		}
		after.execute(host);
		current = after;
		refreshUi(true);
	}

	public void clear() {
		history.clear();
		current = null;
		refreshUi(false);
	}
}
