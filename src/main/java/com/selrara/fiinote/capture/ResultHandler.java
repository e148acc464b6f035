/*
 * Finishes a send once a media scan reports back, on the looper of the thread that built the
 * ImageInserter. Codes 2 and 3 carry a saved file path; any other code carries a content URI,
 * which becomes the editor's RESULT_OK data.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.selrara.fiinote.wxapi.FiiKeyboard;
import com.selrara.fiinote.wxapi.FiiNoteIME;

final class ResultHandler extends Handler {
    final ImageInserter owner;

    ResultHandler(ImageInserter owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // Without a FiiKeyboard host, neither the toast nor the keyboard follows.
        if (msg.what == 2 || msg.what == 3) {
            if (owner.inputService instanceof FiiKeyboard) {
                ((FiiKeyboard) owner.inputService).showToast((String) msg.obj);
                owner.inputService.showKeyboard();
            }
            return;
        }
        // The cast below holds because only SingleScanListener, created in sendToEditor, posts
        // these.
        Uri uri = (Uri) msg.obj;
        if (uri != null) {
            Intent intent = new Intent();
            intent.setData(uri);
            ((FiiNoteIME) owner.inputService).setResult(Activity.RESULT_OK, intent);
        }
        owner.inputService.showKeyboard();
    }
}
