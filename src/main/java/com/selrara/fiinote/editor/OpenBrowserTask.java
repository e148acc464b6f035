/*
 * Leaves the editor for BrowserActivity. It dismisses share dialogs, saves state, pushes an
 * ActivityCleaner entry, starts the browser and finishes the editor with a left-to-right
 * transition. With restartSelf the cleaner is cleared and given no intent with codes 5, 2.
 * Otherwise an editor intent flagged RUN_SELF is pushed with codes 1, 2. showCurrent adds
 * SHOW_CURR_PAGE to the browser intent.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.storage.ActivityCleaner;

final class OpenBrowserTask implements Runnable {

    final FiiNote note;

    final boolean restartSelf;

    final boolean showCurrent;

    OpenBrowserTask(FiiNote note, boolean restartSelf, boolean showCurrent) {
        this.note = note;
        this.restartSelf = restartSelf;
        this.showCurrent = showCurrent;
    }

    @Override
    public final void run() {
        ShareDialogs.dismissAll(note);
        note.saveState(true);
        if (restartSelf) {
            ActivityCleaner.clean();
            ActivityCleaner.push(null, 5, 2);
        } else {
            Intent cIntent = new Intent(note, FiiNote.class);
            cIntent.putExtra("RUN_SELF", true);
            ActivityCleaner.push(cIntent, 1, 2);

        }
        Intent intent = new Intent(note, BrowserActivity.class);
        if (showCurrent) {
            intent.putExtra("SHOW_CURR_PAGE", true);
        }
        note.startActivity(intent);
        note.finish();
        note.overridePendingTransition(R.anim.a_left_to_right, R.anim.left_to_right);
    }

}
