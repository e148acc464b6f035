/*
 * Callback that FloatWindowManager calls whenever its overlay closes or cannot open.
 */
package com.selrara.fiinote.appnote;

public interface FloatListener {
	void onFloatClosed();
}
