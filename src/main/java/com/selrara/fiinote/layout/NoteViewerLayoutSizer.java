/*
 * Sizes the header bar, its two side buttons, the title text and the editor of the
 * noteviewer_layout screen from dp values times AppSettings.density. Any other layout id returns
 * at once.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.storage.AppSettings;

public final class NoteViewerLayoutSizer implements LayoutApplier {
	@Override
	public final void apply(View v, int layout) {
		if (layout != R.layout.noteviewer_layout)
			return;

		LinearLayout t = (LinearLayout) v.findViewById(R.id.id8208);
		ViewGroup.LayoutParams lp = t.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = (int) (47 * AppSettings.density);
		t.setLayoutParams(lp);
		// lp is declared as plain ViewGroup.LayoutParams, but the cast checks that the button's
		// parent is a LinearLayout; it throws ClassCastException if not.
		lp = (LinearLayout.LayoutParams) ((ImageView) v.findViewById(R.id.menuClose)).getLayoutParams();
		lp.width = (int) (49 * AppSettings.density);
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		((ImageView) v.findViewById(R.id.menuClose)).setLayoutParams(lp);
		((TextView) v.findViewById(R.id.menuTitle)).setTextSize(16 * AppSettings.density / AppSettings.spScale);
		// The menu button mirrors the close button at 49dp wide and full height, so the title sits
		// between two equal buttons.
		lp = (LinearLayout.LayoutParams) ((ImageView) v.findViewById(R.id.menuBtn)).getLayoutParams();
		lp.width = (int) (49 * AppSettings.density);
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		((ImageView) v.findViewById(R.id.menuBtn)).setLayoutParams(lp);

		((Editor) v.findViewById(R.id.editor)).setPadding((int) (14 * AppSettings.density), 0, (int) (14 * AppSettings.density), 0);
		((Editor) v.findViewById(R.id.editor)).setTextSize(25 * AppSettings.density / AppSettings.spScale);

	}
}
