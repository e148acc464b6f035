/*
 * Declares a single callback, onDismiss, that returns a boolean to its caller.
 */
package com.selrara.fiinote.editor.topmenu;

public interface Activatable {
	public boolean onDismiss();
}
