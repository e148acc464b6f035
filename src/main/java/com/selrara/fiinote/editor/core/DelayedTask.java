package com.selrara.fiinote.editor.core;

/**
 * Work put off until the current event is handled: EditorCore runs onReady on the main thread a
 * moment later. A task posted again with the same kind and key before it ran replaces the earlier
 * one.
 */
public abstract class DelayedTask implements Runnable {
	public final int kind;
	public final String key;
	/** What the task is about (a list entry, a template), for the subclass. */
	public Object entry;

	public DelayedTask(int kind, String key) {
		this.kind = kind;
		this.key = key;
	}

	public abstract void onReady();

	@Override
	public final void run() {
		EditorCore.getInstance().pending.remove(this);
		onReady();
	}

	final boolean sameAs(DelayedTask other) {
		return kind == other.kind && (key == null ? other.key == null : key.equals(other.key));
	}
}
