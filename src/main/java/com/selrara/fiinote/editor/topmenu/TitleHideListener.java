/*
 * When the hide animation ends, makes the title container invisible, shows the controller's
 * pageTitle again and closes the keyboard. TitleBar.hide has already saved any new title before
 * this runs.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.view.animation.Animation;

import com.selrara.fiinote.widgets.ViewUtils;

final class TitleHideListener implements Animation.AnimationListener {
	final TitleBar owner;
	final boolean finishOnEnd;

	TitleHideListener(TitleBar titleBar) {
		this.owner = titleBar;
		this.finishOnEnd = false;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		this.owner.titleMaskWrap.setVisibility(View.INVISIBLE);
		this.owner.editor.topMenuController.pageTitle.setVisibility(View.VISIBLE);
		ViewUtils.hideKeyboard(this.owner.titleEdit);
		if (this.finishOnEnd) {
			this.owner.editor.refreshTitle();
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
