/*
 * Button handler that asks the share activity to retry through its retry() method.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ShareRetryClickListener
        implements DialogInterface.OnClickListener {

    final ShareIn owner;

    ShareRetryClickListener(ShareIn owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.retry();
    }
}
