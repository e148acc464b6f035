package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Binds the keyboard panel (nest_menu_keyboard_layout): auto bullet, auto line break, auto tag,
 * auto time, paste with format and no suggestions, each kept in AppSettings.
 */
public final class SettingsPanelBinder {
	// check box and label ids, in the order of KeyboardToggleListener's options
	static final int[][] IDS = { { R.id.kb_auto_bullet, R.id.kb_auto_bullet_txt }, { R.id.kb_auto_break, R.id.kb_auto_break_txt },
			{ R.id.kb_auto_tag, R.id.kb_auto_tag_txt }, { R.id.kb_auto_now, R.id.kb_auto_now_txt },
			{ R.id.kb_paste_format, R.id.kb_paste_format_txt }, { R.id.kb_no_suggestion, R.id.kb_no_suggestion_txt } };
	final FiiNote note;

	public SettingsPanelBinder(FiiNote note) {
		this.note = note;
		AppSettings s = AppSettings.load(note);
		boolean[] values = { s.autoBullet, s.autoBreak, s.autoTag, s.autoNow, s.pasteKeepFormat, s.noSuggestion };
		for (int i = 0; i < IDS.length; i++) {
			View check = note.findViewById(IDS[i][0]);
			check.setSelected(values[i]);
			KeyboardToggleListener l = new KeyboardToggleListener(this, i, check);
			check.setOnClickListener(l);
			note.findViewById(IDS[i][1]).setOnClickListener(l);
		}
	}
}
