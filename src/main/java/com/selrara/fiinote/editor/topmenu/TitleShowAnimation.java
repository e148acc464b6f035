/*
 * Animation that brings the title field in, frame by frame: the right margin shrinks from full to
 * zero, the top and bottom margins narrow from 12 dp to 6 dp, and the black mask darkens from
 * alpha 0 to 176.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.storage.AppSettings;

final class TitleShowAnimation extends Animation {
	final TitleBar owner;

	TitleShowAnimation(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime,
			Transformation t) {
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) this.owner.titleEdit
				.getLayoutParams();
		llp.rightMargin = (int) ((this.owner.rightMarginEnabled ? 83.0F
				* AppSettings.density * 3.0F
				: 0.0F) * (1.0f - interpolatedTime));
		// Example: with density 2, halfway through the margins are 24 − 6 = 18 px, ending at 12
		// px; the enabled right margin is 249 px at halfway.
		llp.topMargin = llp.bottomMargin = (int) (12 * AppSettings.density - 6
				* AppSettings.density * interpolatedTime);
		this.owner.titleEdit.requestLayout();

		this.owner.titleMask.setBackgroundColor(ViewUtils.withAlpha((int) (176 * interpolatedTime),
				0xff000000));
	}

	@Override
	public final void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}
}
