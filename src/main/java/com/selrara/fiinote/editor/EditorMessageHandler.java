/*
 * Main-thread handler that dispatches on msg.what: 1 redraws the page frame and editor, 4 shows a
 * toast, 7 restarts the editor activity, and 8 loads clipboard content in the background. Code 9
 * records whether the current note has an upcoming alarm, 10 shows the text selection menu, and 11
 * restores the selection. Codes not listed are ignored, and any exception thrown while handling a
 * message is caught and dropped.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.AlarmEntry;

final class EditorMessageHandler extends Handler {

    final FiiNote note;

    EditorMessageHandler(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    // Case 1 redraws only while currentMode is -1.
                    if (note.currentMode == -1) {
                        note.synced = true;
                        note.pageScrollFrame.invalidate();
                        note.editor.invalidate();
                    }
                    break;
                case 4:
                    // arg1 carries the string resource and arg2 the toast length, as in
                    // showToast(R.string.deleted, Toast.LENGTH_LONG) in DeleteCallback.
                    note.showToast(msg.arg1, msg.arg2);

                    break;
                case 7:
                    // restart the editor activity
                    note.lineSpacing = 3;
                    note.finish();
                    // The new instance gets the RUN_SELF and NO_FLASH extras and is started after
                    // finish has been called on this one.
                    Intent intent = new Intent(note, FiiNote.class);
                    intent.putExtra("RUN_SELF", true);
                    intent.putExtra("NO_FLASH", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    note.startActivity(intent);
                    break;

                case 8:
                    new LoadDataTask(this).execute();
                    break;
                case 9:
                    NoteItem pl = AppSettings.currentNote;
                    if (pl != null) {
                        // Only notes under a notes path are checked for an alarm; for any other
                        // note alarm is null, which clears alarmNoteId.
                        AlarmEntry alarm = pl != null && NoteStorage.isNotesPath(pl.folder) ? AlarmStore.getInstance()
                                .findUpcoming(pl.id) : null;
                        note.alarmNoteId = alarm != null ? pl.id : null;

                        // The editor is redrawn only when an alarm was found; clearing the id does
                        // not trigger a repaint.
                        if (note.alarmNoteId != null) {
                            note.editor.invalidate();
                        }
                    }
                    break;
                case 10:
                    if (note.currentMode == 5) {
                        // In fold state 5 the selection bar comes back only while the text field
                        // is visible.
                        if (note.editor.tableEditor.editBox.getVisibility() != View.VISIBLE) {
                            break;
                        }
                        note.editor.textSelection.showSelectionMenu(note.editor.tableEditor.editBox);
                    } else if (ViewModeUtils.isTextMode(note.currentMode)) {
                        note.editor.textSelection.showSelectionMenu(note.editor);
                    }
                    break;
                case 11:
                    // The selection is restored only in mode 4; in any other mode this message
                    // does nothing.
                    if (note.currentMode == 4) {
                        note.editor.selection.restoreSelection();
                    }

                    break;
            }
        } catch (Exception e) {

        }
    }

}
