/*
 * When the guide window's fade-out ends, passes the owner's activity and the guide layout's
 * contentView to BgView.restore.
 */
package com.selrara.fiinote.commonviews;

import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {
	final GuideWindowController owner;
	HideAnimationListener(GuideWindowController owner) {
		this.owner=owner;
	}
	@Override
	public final void onAnimationEnd(Animation animation) {
		BgView.restore(owner.activity, owner.guideLayout.contentView);
	}
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	@Override
	public final void onAnimationStart(Animation animation) {
		
	}
	
}
