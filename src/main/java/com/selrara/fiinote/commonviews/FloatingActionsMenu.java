package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A floating button (the last child) that shows the action buttons above it while pressed; a
 * release clicks it. An overlay view, when given, dims the screen behind the open menu.
 */
public class FloatingActionsMenu extends LinearLayout {
	Drawable overlay;
	View overlayView;
	boolean locked;
	View.OnClickListener clickListener;
	private boolean expanded;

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

	public final void setOverlay(View view) {
		overlayView = view;
		overlay = view != null ? view.getBackground() : null;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final void setMenuClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	final void setExpanded(boolean expanded) {
		this.expanded = expanded;
		for (int i = 0; i < getChildCount() - 1; i++)
			getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	public final void collapse() {
		setExpanded(false);
		if (overlayView != null)
			overlayView.setVisibility(View.GONE);
	}
}
