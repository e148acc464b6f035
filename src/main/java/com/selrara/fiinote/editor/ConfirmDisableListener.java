/*
 * Dialog click handler that marks a shared NetworkAvailabilityCheck as cancelled by setting its
 * forceFlag and disables the positive button of the given ProgressDialog. TemplateDownloadTask
 * reads the same flag and drops its result once it is set.
 */
package com.selrara.fiinote.editor;

import android.content.DialogInterface;

import com.selrara.fiinote.dlg.NetworkAvailabilityCheck;
import com.selrara.fiinote.dlg.ProgressDialog;

final class ConfirmDisableListener
        implements DialogInterface.OnClickListener {

    //
    //标记取消并禁用确认按钮
    //

    /**
     * 取消状态
     */
    final NetworkAvailabilityCheck state;
    final ProgressDialog dialog;

    ConfirmDisableListener(NetworkAvailabilityCheck state, ProgressDialog dialog) {
        this.state = state;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.state.forceFlag = true;
        // Disabling the button keeps a second confirm from being pressed after the cancel.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
}
