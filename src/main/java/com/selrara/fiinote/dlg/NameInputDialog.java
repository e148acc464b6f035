/*
 * Builds a single-line name prompt for a new folder when fMakeDir is true, or for a new book
 * otherwise. Its title carries a button for the target root path. path starts as defaultPath and
 * is shared state: FolderPopupCallback rewrites it when another root is picked, and
 * NameSubmitClickListener reads it when passing the result to the NameSubmitCallback. Construct
 * the dialog, then call show.
 */
package com.selrara.fiinote.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

public final class NameInputDialog {
	protected AlertDialog dialog;
	public String path;
	
	public NameInputDialog(Context ctx, String defaultPath, NameSubmitCallback cb, boolean fMakeDir, String x) {
        this.path=defaultPath;
		View view=ViewInflater.inflate(ctx, R.layout.text);
        ((TextView)view.findViewById(R.id.content)).setVisibility(View.GONE);
        final EditText edittext= (EditText)view.findViewById(R.id.editValue);
        edittext.setLines(1);
        edittext.setSingleLine();
        edittext.setGravity(Gravity.CENTER_VERTICAL);
        // The hint is the name NameSubmitClickListener uses when the field is left empty: a unique
        // folder name, or a unique name based on the normalized x. With neither, the hint is empty
        // and an empty submit cancels the dialog.
        if (fMakeDir) {
            edittext.setHint(NoteStorage.storeFor(path).uniqueFolderName(ctx, null));
        } else if (x!=null) {
            String initValue;
            initValue=NoteStorage.storeFor(path).uniqueFolderName(ctx, ViewUtils.normalizeName(x));
            edittext.setHint(initValue);
        } else {
            edittext.setHint("");
        }

		View titleView=ViewInflater.inflate(ctx, R.layout.dlg_move_to_title);
	    ((TextView)titleView.findViewById(R.id.title)).setText(fMakeDir?R.string.new_folder:R.string.new_book);
	    Button tBtn;
	    // tBtn is assigned inside the argument list, so the listener and the following lines share
	    // the same title button.
	    FolderPickerClickListener folderPickerClickListener=new FolderPickerClickListener(this, ctx, tBtn = (Button)titleView.findViewById(R.id.right_btn), fMakeDir, edittext, x);
	    tBtn.setText(NoteStorage.displayName(ctx, path)+" /");
	    titleView.findViewById(R.id.right_btn).setOnClickListener(folderPickerClickListener);

		dialog=new AlertDialog.Builder(ctx)
		.setView(view).setCancelable(false)
		.setCustomTitle(titleView)
		.setNegativeButton(android.R.string.cancel,
				 new NameCancelClickListener(this, edittext)
				)
		.setPositiveButton(android.R.string.ok,
				 new NameSubmitClickListener(this, edittext, fMakeDir, ctx, x, cb)
				)
		.create();
		// Keeps the soft keyboard visible while the dialog is shown.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public final void show() {
		dialog.show();
	}
}
