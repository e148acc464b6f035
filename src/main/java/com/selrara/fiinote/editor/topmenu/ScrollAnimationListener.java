/*
 * When the animation it listens to ends, turns the horizontal scroll bar of the controller's
 * menuGroup back on and scrolls it by one page to the right; start and repeat events are ignored.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.view.animation.Animation;

final class ScrollAnimationListener implements Animation.AnimationListener {
	final TopMenuController owner;

	ScrollAnimationListener(TopMenuController topMenuController) {
		this.owner = topMenuController;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		this.owner.menuGroup.setHorizontalScrollBarEnabled(true);
		this.owner.menuGroup.pageScroll(View.FOCUS_RIGHT);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
