/*
 * Handles the selection dropdown by position. 0 selects all in mode 4. 1 opens the first selected
 * attachment, or else exports the note as an image. 2 and 3 reorder and 4 groups. Any other
 * position applies an action to the selection, or asks the user to select first. Every path
 * returns true.
 */
package com.selrara.fiinote.editor.topmenu;

import android.net.Uri;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.dlg.PreviewDialog;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

final class SelectionActionCallback implements DropdownListener {
    final MenuScrollView scrollView;

    SelectionActionCallback(MenuScrollView view) {
        scrollView = view;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final boolean onItemClick(int position) {
        if (position == 0) {
            // Select all works only in mode 4. Otherwise the prompt depends on whether a pdf path is
            // set.
            if (scrollView.activity.currentMode == 4) {
                scrollView.activity.editor.selection.selectAll();
                scrollView.activity.editor.cache.setState(0);
                scrollView.activity.editor.invalidate();
                // With items selected, a 5000 ms message is offered, and tapping it clears the
                // selection.
                if (scrollView.activity.editor.selection.hasItems())
                    scrollView.activity.topMenu.showMessageTimed(scrollView.activity.getString(R.string.prompt_delete_all), new ClearSelectionClickListener(this), 5000, false);
            } else {
                // The toast uses the pdf wording when the note's layer has a pageStyle, and the
                // plain wording when pageStyle is null.
                scrollView.activity.showToast(AppSettings.currentNote.layer.pageStyle == null ? R.string.prompt_no_select : R.string.prompt_no_select_pdf, Toast.LENGTH_LONG);
            }
        } else if (position == 1) {
            if (scrollView.activity.currentMode == 4 && scrollView.activity.editor.selection.hasItems()) {
                // find the first selected attachment with an existing file, counting the attachments before it
                NoteItem scanItem;
                // index counts only the attachment items passed before the match, walking from
                // layer.head. For example: another item, attachment A (not selected), another
                // item, then attachment B (selected, file exists) gives index 1.
                int index = 0;
                for (scanItem = (NoteItem) AppSettings.currentNote.layer.head; scanItem != null; scanItem = (NoteItem) scanItem.next) {
                    if (scanItem instanceof AttachmentItem) {
                        // A match must be selected, have a file name and a nonzero width, and have a
                        // file that exists.
                        if (scanItem.selected && ((AttachmentItem) scanItem).key != null && ((AttachmentItem) scanItem).width != 0 && ((AttachmentItem) scanItem).resolveFile(AppSettings.currentNote).exists())
                            break;
                        ++index;
                    }
                }
                // When the loop ends without a break, scanItem is null and the attachment path is
                // skipped.
                AttachmentItem ai = (AttachmentItem) scanItem;
                if (ai != null) {
                    File f = ai.resolveFile(AppSettings.currentNote);
                    // Playable file names open in PreviewDialog with the file URI; other files go
                    // to attachmentPicker with type 44.
                    if (ViewUtils.isPlayable(f.getName()))
                        new PreviewDialog(scrollView.activity, Uri.fromFile(f).toString(), index, ai.getExtension(), false).show();
                    else
                        scrollView.activity.attachmentPicker.showAttachment(f, index, ai.type, 44, ai.getExtension(), false, false);
                    return true;
                }
            }
            // Reached when not in mode 4, with nothing selected, or with no matching attachment;
            // the export runs through ViewUtils.runChecked.
            ViewUtils.runChecked(scrollView.activity, new ExportRunnable(this), false);
        } else if (position == 2) {
            scrollView.activity.editor.selection.reorder(true);
        } else if (position == 3) {
            scrollView.activity.editor.selection.reorder(false);
        } else if (position == 4) {
            // Grouping runs only when not everything is already selected and the layer is not
            // empty.
            if (!scrollView.activity.editor.selection.isAllSelected() && AppSettings.currentNote.layer.count != 0) {
                scrollView.activity.editor.selection.groupAll();
            }
        } else if (!scrollView.activity.editor.selection.hasItems()) {
            scrollView.activity.showToast(R.string.prompt_select_first, Toast.LENGTH_LONG);
        } else {
            scrollView.activity.editor.selection.applyToSelection();
        }
        return true;
    }
}
