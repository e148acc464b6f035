/*
 * Dialog button handler that cancels the dialog, which also fires any cancel listener set on it.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ShareCancelClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;

    ShareCancelClickListener(ShareIn owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
