package com.selrara.fiinote.editor.topmenu;

import android.view.View;

/**
 * Button of a command bar shown without its own listener: it only closes the bar.
 */
final class CommandBarClickListener implements View.OnClickListener {
	final CommandBar owner;

	CommandBarClickListener(CommandBar owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		owner.hide(owner.mode);
	}
}
