/*
 * Supplies the keyboard's save hooks for the calendar and acts on the selected day's sheet held by
 * the activity's page controller. Automatic saves run only while autoSave is on, and a save is
 * pending only when the sheet has relayoutPending set.
 */
package com.selrara.fiinote.calendar;

import com.selrara.fiinote.widgets.KeyboardCallback;

/**
 * Saving for the calendar: the sheet of the selected day.
 */
final class ClipboardCallback implements KeyboardCallback {
	final CalendarActivity activity;
	private boolean autoSave = true;

	ClipboardCallback(CalendarActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSaveRequested() {
		if (autoSave)
			saveNote(false, true);
	}

	@Override
	public final boolean isSaveable(boolean force) {
		// Without a controller or a sheet there is nothing to save; force skips the
		// relayoutPending check.
		return activity.pageController != null && activity.pageController.page != null && (force || activity.pageController.page.store.relayoutPending);
	}

	@Override
	public final boolean saveNote(boolean saveAdvanced, boolean resetChanged) {
		if (activity.pageController == null || activity.pageController.page == null)
			return true;
		// Both flags are ignored; the result is whatever the sheet's own save returns.
		return activity.pageController.page.save(activity);
	}

	@Override
	public final void setAutoSave(boolean enabled) {
		autoSave = enabled;
	}

	@Override
	public final boolean isPendingSave() {
		return isSaveable(false);
	}
}
