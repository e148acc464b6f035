/*
 * Date-picker callback that writes a new date onto the current note and then refreshes the title
 * and editor. It does this only when the picked date differs from the one the picker opened with.
 */
package com.selrara.fiinote.editor;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    final FiiNote note;
    final int initialYear;
    final int initialMonth;
    final int initialDay;

    DatePickedListener(FiiNote fiiNote, int initialYear, int initialMonth, int initialDay) {
        this.note = fiiNote;
        this.initialYear = initialYear;
        this.initialMonth = initialMonth;
        this.initialDay = initialDay;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // If year, month and day all match the initial values, storage is skipped entirely.
        // Otherwise the date goes to the current note's folder store, and the refresh runs only if
        // setDate returns true.
        if ((year != this.initialYear || month != this.initialMonth || dayOfMonth != this.initialDay) && NoteStorage.setDate(this.note, NoteStorage.storeFor(AppSettings.currentNote.folder), new String[]{AppSettings.currentNote.id}, year, month, dayOfMonth)) {
            this.note.handleKey(0, true);
            // the page menu's date row takes the new date
            this.note.showSelectedNote();
            this.note.refreshTitle();
            this.note.editor.invalidate();
        }
    }
}
