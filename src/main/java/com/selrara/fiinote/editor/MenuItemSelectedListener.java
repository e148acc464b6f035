/*
 * Handles picks from a dropdown built over the items array. The last entry opens a search panel,
 * entry 1 relaunches into the browser activity, entry 0 shows the category manager, and any other
 * entry applies a note mode and saves the note. Every path returns true.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.sync.DataFlusher;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

import java.net.URLEncoder;

final class MenuItemSelectedListener implements DropdownListener {
    final FiiNote note;

    final String[] items;

    final int defaultMode;

    MenuItemSelectedListener(FiiNote fiiNote, String[] items, int defaultMode) {
        this.note = fiiNote;
        this.items = items;
        this.defaultMode = defaultMode;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final boolean onItemClick(int index) {
        // The last-index test runs first, so with two items, index 1 opens the search panel rather
        // than the browser.
        if (index == this.items.length - 1) {
            this.note.editor.setSelection(0);
            View view = this.note.pageScrollFrame.showLayout(R.layout.search, true, true, this.note.pageScrollFrame.panelParent, false);
            new SearchPanel(this.note, view, 4, null, 0, 0, null);
        } else if (index == 1) {
            ShareDialogs.dismissAll(this.note);
            Intent intent = new Intent(this.note, FiiNote.class);
            intent.putExtra("RUN_SELF", true);
            // An intent to reopen this activity, flagged RUN_SELF, is pushed to ActivityCleaner
            // before state is saved and this activity finishes.
            ActivityCleaner.push(intent, 1, 2);
            this.note.saveState(true);
            // If URL encoding throws, the plain "n9" is used as is.
            String str = "n9";
            try {
                str = URLEncoder.encode("n9", "UTF-8");
            } catch (Exception e) {
            }
            Intent intent2 = new Intent(this.note, BrowserActivity.class);
            intent2.setData(Uri.parse("fiinote_find://" + str));
            this.note.startActivity(intent2);
            this.note.finish();
            this.note.overridePendingTransition(R.anim.a_left_to_right, R.anim.left_to_right);
        } else if (index == 0) {
            this.note.categoryManager.show(AppSettings.currentBook, true, false);
        } else {
            // With defaultMode 1 the clicked index becomes the mode; any other defaultMode forces
            // mode 1, so index 3 with defaultMode 2 applies 1. The flush runs only if a
            // DataFlusher instance exists.
            NoteItem.applyMode(this.note, this.defaultMode != 1 ? 1 : index);
            AppSettings.currentNote.save(this.note, false, true, true);
            if (DataFlusher.instance != null) {
                DataFlusher.flush();
            }
        }
        return true;
    }
}
