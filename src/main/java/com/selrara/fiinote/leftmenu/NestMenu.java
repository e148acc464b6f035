package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Binds the handwriting panel (nest_menu_write_layout): the write area or the whole page,
 * handwriting first, the write area's own background and the left-handed layout.
 */
public final class NestMenu {
	static final int[][] IDS = { { R.id.hw_full_page, R.id.hw_full_page_txt }, { R.id.hw_first, R.id.hw_first_txt },
			{ R.id.hw_area_bg, R.id.hw_area_bg_txt }, { R.id.hw_left_hand, R.id.hw_left_hand_txt } };
	final FiiNote note;

	public NestMenu(FiiNote note) {
		this.note = note;
		AppSettings s = AppSettings.load(note);
		boolean[] values = { s.handwriteMode != 0, s.handwriteFirst, s.autoWriteAreaBg, s.leftHand };
		for (int i = 0; i < IDS.length; i++) {
			View check = note.findViewById(IDS[i][0]);
			check.setSelected(values[i]);
			HandwriteToggleListener l = new HandwriteToggleListener(this, i, check);
			check.setOnClickListener(l);
			note.findViewById(IDS[i][1]).setOnClickListener(l);
		}
	}
}
