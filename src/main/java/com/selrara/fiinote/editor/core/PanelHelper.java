package com.selrara.fiinote.editor.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiPopupWindow;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The text tool panel of the selection toolbar: the style buttons of the bottom bar (bold,
 * underline, italic, strike, scripts, plain) in a popup under the tool button.
 */
public final class PanelHelper {
	private final Editor editor;
	/** The panel's view while it is open, else null. */
	public View activePanel;

	PanelHelper(Editor editor) {
		this.editor = editor;
	}

	public final void showPanel(View anchor) {
		final ViewGroup panel = (ViewGroup) ViewInflater.inflate(editor.getContext(), R.layout.b_style_popup);
		PopupWindow pw = new FiiPopupWindow(panel, (int) (60 * AppSettings.density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setOutsideTouchable(true);
		pw.setBackgroundDrawable(editor.getResources().getDrawable(R.drawable.list_menu_bk));
		StyleClickListener listener = new StyleClickListener(editor.lineBreakHandler, pw);
		for (int i = 0; i < panel.getChildCount(); i++) {
			View child = panel.getChildAt(i);
			if (child.isClickable()) {
				child.setOnClickListener(listener);
			}
		}
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (activePanel == panel) {
					activePanel = null;
				}
			}
		});
		activePanel = panel;
		pw.showAsDropDown(anchor);
	}
}
