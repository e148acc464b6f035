/*
 * Click handler that opens the web viewer's menu through showMenu.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class MhtActionListener implements View.OnClickListener {
    final MhtViewer viewer;
    MhtActionListener(MhtViewer viewer) {
        this.viewer = viewer;
    }
	@Override
	public final void onClick(View v) {
		viewer.showMenu();
	}
}
