/*
 * The back key on the title field hides the bar without saving the title and reports the key
 * consumed.
 */
package com.selrara.fiinote.editor.topmenu;

final class TitleBackKey implements Activatable {
	final TitleBar owner;

	TitleBackKey(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	public final boolean onDismiss() {
		this.owner.hide(false);
		return true;
	}
}
