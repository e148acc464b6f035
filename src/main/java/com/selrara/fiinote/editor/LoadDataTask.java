/*
 * AsyncTask that fills the editor's clipboardContent from EditorTaskHost.load off the main thread,
 * then redraws the editor and, if it exists, the paste bar. Any Throwable while loading yields
 * false and skips the redraw. Errors thrown during the redraw are swallowed.
 */
package com.selrara.fiinote.editor;

import android.os.AsyncTask;

final class LoadDataTask extends AsyncTask<Object, Integer, Boolean> {

    final EditorMessageHandler handler;

    LoadDataTask(EditorMessageHandler handler) {
        this.handler = handler;
    }

    private Boolean loadContent() {
        Boolean resvt;
        try {
            handler.note.clipboardContent = EditorTaskHost.load();
            resvt = true;
        } catch (Throwable e) {
            resvt = false;
        }
        return resvt;
    }

    @Override
    protected final Boolean doInBackground(Object... arg0) {
        return loadContent();
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        try {
            if (result != null && result) {
                handler.note.editor.invalidate();
                if (handler.note.pasteBar != null) {
                    handler.note.pasteBar.invalidate();
                }
            }
        } catch (Throwable e) {
        }
    }

}
