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

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.ColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

// Calculator lines on a calculator page, evaluated when the idle timer fires as FiiNote runs it.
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
		FiiNote note = Robolectric.buildActivity(FiiNote.class, intent).setup().get();
		for (int i = 0; i < 400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && note.editor.length() > 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(note.error);
		// the paper type "calculator", counted as a reload counts it
		NoteItem.setDocType(note, 1);
		AppSettings.currentNote.afterLoad();
		assertTrue(note.handleKey(7, true));
		assertEquals(7, note.currentMode);
		note.editor.selectAll();
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("12.5*4\n---\n=\n\n2+*3)", 1);
		note.idleTimer.restart();
		shadowOf(Looper.getMainLooper()).idle();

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
