/*
 * Click handler for the add or enter button; each click asks the host editor's lineBreakHandler to
 * insert a line break.
 */
package com.selrara.fiinote.wxapi;

import android.view.View;

final class AddClickListener implements View.OnClickListener {
	final HandwritingCursorOverlay owner;

	AddClickListener(HandwritingCursorOverlay main) {
		owner = main;
	}

	@Override
	public final void onClick(View v) {
		owner.host.getEditor().lineBreakHandler.handle();
	}
}
