/*
 * Choice handler for shared text. Item 0 imports the text straight into NoteStorage.notesStore()
 * using the stored mode and flag. Any other index parks text, mode and flag in ShareIn's static
 * pending fields and opens AttachmentPicker with request 45. The dialog is dismissed afterwards
 * either way.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.data.io.share.TextImporter;

final class ShareFormatClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;
    final String value;
    final int mode;
    final boolean flag;

    ShareFormatClickListener(ShareIn owner, String value, int mode, boolean flag) {
        this.owner = owner;
        this.value = value;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            TextImporter.importText(this.owner, this.value, NoteStorage.notesStore(), this.mode, this.flag, null, null);
        } else {
            // These statics are the only carrier of the text across the picker, so a second share
            // before it returns replaces them.
            ShareIn.pendingText = this.value;
            ShareIn.pendingMode = this.mode;
            ShareIn.pendingFlag = this.flag;
            AttachmentPicker.pick(this.owner, 45);
        }
        dialog.dismiss();
    }
}
