package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.FiiNote;

/**
 * The clear-all button of the template panel: asks first, then TemplateClearClickListener
 * deletes every template.
 */
final class TemplateMenuHost implements View.OnClickListener {
	final FiiNote note;

	TemplateMenuHost(FiiNote note) {
		this.note = note;
	}

	@Override
	public final void onClick(View v) {
		DialogHelper.showConfirmDialog(note, R.string.prompt, note.getString(R.string.prompt_clear_templates), R.string.clear, new TemplateClearClickListener(this));
	}
}
