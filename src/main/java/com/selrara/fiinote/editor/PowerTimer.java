package com.selrara.fiinote.editor;

import android.os.Handler;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Sleep timeout of the editor: after the set power time (ms, 0 or -1 = none) without user interaction
 * the editor closes as its power button does.
 */
public final class PowerTimer implements Runnable {
	final FiiNote note;
	final Handler handler = new Handler();

	PowerTimer(FiiNote note) {
		this.note = note;
	}

	/**
	 * Starts the countdown over with the current power time.
	 */
	public final void resetTimer() {
		handler.removeCallbacks(this);
		int ms = AppSettings.load(note).powerTime;
		if (ms > 0)
			handler.postDelayed(this, ms);
	}

	public final void cancel() {
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		if (note.isFinishing())
			return;
		note.releaseResources();
		note.finish();
	}
}
