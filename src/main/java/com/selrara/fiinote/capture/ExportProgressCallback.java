/*
 * Renders the export preview off the UI thread, then shows it. doInBackground calls the owning
 * ImageExporter's exportPages with fixed extra arguments. onPostExecute shows a toast when that
 * returns null; otherwise it opens a ResultViewer on the produced file, sized from the outWidth
 * and outHeight the render left on the exporter.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

final class ExportProgressCallback implements BackgroundTask {

	final ImageExporter owner;
	final boolean rect;
	final boolean joinImages;
	final boolean jpg;
	final boolean vertical;
	final Activity activity;
	final boolean landscape;

	ExportProgressCallback(ImageExporter owner, boolean rect,
			boolean joinImages, boolean jpg, boolean vertical,
			Activity activity, boolean landscape) {
		this.owner = owner;
		this.rect = rect;
		this.joinImages = joinImages;
		this.jpg = jpg;
		this.vertical = vertical;
		this.activity = activity;
		this.landscape = landscape;
	}

	@Override
	public final Object doInBackground() {
		// vertical becomes orientation 0, which exportPages passes to renderPage as
		// fullResolution; orientation 1 makes the preview shrink by screen density.
		return owner.exportPages(rect, joinImages, jpg, 0, vertical ? 0 : 1,
				null, false, true, false, 0, 0);
	}

	@Override
	public final void onPostExecute(Object result) {
		ExportResult _result = (ExportResult) result;

		if (_result == null) {
			Toast.makeText(activity, R.string.prompt_exported_nothing,
					Toast.LENGTH_LONG).show();
		} else {
			// landscape is filled by exportFiles from its sharemode flag and picks orientation 9
			// instead of portrait.
			new ResultViewer(activity, _result.path, owner,
					landscape ? 9 : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
					3, owner.outWidth, owner.outHeight).show();
		}
	}
}
