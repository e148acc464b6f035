package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * Click handler for an editor toolbar button; every click starts the attachment picker, whichever
 * view was clicked.
 */
final class EditorToolbarClickListener implements View.OnClickListener {
    final EditorScreen editor;

    /**
     * Constructor.
     *
     * @param keyboard The editor that owns this listener.
     */
    EditorToolbarClickListener(EditorScreen keyboard) {
	editor = keyboard;
    }

    /**
     * Opens the attachment picker (request code 63) for the editor's target.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
	AttachmentPicker.pickFiles(editor.context, 63, null, false, NoteStorage.dataPaths(), AppSettings.load(editor.context).exportDir, editor.target);
    }
}
