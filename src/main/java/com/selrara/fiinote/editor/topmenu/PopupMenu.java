/*
 * Shows a view tree as a focusable drop-down popup whose width is given in density-independent
 * units. During construction, every clickable leaf view is given the caller's listener, wrapped so
 * that each click also dismisses the popup. The leaf whose id equals the selected id is marked as
 * selected.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiPopupWindow;
import com.selrara.fiinote.storage.AppSettings;

public final class PopupMenu {
	private PopupWindow popupWindow;
	private final int width;

	public PopupMenu(Context context, ViewGroup view, int width, int selected, android.view.View.OnClickListener listener) {
		this.width = width;
		attachListeners(view, selected, new ClickDismissListener(this, listener));
		popupWindow = new FiiPopupWindow(view, (int) (width * AppSettings.density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_menu_bk));
		popupWindow.setOnDismissListener(new PopupDismissListener(this));
	}

	private void attachListeners(ViewGroup root, int selected, View.OnClickListener listener) {
		int count = root.getChildCount();
		for (int i = 0; i < count; i ++) {
			View child = root.getChildAt(i);
			if (child instanceof ViewGroup)
				attachListeners((ViewGroup) child, selected, listener);
			else {
				if (!child.isClickable()) continue;
				if (child.getId() == selected)
					child.setSelected(true);
				child.setOnClickListener(listener);
			}
		}
	}

	public final void dismiss() {
		if (popupWindow != null) popupWindow.dismiss();
	}

	public final void showAt(View anchor) {
		if (this.popupWindow != null) {
			int x = (int) ((anchor.getWidth() - width * AppSettings.density) / 2);
			int[] loc = new int[2];
			anchor.getLocationInWindow(loc);
			// Centered by default; when that would pass the screen's right edge, the popup is
			// right-aligned with the anchor. Example: width 100 at density 2 is 200 px, and the
			// anchor is 80 wide at x 900 on a 1000 px screen. Then x is -60, and 900 - 60 + 200 =
			// 1040 > 1000, so x becomes 80 - 200 = -120.
			if (loc[0] + x + width * AppSettings.density > AppSettings.screenWidth) x = (int) (anchor.getWidth() - width * AppSettings.density);
			this.popupWindow.showAsDropDown(anchor, x, 0);
		}
	}
}
