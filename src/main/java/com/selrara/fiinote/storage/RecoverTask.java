/*
 * Runs recovery on the notes, archive and trash stores in the background and reports the total
 * recovered count in a message.
 */
package com.selrara.fiinote.storage;

import android.content.Context;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.DialogHelper;

final class RecoverTask implements BackgroundTask {
    final Context context;
    RecoverTask(Context context) {
        this.context = context;
    }
    private Integer recoverAll() {
        synchronized (NoteStorage.lock) {
            // The three counts are added, so 2, 0 and 1 give 3.
            return NoteStorage.notesStore().recover(context) + NoteStorage.archiveStore().recover(context) + NoteStorage.trashStore().recover(context);
        }
    }
    @Override
    public final Object doInBackground() {
        return recoverAll();
    }
    @Override
    public final void onPostExecute(Object result) {
        Integer cnt = (Integer)result;
        // The count replaces %s in the prompt text; a null result shows 0.
        DialogHelper.showTitledMessage(context, R.string.prompt, context.getString(R.string.prompt_recover).replace("%s", cnt == null ? "0" : cnt.toString()));
    }
}
