/*
 * Wraps an AlertDialog around the R.layout.text view and forwards each outcome to one
 * InputDialogListener along with that view. The listener fills the view in onInit, which show
 * calls before the dialog appears, and reads R.id.editValue in its button callbacks.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;

/**
 * One-field input dialog on R.layout.text. inputType is added to plain text input, lines above 0
 * limits the field, and a neutral label adds a third button.
 */
public final class InputDialog {
	private final AlertDialog dialog;
	private final View contentView;
	private final InputDialogListener listener;

	public InputDialog(Activity activity, String title, int inputType, int lines, String neutralText, String okText, InputDialogListener listener) {
		this.listener = listener;
		contentView = ViewInflater.inflate(activity, R.layout.text);
		((TextView) contentView.findViewById(R.id.content)).setVisibility(View.GONE);
		EditText edit = (EditText) contentView.findViewById(R.id.editValue);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
		// A lines value of 1 gives a single line and a higher value sets a maximum; 0 or less
		// leaves the field unbounded.
		if (lines == 1)
			edit.setSingleLine();
		else if (lines > 1)
			edit.setMaxLines(lines);
		// The cancel button and a back-key cancel both end in listener.onCancel, through
		// ButtonListener 1 and CancelListener.
		AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setView(contentView).setCancelable(true)
				.setPositiveButton(okText, new ButtonListener(this, 0))
				.setNegativeButton(android.R.string.cancel, new ButtonListener(this, 1))
				.setOnCancelListener(new CancelListener(this));
		if (neutralText != null)
			b.setNeutralButton(neutralText, new ButtonListener(this, 2));
		dialog = b.create();
		// Brings up the keyboard together with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public final void show() {
		listener.onInit(contentView);
		dialog.show();
	}

	public final void dismiss() {
		dialog.dismiss();
	}

	static final class ButtonListener implements DialogInterface.OnClickListener {
		final InputDialog owner;
		/**
		 * 0 is positive, 1 negative and 2 neutral; the button id the dialog passes in is not used.
		 */
		final int which;

		ButtonListener(InputDialog owner, int which) {
			this.owner = owner;
			this.which = which;
		}

		@Override
		public void onClick(DialogInterface d, int w) {
			if (which == 0)
				owner.listener.onConfirm(owner.contentView);
			else if (which == 1)
				owner.listener.onCancel(owner.contentView);
			else
				owner.listener.onNeutral(owner.contentView);
		}
	}

	static final class CancelListener implements DialogInterface.OnCancelListener {
		final InputDialog owner;

		CancelListener(InputDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onCancel(DialogInterface d) {
			owner.listener.onCancel(owner.contentView);
		}
	}
}
