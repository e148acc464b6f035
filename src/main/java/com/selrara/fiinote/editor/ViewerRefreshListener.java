/*
 * Click handler that brings up the note viewer's import menu through showImportMenu.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class ViewerRefreshListener implements View.OnClickListener {
    final FiiNoteViewer viewer;
    ViewerRefreshListener(FiiNoteViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onClick(View v) {
		viewer.showImportMenu();
	}
}
