/*
 * Covers the side menu's quick-launch strip: editing the strip, back navigation, emoticons, page
 * alarms, syncing and find in page. Each test boots the editor with EditorSettingsMenuTest's
 * helpers, taps one strip button, and checks the panel it opens or its effect. Alarm tests check
 * the entry in AlarmStore and the time scheduled with AlarmManager, and one test relaunches the
 * activity. The sync test runs a local server, signs in through LoginActivity, and in its finally
 * block resets the account and stops the server.
 */
package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TimePicker;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHostTest;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.sync.SyncState;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The side menu's quick-launch strip in the editor: its editor, its buttons, the page alarm and the emoticons.
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchPanelTest {
	/**
	 * The same reset as in EditorSettingsMenuTest, so the helpers borrowed from it start from an
	 * empty store.
	 */
	@Before
	public void freshInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stripEditedThenItsButtonsRun() throws Exception {
		// Type -1 opens the menu with an empty strip.
		FiiNote a = EditorSettingsMenuTest.openFromStrip(-1).get();
		// the end button of the strip opens its editor: add settings and emoticons, move emoticons to the front
		a.findViewById(R.id.ql_extension).performClick();
		idle();
		assertEquals(R.layout.nest_menu_launch_set_layout, a.pageScrollFrame.getLayoutId());
		ViewGroup choices = (ViewGroup) a.findViewById(R.id.launch_choices);
		// Choices 3 and 12 add two buttons. Clicking child 1 of the current row below moves the
		// second one to the front.
		choices.getChildAt(3).performClick();
		choices.getChildAt(12).performClick();
		ViewGroup current = (ViewGroup) a.findViewById(R.id.launch_current);
		assertEquals(2, current.getChildCount());
		current.getChildAt(1).performClick();
		a.pageScrollFrame.goBack();
		idle();
		assertEquals(R.layout.nest_menu_layout, a.pageScrollFrame.getLayoutId());
		ArrayList<LaunchItem> kept = QuickLaunchPanel.loadLaunchItems(a);
		// The stored order after the move is type 14 (emoticons) first, then type 5 (settings).
		assertEquals(14, kept.get(0).type);
		assertEquals(5, kept.get(1).type);
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.ql_scroll_root);
		assertEquals(2, strip.getChildCount());
		// Child 1 is now the settings button, which opens the settings panel.
		strip.getChildAt(1).performClick();
		idle();
		assertEquals(R.layout.nest_menu_set_layout, a.pageScrollFrame.getLayoutId());
	}

	@Test
	public void backFromAPanelOfTheStripShowsTheStripThenClosesTheMenu() throws Exception {
		// Type 10 opens the template panel.
		FiiNote a = EditorSettingsMenuTest.openFromStrip(10).get();
		assertEquals(R.layout.nest_menu_template_layout, a.pageScrollFrame.getLayoutId());
		a.onBackPressed();
		idle();
		// The first back returns to the strip's menu; only the second closes it.
		assertTrue(a.pageScrollFrame.isOpen());
		assertEquals(R.layout.nest_menu_layout, a.pageScrollFrame.getLayoutId());
		a.onBackPressed();
		idle();
		assertTrue(!a.pageScrollFrame.isOpen());
	}

	@Test
	public void emoticonTypedIntoPage() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(14).get();
		assertEquals(R.layout.nest_menu_smile_layout, a.pageScrollFrame.getLayoutId());
		int before = a.editor.length();
		GridView grid = (GridView) a.findViewById(R.id.smile_grid);
		// Inserts the emoticon at grid position 1. It takes two UTF-16 chars, so the length grows
		// by 2.
		grid.performItemClick(null, 1, 1);
		idle();
		assertEquals(before + 2, a.editor.length());
		assertTrue(a.editor.getText().toString().contains("\uD83D\uDE03"));
	}
	@Test
	public void pageAlarmStoredAndScheduled() throws Exception {
		// Type 6 opens the alarm panel.
		FiiNote a = EditorSettingsMenuTest.openFromStrip(6).get();
		assertEquals(R.layout.alarm_set, a.pageScrollFrame.getLayoutId());
		TimePicker time = (TimePicker) a.findViewById(R.id.alarm_time);
		time.setHour(7);
		time.setMinute(45);
		Calendar day = Calendar.getInstance();
		// Two days ahead, picked through the date dialog.
		day.add(Calendar.DATE, 2);
		a.findViewById(R.id.alarm_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// repeat on Mondays (choice 1)
		a.findViewById(R.id.alarm_repeat).performClick();
		AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 1 is stored as bit 1 of weekDays, which the assertion reads as 1 << 1 = 2.
		shadowOf(repeat).clickOnItem(1);
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		a.findViewById(R.id.alarm_ok).performClick();
		idle();

		AlarmEntry e = AlarmStore.getInstance().findByFile(AppSettings.currentNote.id);
		assertEquals(7, e.hour);
		assertEquals(45, e.minute);
		assertEquals(day.get(Calendar.DATE), e.day);
		assertEquals(1 << 1, e.weekDays);
		// The alarm is scheduled at exactly the entry's next date.
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(e.nextDate().getTime(), next.triggerAtTime);
		// Confirming the alarm also closes the menu.
		assertTrue(!a.pageScrollFrame.isOpen());
	}

	@Test
	public void pageAlarmRepeatsMonthly() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(6).get();
		// the repeat dialog's monthly choice (after the seven days)
		a.findViewById(R.id.alarm_repeat).performClick();
		AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 7 comes after the seven days, shows as monthly and is stored as bit 7, 1 << 7 =
		// 128.
		shadowOf(repeat).clickOnItem(7);
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a.getString(R.string.monthly), ((android.widget.TextView) a.findViewById(R.id.alarm_repeat)).getText().toString());
		a.findViewById(R.id.alarm_ok).performClick();
		idle();
		assertEquals(1 << 7, AlarmStore.getInstance().findByFile(AppSettings.currentNote.id).weekDays);
	}

	@Test
	public void pageWithAnAlarmShowsItsClock() throws Exception {
		org.robolectric.android.controller.ActivityController<FiiNote> c = EditorSettingsMenuTest.openFromStrip(6);
		c.get().findViewById(R.id.alarm_date).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		c.get().findViewById(R.id.alarm_ok).performClick();
		// the app started again shows the page with its clock
		c.pause().stop().destroy();
		// A new activity after teardown. The loop advances the clock 100 ms and sleeps 50 ms per
		// round until the alarm page id is set.
		c = org.robolectric.Robolectric.buildActivity(FiiNote.class, new android.content.Intent(android.content.Intent.ACTION_MAIN)).setup();
		for (int i = 0; i < 2400 && c.get().alarmNoteId == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals(AppSettings.currentNote.id, c.get().alarmNoteId);
	}

	@Test
	public void pageAlarmSetShowsTheClockAtOnce() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(6).get();
		// Confirming with the panel's defaults stores an alarm and sets the page's clock on the
		// running activity.
		a.findViewById(R.id.alarm_ok).performClick();
		idle();
		assertEquals(AppSettings.currentNote.id, a.alarmNoteId);
	}

	@Test
	public void pageAlarmThatRangIsSetAgainAtANewTime() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(-1).get();
		// the page's alarm rang yesterday
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, -1);
		AlarmEntry old = new AlarmEntry(at, false, 30, true, false, false);
		old.file = AppSettings.currentNote.id;
		// An entry dated yesterday is stored for the current page before the panel opens.
		AlarmStore.getInstance().save(a, old);
		EditorSettingsMenuTest.tapStrip(a, 6);
		// Moves the time to today, two hours later; only its hour is set on the picker.
		at.add(Calendar.DATE, 1);
		at.add(Calendar.HOUR_OF_DAY, 2);
		((TimePicker) a.findViewById(R.id.alarm_time)).setHour(at.get(Calendar.HOUR_OF_DAY));
		a.findViewById(R.id.alarm_ok).performClick();
		idle();
		AlarmEntry e = AlarmStore.getInstance().findByFile(AppSettings.currentNote.id);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(e.nextDate().getTime(), next.triggerAtTime);
		// Whole minutes are compared, since the seconds of the trigger and of the calendar differ.
		assertEquals(at.getTimeInMillis() / 60000, next.triggerAtTime / 60000);
	}

	@Test
	public void syncFromTheStripKeepsWifiOnly() throws Exception {
		standin.SyncServer server = new standin.SyncServer();
		server.start();
		// Points the app's server address at the local server.
		AppSettings.serverOverride = server.host();
		server.addAccount("sam@example.com", "pw");
		try {
			FiiNote a = EditorSettingsMenuTest.openFromStrip(-1).get();
			DialogHostTest.signIn(org.robolectric.Robolectric.buildActivity(com.selrara.fiinote.editor.LoginActivity.class).setup().get(), "sam@example.com", "pw");
			// Wi-Fi only (the default) on the mobile network: no pass
			EditorSettingsMenuTest.tapStrip(a, 8);
			// With the default setting, the tap only shows the network error toast and starts no
			// sync.
			assertEquals(a.getString(R.string.prompt_network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			assertTrue(SyncState.current == null);
			// any connection, in the settings: a pass
			EditorSettingsMenuTest.tapStrip(a, 5);
			((android.widget.Spinner) a.findViewById(R.id.set_internet_connection)).setSelection(1);
			idle();
			EditorSettingsMenuTest.tapStrip(a, 8);
			assertTrue(SyncState.current != null);
			// Waits up to 10 s for the sync to finish before the finally block stops the server.
			SyncState.current.join(10000);
		} finally {
			// Signs the account out, so later tests do not start signed in.
			CloudAccount.reset(true);
			server.stop();
		}
	}

	/** Taps the find prompt's button of that title (0: the message), then gives the selected text and the message. */
	static String press(FiiNote a, int title) {
		ViewGroup bar = (ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 1; title != 0 && i < bar.getChildCount(); i++)
			if (a.getString(title).equals(((android.widget.Button) bar.getChildAt(i)).getText().toString()))
				bar.getChildAt(i).performClick();
		idle();
		return a.editor.getSelectionStart() + "-" + a.editor.getSelectionEnd() + " " + ((android.widget.TextView) bar.getChildAt(0)).getText();
	}

	/** "Find in page" for the word, from the find panel. */
	static String findInPage(FiiNote a, String word) {
		((android.widget.AutoCompleteTextView) a.findViewById(R.id.text)).setText(word, false);
		// The button with this id runs the search; press(a, 0) then only reads the result.
		a.findViewById(R.id.remove).performClick();
		return press(a, 0);
	}

	@Test
	public void findInPageSelectsEachMatchForwardAndBack() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(-1).get();
		a.pageScrollFrame.closeMenu(false);
		// The mode the page was shown in, restored after typing.
		int reading = a.currentMode;
		a.handleKey(1, true);
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("#travel #work\n\napple pie\nbanana split\napple tart", 1);
		a.handleKey(reading, true);
		EditorSettingsMenuTest.tapStrip(a, 7);
		assertTrue(findInPage(a, "cherry").endsWith(" cherry was not found on this page"));
		// its message opens the find panel again
		((ViewGroup) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		idle();
		// the reading view drew the page without its empty line: the match is selected where it stands in the page
		assertEquals("15-20 Finding apple", findInPage(a, "apple"));
		assertEquals("38-43 Finding apple", press(a, R.string.next));
		assertEquals("15-20 Finding apple", press(a, R.string.previous));
		assertEquals("38-43 Finding apple", press(a, R.string.next));
		// Next past the last match reports not found; previous then selects the first match again.
		assertTrue(press(a, R.string.next).endsWith("apple was not found on this page"));
		assertEquals("15-20 Finding apple", press(a, R.string.previous));
		// and with a check box above it (the key row's to-do button)
		a.editor.setSelection(0);
		// Inserting one object character at 0 shifts every match by one, so the first match is 16
		// to 21.
		a.editor.cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);
		a.handleKey(reading, true);
		EditorSettingsMenuTest.tapStrip(a, 7);
		assertTrue(findInPage(a, "apple").startsWith("16-21 "));
	}
}
