package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.sync.DataFlusher;

/**
 * The download button of the prompt shown when a cloud page's attachments are not on the device:
 * runs a sync pass, which fetches them.
 */
final class DownloadAttListener implements View.OnClickListener {
    final FiiNote note;

    DownloadAttListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.topMenu3.hide();
        DataFlusher.flush(this.note);
    }
}
