package com.selrara.fiinote.editor.core;

/**
 * Runs just after the keyboard host showed its keyboard: the editor takes the focus and the
 * toolbar is drawn for the new state.
 */
final class DelayedKeyboardTask implements Runnable {
	final EditorToolbar2 owner;

	DelayedKeyboardTask(EditorToolbar2 toolbar) {
		owner = toolbar;
	}

	@Override
	public final void run() {
		owner.editor.requestFocus();
		owner.editor.invalidate();
	}
}
