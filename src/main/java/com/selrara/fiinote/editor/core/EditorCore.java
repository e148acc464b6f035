package com.selrara.fiinote.editor.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * State shared by the editor screens: the screen in front, the page and note open in it, and the
 * queue of DelayedTasks run on the main thread.
 */
public final class EditorCore {
	private static final long DELAY = 50;
	private static EditorCore instance;

	/** The editor screen in front. */
	public static Activity editor;
	/** The note viewer in front. */
	public static Activity activity;
	/** Id of the page open in the editor. */
	public static String currentPageId;
	/** Name of the note open in the viewer. */
	public static String noteName;

	private final Handler handler = new Handler(Looper.getMainLooper());
	final ArrayList<DelayedTask> pending = new ArrayList<DelayedTask>();

	public static synchronized EditorCore getInstance() {
		if (instance == null) {
			instance = new EditorCore();
		}
		return instance;
	}

	public static void init() {
		getInstance();
	}

	/** Runs task a moment later on the main thread, in place of a like task still waiting. */
	public final void post(DelayedTask task) {
		for (int i = pending.size() - 1; i >= 0; i--) {
			if (pending.get(i).sameAs(task)) {
				handler.removeCallbacks(pending.remove(i));
			}
		}
		pending.add(task);
		handler.postDelayed(task, DELAY);
	}

	private void cancelAll() {
		for (DelayedTask t : pending) {
			handler.removeCallbacks(t);
		}
		pending.clear();
	}

	/** Another page was opened: the tasks waiting for the last one are dropped. */
	public static void onPageChanged() {
		if (instance != null) {
			instance.cancelAll();
		}
	}

	/** The viewer starts afresh. */
	public static void reset() {
		noteName = null;
		activity = null;
		onPageChanged();
	}

	/** The editor screen is going: nothing is kept for it. */
	public static void releaseAll() {
		onPageChanged();
		editor = null;
		activity = null;
		currentPageId = null;
		noteName = null;
	}
}
