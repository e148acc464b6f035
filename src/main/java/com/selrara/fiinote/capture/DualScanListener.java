/*
 * Registers a newly saved keyboard image and its deleted predecessor with the media store on one
 * scanner connection. Only the new file's completion disconnects the scanner and posts the path to
 * the owner's handler, as what 3 when targetApp is 2 and what 2 otherwise.
 */
package com.selrara.fiinote.capture;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selrara.fiinote.wxapi.FiiKeyboard;

import java.io.File;

final class DualScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
    final ImageInserter owner;
    final File primaryFile;
    final File secondaryFile;
    final FiiKeyboard keyboard;

    DualScanListener(ImageInserter owner, File primary, File secondary, FiiKeyboard keyboard) {
        this.owner = owner;
        this.primaryFile = primary;
        this.secondaryFile = secondary;
        this.keyboard = keyboard;
    }

    @Override
    public void onMediaScannerConnected() {
        try {
            // Reads owner.scanner, so sendToKeyboard must assign the connection before calling
            // connect().
            owner.scanner.scanFile(primaryFile.getAbsolutePath(), "image/jpeg");
        } catch (Exception e) {
            try { owner.scanner.disconnect(); } catch (Exception e2) { }
        }
        try {
            owner.scanner.scanFile(secondaryFile.getAbsolutePath(), "image/jpeg");
        } catch (Exception e) { }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // the deleted previous image only needs removing from the media store
        if (secondaryFile != null && path.equals(secondaryFile.getAbsolutePath())) return;
        try { owner.scanner.disconnect(); } catch (Exception e) { }
        int what = keyboard.targetApp == 2 ? 3 : 2;
        // ResultHandler treats what 2 and what 3 the same way: it toasts the path and shows the
        // keyboard again.
        owner.handler.sendMessage(owner.handler.obtainMessage(what, path));
    }
}
