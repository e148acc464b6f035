package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;

import com.selrara.fiinote.R;

/**
 * Shows how the page reads as a list (a preview where line breaks are marked) when it cannot be
 * shown as one.
 */
public final class TemplateDialog {
	public static void show(Activity activity, CharSequence preview) {
		new AlertDialog.Builder(activity).setTitle(R.string.template).setMessage(preview).setCancelable(true)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
