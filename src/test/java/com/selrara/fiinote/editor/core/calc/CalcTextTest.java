package com.selrara.fiinote.editor.core.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.ColorSpan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// Calculator lines on a calculator page, evaluated when typing pauses.
@RunWith(RobolectricTestRunner.class)
public class CalcTextTest {

	@Test
	public void linesAndTotalShowResultsAndMalformedLineNone() {
		// a fresh install on a device with its storage mounted, started from the launcher; waits
		// (a few seconds at most) for the page to show
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, intent).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && started.get().editor.length() > 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		FiiNote note = started.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(note.error);
		// a page of its own gets the paper type "calculator" from the page panel, then the calculator mode
		String help = AppSettings.currentNote.id;
		note.duplicatePage();
		for (int i = 0; i < 2400 && (help.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		QuickLaunchPanel.openSkinMenu(note, null);
		((Spinner) note.findViewById(R.id.paper_type)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(note.handleKey(7, true));
		assertEquals(7, note.currentMode);
		// typing starts a while later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		note.editor.selectAll();
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("12.5*4\n---\n=\n\n2+*3)", 1);
		// evaluated once typing pauses
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Spanned t = note.editor.getText();
		String[] lines = t.toString().split("\n", -1);
		assertEquals("+       12.5*4", lines[0]);
		assertEquals(CalcText.separator, lines[1]);
		assertTrue(lines[2], lines[2].matches("\\+ +50(\\.0+)?"));
		assertEquals("", lines[3]);
		assertEquals("2+*3)", lines[4]);
		int bad = t.length() - 5;
		assertEquals(0, t.getSpans(bad, t.length(), ColorSpan.class).length);
		assertEquals(50.0, note.calcState.doubleValue(), 1e-9);
	}
}
