/*
 * Click handler that lets its SearchPanel prepare an action and then closes it, running nothing
 * further.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	final SearchPanel owner;
	RefreshClickListener(SearchPanel s){owner=s;}
	public final void onClick(final View v) {
		SearchPanel.prepareAction(owner);
		owner.dismiss();
	}
}
