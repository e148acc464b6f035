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

    DatePickedListener(FiiNote fiiNote, int i, int i2, int i3) {
        this.note = fiiNote;
        this.initialYear = i;
        this.initialMonth = i2;
        this.initialDay = i3;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int i, int i2, int i3) {
        // Picking the same date as the initial one does nothing. Otherwise the note refreshes only
        // when setDate reports success. DatePicker months count from 0.
        if ((i != this.initialYear || i2 != this.initialMonth || i3 != this.initialDay) && NoteStorage.setDate(this.note, NoteStorage.storeFor(AppSettings.currentNote.folder), new String[]{AppSettings.currentNote.id}, i, i2, i3)) {
            this.note.handleKey(0, true);
            // the page menu's date row takes the new date
            this.note.showSelectedNote();
            this.note.refreshTitle();
            this.note.editor.invalidate();
        }
    }
}
