/*
 * Button handler that passes the share activity and its source file to AttachmentPicker.open.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ShareOkClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;

    ShareOkClickListener(ShareIn owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AttachmentPicker.open(this.owner, this.owner.sourceFile);
    }
}
