/*
 * Updates the shared AppSettings screen size from the note viewer's measured window and recomputes
 * its landscape flag when the size changes.
 */
package com.selrara.fiinote.editor;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selrara.fiinote.storage.AppSettings;

final class ViewerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FiiNoteViewer viewer;
    ViewerLayoutListener(FiiNoteViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onGlobalLayout() {
		// Runs only while lineSpacing is 0; ViewerMenuCallback stores NoteStorage.init results in
		// that field.
		if (viewer.lineSpacing == 0) {
			int w, h;
			View mainView = viewer.getWindow().getDecorView();
			w = mainView.getMeasuredWidth();
			h = mainView.getMeasuredHeight();
			if (w != 0 && h != 0)
				if (w != AppSettings.screenWidth || h != AppSettings.screenHeight) {
					Log.d("FreeNote", "onConfigurationChanged relayout");
					AppSettings.screenWidth = w;
					AppSettings.screenHeight = h;
					// Equal width and height counts as portrait.
					viewer.landscape = AppSettings.screenWidth > AppSettings.screenHeight;
				}
		}
	}
}
