/*
 * Shows a small floating toolbar beside the selected block in list mode, with up, down, copy and
 * more icons and an optional title. The constructor inflates the layout, gives each control its
 * own listener holding this popup, and builds a window created with focusable false. `show` places
 * the window from the editor and the selected block's y offset, and records the anchor view and
 * coordinates that `MoreClickListener` reads to place its dropdown. The arrow listeners and
 * `PopupItemListener` call `hide` and then `show(false)` to move the window after a change.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * Manages the floating popup window displayed in block/notebook list mode.
 * Shows a context menu (move, edit, copy, delete, bring-to-top/bottom) for a selected block.
 */
public final class ListModePopup {

	final FiiNote note;
	private final PopupWindow popupWindow;
	private ImageView upIcon;
	private ImageView downIcon;
	private ImageView copyIcon;
	private ImageView moreIcon;
	private TextView titleView;
	/**
	 * Anchor from the last `show` that got past its checks: `anchorX` holds the editor width and
	 * `anchorY` the block's y offset before the title shift.
	 */
	View anchorView;
	int anchorX;
	int anchorY;

	public ListModePopup(FiiNote note) {
		this.note = note;
		View layout = ViewInflater.inflate(note, R.layout.listmode_popup);
		upIcon = (ImageView) layout.findViewById(R.id.lmUp);
		downIcon = (ImageView) layout.findViewById(R.id.lmDown);
		copyIcon = (ImageView) layout.findViewById(R.id.lmCopy);
		moreIcon = (ImageView) layout.findViewById(R.id.lmMore);
		titleView = (TextView) layout.findViewById(R.id.lm_txt);
		upIcon.setOnClickListener(new UpClickListener(this, note));
		downIcon.setOnClickListener(new DownClickListener(this, note));
		copyIcon.setOnClickListener(new CopyClickListener(this, note));
		moreIcon.setOnClickListener(new MoreClickListener(this));
		titleView.setOnClickListener(new TitleClickListener(this, note));
		applyTheme();
		// The window is created 152dp wide (304 px at density 2). The calls that follow set
		// wrap-content sizes and a 152dp layout mode.
		popupWindow = new PopupWindow(layout, (int) (152 * AppSettings.density), ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setWindowLayoutMode((int) (152 * AppSettings.density), LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	/**
	 * Picks the dark or light icons and title colour from the current note, then styles each icon.
	 * It runs at construction and again on every `show`, so a theme change takes effect the next
	 * time the popup appears.
	 */
	private void applyTheme() {
		// `AppSettings.currentNote` may be null here, and then the light icon set is used.
		final boolean darkTheme = AppSettings.currentNote != null && AppSettings.currentNote.isDark();
		upIcon.setImageResource(darkTheme ? R.drawable.listup_b : R.drawable.listup_w);
		downIcon.setImageResource(darkTheme ? R.drawable.listdown_b : R.drawable.listdown_w);
		copyIcon.setImageResource(darkTheme ? R.drawable.copy_b : R.drawable.copy_w);
		moreIcon.setImageResource(darkTheme ? R.drawable.menu_b : R.drawable.menu_w);
		titleView.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
		ViewUtils.styleIcon(upIcon);
		ViewUtils.styleIcon(downIcon);
		ViewUtils.styleIcon(copyIcon);
		ViewUtils.styleIcon(moreIcon);
	}

	/**
	 * Needs a selected block: index -1 returns at once. When the editor width is 0 or less, a
	 * popup already on screen is dismissed and nothing is shown. `forceReselect` true shows the
	 * title with the block's label; false hides the title and raises the window by 38dp. At
	 * density 2 that is 76 px, so a block at y offset 400 px puts the window at 324 px before the
	 * window offset is added.
	 */
	public final void show(boolean forceReselect) {
		if (note.editor.blockHandler.selectedIndex == -1)
			return;
		if (popupWindow.isShowing()) {
			// The window is dismissed first so it can be shown again at the new position.
			popupWindow.dismiss();
		}
		View anchor = (View) note.editor.getParent();
		final int contentWidth = note.editor.getWidth();
		final int yOffset = (int) note.editor.blockHandler.getYOffset(note.editor.blockHandler.selectedIndex);
		if (contentWidth <= 0)
			return;
		anchorView = anchor;
		anchorX = contentWidth;
		anchorY = yOffset;

		int positionY = yOffset;
		if (forceReselect) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(ListModeController.labelFor(note.editor.blockHandler.selectedIndex, true));
		} else {
			titleView.setVisibility(View.GONE);
			positionY = (int) (positionY - 38 * AppSettings.density);
		}

		applyTheme();
		// X is `offsetX` minus 166dp (332 px at density 2). Y adds the vertical offset from
		// `AppSettings.getLocationInWindow`.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
				note.offsetX + (int) (-14 * AppSettings.density) + (int) (-152 * AppSettings.density),
				positionY + AppSettings.getLocationInWindow((EditorHost) note)[1]);
	}

	public final boolean isShowing() {
		return popupWindow.isShowing();
	}

	public final void hide() {
		popupWindow.dismiss();
	}
}
