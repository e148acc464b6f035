package com.selrara.fiinote.calendar;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.util.Calendar;

/**
 * What the day menu does for the selected day: a new task (an alarm on that day) or a new page.
 */
public final class DayActions {
	final CalendarActivity activity;
	final MonthView view;

	DayActions(CalendarActivity activity, MonthView view) {
		this.activity = activity;
		this.view = view;
	}

	/** Opens the alarm panel for the selected day at the next full hour. */
	public final void newTask(boolean animate) {
		Calendar c = Calendar.getInstance();
		c.set(view.year, view.month, view.selectedDay);
		c.add(Calendar.HOUR_OF_DAY, 1);
		c.set(Calendar.MINUTE, 0);
		AppSettings s = AppSettings.load(activity);
		AlarmEntry entry = new AlarmEntry(c, false, s.ringTime, s.volMode, s.snoozeWhenCall, s.autoUnlockPhone);
		entry.year = view.year;
		entry.month = view.month;
		entry.day = view.selectedDay;
		View panel = activity.pageScrollFrame.showLayout(R.layout.alarm_set, true, true, activity.pageScrollFrame.panelParent, !animate);
		new LeftMenuState(activity, panel, entry, false);
	}

	/** A new page of the current book dated on the selected day, opened in the editor. */
	public final void newPage() {
		// a book outside the notes (the trash, the archive) gives way to the notes' book, as the editor's new page does
		if (!NoteStorage.isNotesPath(AppSettings.currentBook))
			AppSettings.currentBook = "##notes/" + AppSettings.load(activity).getCurrentBookName();
		BookHandle store = NoteStorage.storeFor(AppSettings.currentBook);
		NoteEntry ne = store.createNote(activity, NoteStorage.pathTail(AppSettings.currentBook), null, 0);
		NoteStorage.setDate(activity, store, new String[] { ne.id }, view.year, view.month, view.selectedDay);
		// the page is written too, dated that day: the editor's start reloads the stores, which drop entries without a page
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.modified = ne.modified;
		page.save(activity, false, false, true);
		activity.openNote(ne.id);
	}
}
