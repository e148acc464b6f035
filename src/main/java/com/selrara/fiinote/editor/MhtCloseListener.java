/*
 * Click handler that closes the web viewer activity by finishing it.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class MhtCloseListener implements View.OnClickListener {
    final MhtViewer viewer;
    MhtCloseListener(MhtViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onClick(View v) {
		viewer.finish();
	}
}
