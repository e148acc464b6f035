package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A floating button (the last child) that shows the action buttons above it while pressed; a
 * release clicks it. With an overlay view it also dims the screen behind the open menu.
 */
public class FloatingActionsMenu extends LinearLayout {
	Drawable overlay;
	View overlayView;
	boolean locked;
	View.OnClickListener clickListener;

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0)
			getChildAt(getChildCount() - 1).setOnTouchListener(new MenuTouchListener(this));
		setExpanded(false);
	}

	final void setExpanded(boolean expanded) {
		for (int i = 0; i < getChildCount() - 1; i++)
			getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	public final void collapse() {
		setExpanded(false);
		if (overlayView != null)
			overlayView.setVisibility(View.GONE);
	}
}
