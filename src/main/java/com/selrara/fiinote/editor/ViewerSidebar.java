package com.selrara.fiinote.editor;

import android.view.View;

/**
 * The page list beside a read-only note; back and scrolling close it first.
 */
public final class ViewerSidebar {
	final FiiNoteViewer viewer;
	View view;

	ViewerSidebar(FiiNoteViewer viewer) {
		this.viewer = viewer;
	}

	public final boolean isShowing() {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	public final void hide() {
		if (view != null)
			view.setVisibility(View.GONE);
	}
}
