/*
 * Animation that takes the title field out, frame by frame: the right margin grows from zero to
 * the full margin, the top and bottom margins widen from 6 dp to 12 dp, and the black mask fades
 * from alpha 176 to 0.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.storage.AppSettings;

final class TitleHideAnimation extends Animation {
	final TitleBar owner;

	TitleHideAnimation(TitleBar titleBar) {
		this.owner = titleBar;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime,
			Transformation t) {
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) this.owner.titleEdit
				.getLayoutParams();
		// Example: with density 2 and the margin on, halfway through the right margin is 249 px
		// and the top and bottom margins are 12 + 6 = 18 px.
		llp.rightMargin = (int) ((this.owner.rightMarginEnabled ? 83.0F
				* AppSettings.density * 3.0F : 0.0F) * interpolatedTime);
		llp.topMargin = llp.bottomMargin = (int) (6 * AppSettings.density + 6
				* AppSettings.density * interpolatedTime);
		this.owner.titleEdit.requestLayout();

		this.owner.titleMask.setBackgroundColor(ViewUtils.withAlpha((int) (176 * (1.0f - interpolatedTime)),
				0xff000000));
	}

	@Override
	public final void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public final boolean willChangeBounds() {
		// Returns true because every frame changes the field's margins and requests a layout.
		return true;
	}
}
