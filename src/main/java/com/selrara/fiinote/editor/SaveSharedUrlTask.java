/*
 * Reads the shared URL and, when it passes the prefix and repeat checks, stores it as the clip URL
 * and opens it. Any Throwable is swallowed.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.storage.AppSettings;

final class SaveSharedUrlTask implements Runnable {
    final FiiNote note;

    SaveSharedUrlTask(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void run() {
        try {
            String url = ShareDialogs.getSharedUrl(this.note, true);
            // Links from Asus WebStorage and Dropbox are ignored, as is the one already stored
            if (url != null && !url.startsWith("https://www.asuswebstorage.com") && !url.startsWith("https://db.tt/")
                    && !url.equals(AppSettings.load(null).clipUrl)) {
                // The URL is stored before it is opened, so on the next run the same URL matches
                // clipUrl and is skipped.
                AppSettings.setClipUrl(url);
                ShareDialogs.openUrl(this.note, url, false, false, false);
            }
        } catch (Throwable e) {
        }
    }
}
