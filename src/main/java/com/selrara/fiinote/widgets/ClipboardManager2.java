package com.selrara.fiinote.widgets;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Autosave of an editor: a change schedules a save a few seconds later; update saves at once
 * (pause, mode switches), hide and stop drop the scheduled save.
 */
public final class ClipboardManager2 implements Handler.Callback {
	public static int delayMs = 3000;

	final KeyboardCallback callback;
	final Handler handler = new Handler(Looper.getMainLooper(), this);
	boolean changed;

	public ClipboardManager2(KeyboardCallback callback) {
		this.callback = callback;
	}

	/**
	 * An edit happened: the save runs delayMs after the last one, unless the screen holds saves
	 * back (a dialog is open).
	 */
	public final void notifyChanged() {
		changed = true;
		handler.removeMessages(1);
		if (callback.isPendingSave())
			handler.sendEmptyMessageDelayed(1, delayMs);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			callback.onSaveRequested();
			update(false, true);
		}
		return true;
	}

	/**
	 * Saves now when there are changes (with force, whatever the page says).
	 */
	public final void update(boolean force, boolean keepChanged) {
		handler.removeMessages(1);
		if ((force || changed) && callback.isSaveable(force))
			callback.saveNote(force, !keepChanged);
		changed = false;
	}

	public final void hide() {
		handler.removeMessages(1);
	}

	public final void stop() {
		handler.removeMessages(1);
		callback.setAutoSave(false);
	}

	public final void clear() {
		changed = false;
	}
}
