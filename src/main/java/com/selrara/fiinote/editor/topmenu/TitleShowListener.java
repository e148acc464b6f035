/*
 * After the show animation, focuses the title field and opens the soft keyboard for it. When the
 * note has a set title, all of its text is selected, so typing replaces it.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.animation.Animation;

import com.selrara.fiinote.storage.AppSettings;

final class TitleShowListener implements Animation.AnimationListener {
	final TitleBar owner;

	TitleShowListener(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (AppSettings.currentNote != null) {
			if (AppSettings.currentNote.title != null && AppSettings.currentNote.titleSet) {
				this.owner.titleEdit.selectAll();
			}
			this.owner.titleEdit.requestFocus();
			this.owner.editor.inputMethodManager.showSoftInput(this.owner.titleEdit, 0);
			// Any exception from restartInput is caught and dropped, so the keyboard request above
			// still stands.
			try {
				this.owner.editor.inputMethodManager.restartInput(this.owner.titleEdit);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
