/*
 * Calls exit(false) on the toolbar's host, cast to FiiKeyboard; HwToolbar posts it 50 ms after
 * showKeyboard.
 */
package com.selrara.fiinote.wxapi;

final class ExitRunnable implements Runnable {
	final HwToolbar toolbar;

	ExitRunnable(HwToolbar toolbar) {
		this.toolbar=toolbar;
	}

	@Override
	public final void run() {
		((FiiKeyboard)toolbar.host).exit(false);
	}

}
