/*
 * Shows and hides the calculator overlay view inside the editor activity and reports its measured
 * height. findViews must run first, because every other method reads the view it looks up.
 */
package com.selrara.fiinote.editor.core.calc;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.Editor;

public final class CalcOverlay {
	private final Editor editor;
	private final FiiNote activity;
	private View overlayView;
	
	public CalcOverlay(FiiNote activity, Editor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	public final boolean isVisible() {
		return overlayView.getVisibility() == View.VISIBLE;
	}
	
	public final void hide() {
		if (overlayView.getVisibility() == View.VISIBLE) {
			overlayView.setVisibility(View.GONE);
			activity.contentView.invalidate();
		}
	}

	public final void findViews() {
		overlayView = activity.findViewById(R.id.calp_overlay);
	}

	public final void refreshIfVisible() {
		if (isVisible()) {
			overlayView.requestLayout();
		}
	}

	public final void show() {
		if (overlayView.getVisibility() != View.VISIBLE) {
			// Input in progress is finished before the overlay appears. Both show and hide do
			// nothing when the view is already in the wanted state.
			activity.editor.inputHandler.finish();
			overlayView.setVisibility(View.VISIBLE);
			overlayView.requestLayout();
		}
	}
	
	public final int getHeight() {
		// The measured height only makes sense after a layout pass, which show and
		// refreshIfVisible request.
		return overlayView.getMeasuredHeight();
	}
}
