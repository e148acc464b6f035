package com.selrara.fiinote.editor.core.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.LinkInfo;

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

	// a page of its own with the paper type "calculator", on a fresh install
	private static FiiNote calcPage() {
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
		return note;
	}

	@Test
	public void linesAndTotalShowResultsAndMalformedLineNone() {
		FiiNote note = calcPage();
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

	// a tap on the key in the pad's grid (8 columns by 4 rows when wide, else 4 by 6, under a 20dp strip)
	private static void key(CalcPadView pad, int index) {
		pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
		int columns = pad.getWidth() > pad.getHeight() ? 8 : 4;
		float top = 20 * AppSettings.density, w = pad.getWidth() / (float) columns, h = (pad.getHeight() - top) / (columns == 8 ? 4 : 6);
		float x = (index % columns + 0.5f) * w, y = top + (index / columns + 0.5f) * h;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	// the toolbar's calculator key (shown under a page taller than the screen) opens the pad; the
	// key is the third of seven (eight with "Space x4" on a wide screen), 18dp over the bottom margin
	private static CalcPadView openPad(FiiNote note) {
		assertTrue(note.handleKey(1, true));
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", 1);
		Editor editor = note.editor;
		editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)));
		int keys = Math.min(AppSettings.screenHeight, AppSettings.screenWidth) >= 360 * AppSettings.density ? 8 : 7;
		float x = 2.5f * editor.getWidth() / keys, y = note.getMarginBottom() - 18 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (CalcPadView) ((android.view.ViewGroup) note.findViewById(R.id.calp_overlay)).getChildAt(0);
	}

	@Test
	public void padDigitsJoinIntoNumbersAndEqualsTotals() {
		FiiNote note = calcPage();
		CalcPadView pad = openPad(note);
		// AC, then 7, 8, +, 5, =
		boolean wide = pad.getWidth() > pad.getHeight();
		for (int k : wide ? new int[]{0, 4, 5, 15, 13, 23} : new int[]{0, 8, 9, 15, 13, 19}) {
			key(pad, k);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String[] lines = note.editor.getText().toString().split("\n", -1);
		assertEquals("+           78", lines[0]);
		assertEquals("+            5", lines[1]);
		assertEquals(CalcText.separator, lines[2]);
		assertTrue(lines[3], lines[3].matches("\\+ +83(\\.0+)?"));
		assertEquals(83.0, note.calcState.doubleValue(), 1e-9);
	}

	@Test
	public void padKeysTypeCalculatorLines() {
		FiiNote note = calcPage();
		CalcPadView pad = openPad(note);
		Editor editor = note.editor;
		assertEquals(7, note.currentMode);
		assertEquals(View.VISIBLE, note.findViewById(R.id.calp_overlay).getVisibility());
		// AC clears the page; then 7 and 1/x, each key a line of the sheet
		boolean wide = pad.getWidth() > pad.getHeight();
		key(pad, 0);
		key(pad, wide ? 4 : 8);
		assertEquals("+            7", editor.getText().toString());
		assertEquals(0, editor.getText().getSpans(0, editor.length(), LinkInfo.class).length);
		key(pad, wide ? 10 : 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("+            7\n^           -1", editor.getText().toString());
		assertEquals(1 / 7.0, note.calcState.doubleValue(), 1e-9);
	}

	@Test
	public void undoAfterTheLineIsWorkedOutGivesBackTheLineAsTyped() {
		FiiNote note = calcPage();
		assertTrue(note.handleKey(7, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		note.editor.selectAll();
		note.editor.onCreateInputConnection(new EditorInfo()).commitText("12\n", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("+           12\n", note.editor.getText().toString());
		// the toolbar's undo takes back the sign and alignment the sheet put in, not the number
		note.topMenuController.menuGroup.undoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12\n", note.editor.getText().toString());
	}

	@Test
	public void aTagGoesAboveTheSheetWithTheCursor() {
		FiiNote note = calcPage();
		assertTrue(note.handleKey(7, true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Editor editor = note.editor;
		editor.selectAll();
		editor.onCreateInputConnection(new EditorInfo()).commitText("12\n---\n=\n\n7\n---\n=", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		CalcText.insertTag(note, (FiiSpannableStringBuilder) editor.getText(), "a");
		// lines added to the first sheet, then at once a tag for the second, before the lines are worked out
		editor.setSelection(editor.getText().toString().indexOf("12") + 2);
		editor.onCreateInputConnection(new EditorInfo()).commitText("\n1\n2\n3", 1);
		editor.setSelection(editor.getText().toString().indexOf("            7"));
		CalcText.insertTag(note, (FiiSpannableStringBuilder) editor.getText(), "b");
		String t = editor.getText().toString();
		assertTrue(t, t.indexOf("#b") > t.indexOf(CalcText.separator));
	}
}
