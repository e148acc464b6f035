/*
 * Click handler that closes the note viewer activity by finishing it.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class ViewerCloseListener implements View.OnClickListener {
    final FiiNoteViewer viewer;
    ViewerCloseListener(FiiNoteViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onClick(View v) {
		viewer.finish();
	}
}
