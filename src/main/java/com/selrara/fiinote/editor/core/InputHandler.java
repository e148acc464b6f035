package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selrara.fiinote.R;
import com.selrara.fiinote.wxapi.WriteArea;

/**
 * The input panels under the page: the handwriting pad of mode 2 (open or not, and the height it
 * takes) and the soft keyboard.
 */
public final class InputHandler {
	private final Editor editor;
	private View pad;
	/** The writing area of the pad; commit() puts what is written on it into the text. */
	public WriteArea input;
	/** The pad's drag handle (R.id.drag2). */
	public View handle;
	private boolean active;
	/** y of the touch going on in the pad, or below -1000 when there is none. */
	public float lastY = -10000f;

	InputHandler(Editor editor) {
		this.editor = editor;
	}

	/** Finds the pad in the host's layout. */
	public final void init() {
		if (editor.host != null) {
			pad = editor.host.findViewById(R.id.overlay);
			input = (WriteArea) editor.host.findViewById(R.id.inner_rect);
			handle = pad == null ? null : pad.findViewById(R.id.drag2);
		}
	}

	/** The pad can take input: it was found, or the editor itself takes it. */
	public final boolean isReady() {
		return pad != null || editor.getWindowToken() != null;
	}

	public final boolean isActive() {
		return active;
	}

	/** Whether a panel (the pad or the keyboard) covers the bottom of the page. */
	public final boolean isShowing() {
		return active || (editor.host != null && editor.host.isSoftKeyboardShown());
	}

	/** Height the open panel takes from the page. */
	public final int getPanelHeight() {
		if (active && pad != null && pad.getHeight() > 0) {
			return pad.getHeight();
		}
		return isShowing() ? editor.getHeight() * 2 / 5 : 0;
	}

	/** Opens the handwriting pad, with the keyboard hidden. */
	public final void open() {
		InputMethodManager imm = imm();
		if (imm != null) {
			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		}
		active = true;
		if (pad != null) {
			pad.setVisibility(View.VISIBLE);
		}
		editor.invalidate();
	}

	/** The screen changed size: the open pad is measured again and the page drawn anew. */
	public final void relayout() {
		if (pad != null) {
			pad.requestLayout();
		}
		editor.cache.setState(0);
		editor.invalidate();
	}

	/** Brings the pad in line with the mode: open in handwriting mode, closed otherwise. */
	public final void update() {
		if (editor.host != null && editor.host.getCurrentMode() == 2) {
			if (!active) {
				open();
			}
		} else if (active) {
			finish();
		}
	}

	/** Drops the touch going on in the pad. */
	public final void cancel() {
		lastY = -10000f;
		editor.invalidate();
	}

	/** Takes the input settings again (the pad is looked up anew); with show the panel of the mode opens. */
	public final void apply(boolean show) {
		init();
		if (show) {
			show();
		}
	}

	/** Closes the handwriting pad. */
	public final void finish() {
		active = false;
		lastY = -10000f;
		if (pad != null) {
			pad.setVisibility(View.GONE);
		}
		editor.invalidate();
	}

	/** Shows the panel the mode writes with: the pad in handwriting mode, else the soft keyboard. */
	public final void show() {
		if (editor.host != null && editor.host.getCurrentMode() == 2) {
			open();
		} else {
			restore(editor);
		}
	}

	/**
	 * The app's own keyboard, the handwriting pad: TouchController opens it where the page or box
	 * is written by hand (the system keyboard is shown with showSoftInput instead).
	 */
	public final void showKeyboard() {
		open();
	}

	/** Brings the soft keyboard back to target (the page or the text box being edited). */
	public final void restore(View target) {
		if (active) {
			finish();
		}
		target.requestFocus();
		InputMethodManager imm = imm();
		if (imm != null) {
			imm.showSoftInput(target, 0);
		}
	}

	public final void toggleKeyboard() {
		InputMethodManager imm = imm();
		if (imm != null) {
			imm.toggleSoftInput(0, 0);
		}
	}

	/** Looks the text of start..end up on the web. */
	public final void lookup(Editable text, int start, int end) {
		if (end <= start) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
		i.putExtra("query", text.subSequence(start, end).toString());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			editor.getContext().startActivity(i);
		} catch (Exception e) {
		}
	}

	private InputMethodManager imm() {
		return (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
