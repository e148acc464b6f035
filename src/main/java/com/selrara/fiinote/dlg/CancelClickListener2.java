/*
 * Cancels the owning DialogHost when the view it is attached to is clicked.
 */
package com.selrara.fiinote.dlg;

import android.view.View;

final class CancelClickListener2 implements View.OnClickListener {
	final DialogHost owner;
	
	CancelClickListener2(DialogHost owner) {
		this.owner=owner;
	}
	
	@Override
	public final void onClick(View view) {
		owner.cancel();
	}
}
