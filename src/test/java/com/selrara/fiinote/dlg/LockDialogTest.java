/*
 * Locks pages with LockSetupDialog and opens them with LockDialog. The answer helper drives each
 * dialog: it fills every EditText of the latest dialog in order and presses the positive button.
 * NoteStorage is reopened before each test, and stop clears the static password and current note
 * afterwards. The tests reload the stored page to check isLocked and its text, read the toast that
 * refuses input, and check AppSettings.password after a successful open.
 */
package com.selrara.fiinote.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// The page menu's lock item: LockSetupDialog locks the open page, LockDialog opens it with its password.
@RunWith(RobolectricTestRunner.class)
public class LockDialogTest {
	Activity activity;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppSettings.init();
		StoragePaths.storageMode = -1;
		assertTrue(NoteStorage.init(activity, true) <= 0);
	}

	@After
	public void stop() {
		AppSettings.password = null;
		AppSettings.currentNote = null;
	}

	/**
	 * Collects EditTexts depth first, without looking inside an EditText.
	 */
	static List<EditText> fields(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				fields(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Types the texts into the latest dialog's fields and presses OK. */
	public static void answer(String... texts) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> f = fields(d.getWindow().getDecorView(), new ArrayList<EditText>());
		// The number of texts must match the number of fields: two for lock setup (password and
		// confirmation), one for opening.
		assertEquals(texts.length, f.size());
		for (int i = 0; i < texts.length; i++)
			f.get(i).setText(texts[i]);
		// Cleared before the click so a toast read afterwards comes from this answer.
		ShadowToast.reset();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockWithPasswordAndOpenIt() {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("my secret plan");
		page.changed = true;
		AppSettings.currentNote = page;

		// No store or ids are passed, so the lock falls on AppSettings.currentNote; the matching
		// pair locks it.
		new LockSetupDialog(activity, null, null, false).show();
		answer("pw1", "pw1");
		// Reloaded from storage, the locked page has empty text.
		AppSettings.currentNote = NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false);
		assertTrue(AppSettings.currentNote.isLocked());
		assertEquals("", AppSettings.currentNote.text.toString());

		// The right password unlocks it: no toast, the text comes back and the password is kept in
		// AppSettings.
		new LockDialog(activity, null, null, false).open();
		answer("pw1");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("my secret plan", AppSettings.currentNote.text.toString());
		assertEquals("pw1", AppSettings.password);
	}

	@Test
	public void storedPagesOpenedWithoutRemoveStayLocked() {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("stored secret");
		page.changed = true;
		AppSettings.currentNote = page;
		new LockSetupDialog(activity, null, null, false).show();
		answer("pw1", "pw1");
		AppSettings.currentNote = null;

		// Opened with the store, one id and false as the last argument, the right password sets
		// AppSettings.password but the stored page stays locked.
		new LockDialog(activity, NoteStorage.notesStore(), new String[] { ne.id }, false).open();
		answer("pw1");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("pw1", AppSettings.password);
		assertTrue(NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).isLocked());
	}

	@Test
	public void wrongOrUnconfirmedPasswordIsRefused() {
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("hidden");
		page.changed = true;
		// This page is saved first, so the refused lock can be checked on the stored copy.
		assertTrue(page.save(activity, true, true, true));
		AppSettings.currentNote = page;

		// the two fields differ: nothing is locked
		new LockSetupDialog(activity, null, null, false).show();
		// A confirmation that does not match gives password_invalid and leaves the stored page
		// unlocked.
		answer("pw1", "pw2");
		assertEquals(activity.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false).isLocked());

		new LockSetupDialog(activity, null, null, false).show();
		answer("pw1", "pw1");
		AppSettings.currentNote = NoteItem.load(NoteStorage.notesStore().find(ne.id), 0, false, false);
		new LockDialog(activity, null, null, false).open();
		// A wrong password gives the same toast, keeps the page locked and sets no password.
		answer("wrong");
		assertEquals(activity.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.currentNote.isLocked());
		assertNull(AppSettings.password);
		new LockDialog(activity, null, null, false).open();
		// An empty password is refused the same way.
		answer("");
		assertEquals(activity.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
	}
}
