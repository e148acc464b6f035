/*
 * Adds long-press handling. Returning true closes the menu and consumes the press.
 */
package com.selrara.fiinote.commonviews;

public interface DropdownLongListener extends DropdownListener {
	public boolean onItemLongClick(int pos);
}
