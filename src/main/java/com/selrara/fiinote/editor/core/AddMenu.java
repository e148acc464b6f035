package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selrara.fiinote.editor.FiiNote;

/**
 * The add menu of the editor screen (new page, text box...). Each time it is shown, the note's
 * menu panel is refreshed once the menu is laid out.
 */
public class AddMenu extends FrameLayout {
	public final FiiNote note;

	public AddMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		note = context instanceof FiiNote ? (FiiNote) context : null;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (changedView == this && visibility == VISIBLE && note != null) {
			post(new AddMenuRefresher(this));
		}
	}
}
