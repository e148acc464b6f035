/*
 * Forwards a click on its view to the owning DialogHost's handleAction.
 */
package com.selrara.fiinote.dlg;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
	final DialogHost owner;
	
	ActionClickListener(DialogHost owner) {
		this.owner=owner;
	}
	
	@Override
	public final void onClick(View view) {
		owner.handleAction();
	}
}
