/*
 * Choice handler for shared files. Item 0 imports them at once through FileImporter. Item 1 copies
 * the file details into ShareIn's static pending fields and opens AttachmentPicker with request
 * 46; any other index only dismisses.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.data.io.share.FileImporter;

import java.io.File;

final class ShareDialogClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;
    final File[] file;
    final CharSequence title;
    final CharSequence message;
    final String fileName;
    final String mimeType;

    ShareDialogClickListener(ShareIn owner, File[] file, CharSequence title, CharSequence message, String fileName, String mimeType) {
        this.owner = owner;
        this.file = file;
        this.title = title;
        this.message = message;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            FileImporter.importFile(owner, file, title, message, fileName, mimeType, null);
        } else if (which == 1) {
            // Static fields keep the values available after this listener is gone. A later pick
            // overwrites them before the first one is used.
            ShareIn.pendingFile = file;
            ShareIn.pendingTitle = title;
            ShareIn.pendingMessage = message;
            ShareIn.pendingFileName = fileName;
            ShareIn.pendingMimeType = mimeType;
            AttachmentPicker.pick(owner, 46);
        }
        dialog.dismiss();
    }
}
