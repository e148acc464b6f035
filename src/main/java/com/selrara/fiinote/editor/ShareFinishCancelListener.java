/*
 * Cancel listener that closes the share activity as soon as its dialog is cancelled.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

final class ShareFinishCancelListener
        implements DialogInterface.OnCancelListener {

    final ShareIn owner;

    ShareFinishCancelListener(ShareIn owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.finish();
    }
}
