/*
 * Callbacks for DropdownMenu. The value onItemClick returns decides whether the menu closes.
 */
package com.selrara.fiinote.commonviews;

public interface DropdownListener {
	public boolean onItemClick(int position);
	public void onDismiss();
}
