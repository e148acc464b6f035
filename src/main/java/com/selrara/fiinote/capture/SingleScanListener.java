/*
 * Registers the image saved by sendToEditor with the media store and hands the resulting content
 * URI to the owner's handler as message 1, where it becomes the activity result.
 */
package com.selrara.fiinote.capture;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.wxapi.FiiNoteIME;

import java.io.File;

final class SingleScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
    final ImageInserter owner;
    final File imageFile;
    final FiiNoteIME ime;

    SingleScanListener(ImageInserter owner, File file, FiiNoteIME ime) {
        this.owner = owner;
        this.imageFile = file;
        this.ime = ime;
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // If the scan cannot start, the connection is dropped and an error toast is shown;
            // this path posts no message itself.
            owner.scanner.scanFile(imageFile.getAbsolutePath(), "image/jpeg");
        } catch (Exception e) {
            try {
                owner.scanner.disconnect();
            } catch (Exception e1) { }
            Toast.makeText(ime, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        try { owner.scanner.disconnect(); } catch (Exception e) { }
        // uri may be null, and ResultHandler then only shows the keyboard again.
        owner.handler.sendMessage(owner.handler.obtainMessage(1, uri));
    }
}
