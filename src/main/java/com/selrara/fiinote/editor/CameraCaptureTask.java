/*
 * Starts the system image-capture activity so that the photo is written to a fixed temporary JPEG
 * file on external storage, either directly or through a chooser. The result comes back to the
 * activity under requestCode.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.FiiNoteIMECamera;

import java.io.File;

final class CameraCaptureTask implements Runnable {
    final Activity activity;
    final boolean chooserEnabled;
    final int requestCode;

    CameraCaptureTask(Activity activity, boolean chooserEnabled, int requestCode) {
        this.activity = activity;
        this.chooserEnabled = chooserEnabled;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // Without storage write access nothing happens, not even the error toast, because the
        // capture target lives on external storage.
        if (ViewUtils.canWriteStorage(this.activity)) {
            try {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                File file = new File(Environment.getExternalStorageDirectory(), "fiinote_temp.jpg");
                intent.putExtra("output", ViewUtils.getUri(this.activity, file));
                // With the chooser enabled, FiiNoteIMECamera's class name is passed to
                // ViewUtils.createChooser along with the capture intent.
                if (this.chooserEnabled) {
                    this.activity.startActivityForResult(ViewUtils.createChooser(this.activity, intent, new String[]{FiiNoteIMECamera.class.getName()}), this.requestCode);
                } else {
                    this.activity.startActivityForResult(intent, this.requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(this.activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
            }
        }
    }
}
