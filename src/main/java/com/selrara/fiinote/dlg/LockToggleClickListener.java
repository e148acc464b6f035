/*
 * Flips the selected state of the lock view on each click; NewBookDialog attaches it to both the
 * lock icon and its label.
 */
package com.selrara.fiinote.dlg;

import android.view.View;

final class LockToggleClickListener implements View.OnClickListener {
	final NewBookDialog owner;
	final View view;

	LockToggleClickListener(NewBookDialog owner, View view) {
		this.owner=owner;
		this.view=view;
	}
	
	@Override
	public final void onClick(View v) {
		view.setSelected(!view.isSelected());
	}
}
