/*
 * show stores the close action, paints the background, takes focus and slides the first child up
 * from the bottom over 300 ms. Back and a click on the frame both go to hide with that action,
 * which is cleared before it runs, so later presses do nothing until show is called again.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Full-window guide: its content slides up over a plain colour. Back or a tap beside the content
 * closes it and runs the close action given to show.
 */
public class ScrollGuideLayout extends FrameLayout {
	public View contentView;
	private Runnable closeAction;

	public ScrollGuideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Lets requestFocus in show take focus, so Back reaches dispatchKeyEvent.
		setFocusableInTouchMode(true);
		setOnClickListener(new GuideOutsideClickListener(this));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0)
			contentView = getChildAt(0);
	}

	public final void show(Runnable closeAction, int color) {
		this.closeAction = closeAction;
		setBackgroundColor(color);
		setVisibility(View.VISIBLE);
		requestFocus();
		if (contentView != null) {
			// From-Y 1 relative to the parent starts the content one parent height down; to-Y 0
			// ends it in place.
			Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
			a.setDuration(300);
			contentView.startAnimation(a);
		}
	}

	public final void hide(Runnable afterHide) {
		closeAction = null;
		clearAnimation();
		setVisibility(View.INVISIBLE);
		if (afterHide != null)
			afterHide.run();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == View.VISIBLE && closeAction != null) {
			// Both the down and up events of Back are consumed, but only up hides, so one press
			// runs the action once.
			if (event.getAction() == KeyEvent.ACTION_UP)
				hide(closeAction);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	static final class GuideOutsideClickListener implements View.OnClickListener {
		final ScrollGuideLayout owner;

		GuideOutsideClickListener(ScrollGuideLayout owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(View v) {
			// Only a guide with a close action can be left this way.
			if (owner.closeAction != null)
				owner.hide(owner.closeAction);
		}
	}
}
