package com.selrara.fiinote.editor.core;

import android.view.View;

/**
 * The selection toolbar's tool button: opens the tool panel under it.
 */
final class SelectModeAction implements View.OnClickListener {
	private final TextSelectionController controller;

	SelectModeAction(TextSelectionController controller) {
		this.controller = controller;
	}

	@Override
	public final void onClick(View anchor) {
		TextSelectionController.showToolPanel(controller, anchor);
	}
}
