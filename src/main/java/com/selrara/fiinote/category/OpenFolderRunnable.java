/*
 * Runnable that CategoryBrowser.select posts; it opens the stored folder key when the handler runs
 * it.
 */
package com.selrara.fiinote.category;

final class OpenFolderRunnable implements Runnable {
	final CategoryBrowser owner;
	final String key;

	OpenFolderRunnable(CategoryBrowser owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.openFolder(key);
	}
}
