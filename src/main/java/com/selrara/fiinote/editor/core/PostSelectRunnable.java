package com.selrara.fiinote.editor.core;

/**
 * Runs after the tap that placed the cursor in the text box: the box redraws its selection and,
 * when asked, brings the cursor into view.
 */
final class PostSelectRunnable implements Runnable {
	private final TouchController controller;
	private final boolean updateSelection;

	PostSelectRunnable(TouchController controller, float pageScale, boolean updateSelection, float[] point) {
		this.controller = controller;
		this.updateSelection = updateSelection;
	}

	@Override
	public final void run() {
		controller.refreshSelection();
		if (updateSelection && controller.editBox != null) {
			controller.editBox.bringPointIntoView(Math.max(0, controller.editBox.getSelectionEnd()));
		}
	}
}
