/*
 * Leaves the editor for CalendarActivity: it saves state, pushes an ActivityCleaner entry, starts
 * the calendar and finishes the editor. With restartSelf the cleaner is cleared and given no
 * intent with codes 4, 3. Otherwise an editor intent flagged RUN_SELF is pushed with codes 1, 3.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;

import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.storage.ActivityCleaner;

final class OpenCalendarTask implements Runnable {

    final FiiNote note;

    final boolean restartSelf;

    final int year, month, date;

    OpenCalendarTask(FiiNote note, boolean restartSelf, int year, int month, int date) {
        this.note = note;
        this.restartSelf = restartSelf;
        this.year = year;
        this.month = month;
        this.date = date;
    }

    @Override
    public final void run() {
        note.saveState(true);
        if (restartSelf) {
            ActivityCleaner.clean();
            ActivityCleaner.push(null, 4, 3);
        } else {
            Intent cIntent = new Intent(note, FiiNote.class);
            cIntent.putExtra("RUN_SELF", true);
            ActivityCleaner.push(cIntent, 1, 3);

        }
        Intent intent = new Intent(note, CalendarActivity.class);
        // A year of -1 means no date is passed; YEAR, MONTH and DATE are sent together only when a
        // year is set, and month and date themselves are not checked.
        if (year != -1) {
            intent.putExtra("YEAR", year);
            intent.putExtra("MONTH", month);
            intent.putExtra("DATE", date);

        }
        note.startActivity(intent);
        note.finish();
    }

}
