/*
 * Opens the lag dialog on click: hides the top menu, then shows an alert whose message puts the
 * current note's item count into the group tips text, with skip and group-all buttons.
 */
package com.selrara.fiinote.editor.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

/** Click listener that shows the lag dialog with options to skip or group all. */
final class LagDialogClickListener implements View.OnClickListener{
	final EditorTouchHandler owner;
	LagDialogClickListener(EditorTouchHandler owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(View v) {
		owner.host.getTopMenu().hide();

		// Each literal %d is swapped by plain string replace rather than formatting; currentNote
		// must be non-null here.
		new AlertDialog.Builder((Context)owner.host).setTitle(R.string.lag).setMessage(
				((Context)owner.host).getString(R.string.group_tips).replace("%d", "" + AppSettings.currentNote.layer.count)
		).setCancelable(true).setPositiveButton(R.string.skip, new SkipClickListener(this)).setNegativeButton(R.string.group_all, new GroupAllClickListener(this)).setOnCancelListener(new LagDialogCancelListener(this)).show();
	}
}
