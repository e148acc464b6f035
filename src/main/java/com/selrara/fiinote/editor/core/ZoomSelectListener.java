/*
 * Every menu position except the last zooms to the percentage in values at the same index. The
 * last position opens a number dialog filled with the current zoom. Positions outside the menu are
 * ignored, and every click reports itself handled. zoomTo clamps the percentage, stores it as a
 * factor, resets the editor's cache state, scrolls to the same position, redraws and clears the
 * host's selection.
 */
package com.selrara.fiinote.editor.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.selrara.fiinote.commonviews.DropdownListener;

/**
 * The zoom menu of the page bar: a listed percentage zooms the page to it; the last item asks for
 * a percentage (10 to 800).
 */
final class ZoomSelectListener implements DropdownListener {
	private final EditorOverlay overlay;
	private final CharSequence[] items;
	private final int[] values;

	ZoomSelectListener(EditorOverlay overlay, CharSequence[] items, int[] values) {
		this.overlay = overlay;
		this.items = items;
		this.values = values;
	}

	private void zoomTo(int percent) {
		Editor editor = overlay.editor;
		// Example: 250 gives 2.5, 5 is raised to 10 and gives 0.1, and 1000 is lowered to 800 and
		// gives 8.
		editor.zoom = Math.max(10, Math.min(800, percent)) / 100f;
		editor.cache.setState(0);
		editor.scrollTo(editor.getScrollX(), editor.getScrollY());
		editor.invalidate();
		// the zoom shown in the top bar
		overlay.host.clearSelection();
	}

	@Override
	public final boolean onItemClick(int position) {
		if (position < 0 || position >= items.length) {
			return true;
		}
		if (position < items.length - 1) {
			zoomTo(values[position]);
			return true;
		}
		// The host must be a Context, or this cast throws.
		final Context context = (Context) overlay.host;
		final EditText field = new EditText(context);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The value is rounded to the nearest percent: a zoom of 1.255 gives 125.5 + 0.5, which is
		// shown as 126.
		field.setText(String.valueOf((int) (overlay.editor.zoom * 100 + 0.5f)));
		new AlertDialog.Builder(context).setTitle(items[position]).setView(field)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty text or a number too large for an int throws
						// NumberFormatException. The input type does not rule these out, and the
						// zoom then stays unchanged.
						try {
							zoomTo(Integer.parseInt(field.getText().toString().trim()));
						} catch (NumberFormatException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	@Override
	public final void onDismiss() {
	}
}
