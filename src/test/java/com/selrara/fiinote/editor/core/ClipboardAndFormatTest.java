package com.selrara.fiinote.editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.colorpicker.ColorView;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiSizeSpan;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The editor's text jobs from its toolbar: select with a long press, the edit popup's copy, cut
// and paste, and the font menu's style for the text typed next.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardAndFormatTest {

	// a fresh install started from the launcher, in keyboard mode, the page's text selected
	private static FiiNote start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, intent).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && started.get().editor.length() > 0); i++) {
			idle();
			SystemClock.sleep(50);
		}
		FiiNote note = started.get();
		idle();
		assertNull(note.error);
		assertTrue(note.handleKey(1, true));
		idle();
		note.editor.requestFocus();
		note.editor.selectAll();
		return note;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// what the soft keyboard does
	private static void type(Editor editor, CharSequence text) {
		editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle();
	}

	private static void touch(Editor v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// a finger held on the character at offset
	private static void longPress(Editor editor, int offset) {
		float[] p = new float[2];
		editor.setSelection(offset);
		editor.getLayoutSelectionCenter(p);
		touch(editor, MotionEvent.ACTION_DOWN, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(editor, MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
	}

	// taps the toolbar button and picks the item of the popup menu it opens
	private static void menu(android.view.View button, int item) {
		button.performClick();
		idle();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, item, item);
		idle();
	}

	private static String clip(FiiNote note) {
		ClipboardManager cm = (ClipboardManager) note.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void longPressSelectsAndTheEditPopupCopiesCutsAndPastes() {
		FiiNote note = start();
		Editor editor = note.editor;
		MenuScrollView bar = note.topMenuController.menuGroup;
		type(editor, "alpha beta gamma");
		assertNull(bar.textMoreCube);
		// a long press selects the word; the bar turns into the selection bar (copy, text format, align)
		longPress(editor, 8);
		assertEquals("beta", editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString());
		assertNotNull(bar.textMoreCube);
		// its copy button's popup: copy, cut, paste
		menu(bar.pasteButton, 0);
		assertEquals("beta", clip(note));
		assertEquals("alpha beta gamma", editor.getText().toString());
		editor.setSelection(0, 6);
		menu(bar.pasteButton, 1);
		assertEquals("alpha ", clip(note));
		assertEquals("beta gamma", editor.getText().toString());
		// paste opens the clipboard menu
		editor.setSelection(4, 5);
		menu(bar.pasteButton, 2);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals("betaalpha gamma", editor.getText().toString());
		// without a selection the paste button pastes
		editor.setSelection(editor.length());
		bar.pasteButton.performClick();
		idle();
		assertEquals("betaalpha gammaalpha ", editor.getText().toString());
	}

	@Test
	public void theFloatingBarOfALongPressedWordGoesOnceTheSelectionEnds() {
		FiiNote note = start();
		Editor editor = note.editor;
		type(editor, "alpha beta gamma");
		longPress(editor, 8);
		assertEquals(13, note.topMenu3.getMenuId());
		// the cursor put elsewhere (a tap, an arrow key)
		editor.setSelection(14);
		idle();
		assertEquals(-1, note.topMenu3.getMenuId());
	}

	@Test
	public void selectedStrokesAreCopiedCutAndPasted() throws Exception {
		FiiNote note = start();
		Editor editor = note.editor;
		MenuScrollView bar = note.topMenuController.menuGroup;
		note.handleKey(3, true);
		idle();
		EditorTouchHandlerTest.stroke(editor, 90, 200, 140, 201, 190, 202, 240, 203);
		int count = AppSettings.currentNote.layer.count;
		// a long press on the stroke selects it (mode 4); the edit popup copies it into the clip
		EditorTouchHandlerTest.press(editor, 165, 201, 500);
		assertEquals(4, note.currentMode);
		File clipFile = new File(StoragePaths.getTempPath() + "clip/clip.ncl");
		menu(bar.pasteButton, 0);
		for (int i = 0; i < 2400 && !clipFile.exists(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(clipFile.exists());
		assertEquals(count, AppSettings.currentNote.layer.count);
		// paste (the clipboard menu) puts a copy on the page
		menu(bar.pasteButton, 2);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(count + 1, AppSettings.currentNote.layer.count);
		// the select button's menu: send to back, bring to front, select all
		NoteItem picked = editor.selection.getLastSelected();
		menu(bar.selectButton, 3);
		assertSame(picked, AppSettings.currentNote.layer.head);
		menu(bar.selectButton, 2);
		assertSame(picked, AppSettings.currentNote.layer.tail);
		menu(bar.selectButton, 0);
		assertEquals(count + 1, editor.selection.getCount());
		// cut takes the selection off the page
		clipFile.delete();
		menu(bar.pasteButton, 1);
		assertEquals(0, AppSettings.currentNote.layer.count);
		for (int i = 0; i < 2400 && !clipFile.exists(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(clipFile.exists());
	}

	@Test
	public void fontMenuStylesTheTextTypedNext() {
		FiiNote note = start();
		Editor editor = note.editor;
		MenuScrollView bar = note.topMenuController.menuGroup;
		type(editor, "plain ");
		font(bar, R.id.bold_w);
		type(editor, "bo");
		type(editor, "ld");
		font(bar, R.id.italic_w);
		type(editor, "both");
		font(bar, R.id.bold_w);
		font(bar, R.id.italic_w);
		type(editor, " end");
		Spanned t = editor.getText();
		assertEquals("plain boldboth end", t.toString());
		FiiBoldSpan[] bold = t.getSpans(0, t.length(), FiiBoldSpan.class);
		assertEquals(1, bold.length);
		assertEquals(6, t.getSpanStart(bold[0]));
		assertEquals(14, t.getSpanEnd(bold[0]));
		FiiItalicSpan[] italic = t.getSpans(0, t.length(), FiiItalicSpan.class);
		assertEquals(1, italic.length);
		assertEquals(10, t.getSpanStart(italic[0]));
		assertEquals(14, t.getSpanEnd(italic[0]));
		// a size of the menu: the text typed next is drawn 1.5 times as large
		font(bar, R.id.x15);
		type(editor, " big");
		FiiSizeSpan[] size = editor.getText().getSpans(0, editor.length(), FiiSizeSpan.class);
		assertEquals(1, size.length);
		assertEquals(18, editor.getText().getSpanStart(size[0]));
		assertEquals(1.5f, size[0].getSizeChange(), 0);
	}

	// a button of the font menu (the font size cube's popup)
	private static void font(MenuScrollView bar, int id) {
		bar.fontSizeCube.performClick();
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}
	// the shot's pixels under the text from start to end (one line) that are painted over the see-through page
	private static int shaded(Editor editor, int start, int end) {
		Bitmap b = EditorTouchHandlerTest.shot(editor);
		Layout l = editor.getLayout();
		int line = l.getLineForOffset(start), n = 0;
		for (int y = l.getLineTop(line); y < l.getLineBottom(line); y++)
			for (int x = (int) l.getPrimaryHorizontal(start); x < l.getPrimaryHorizontal(end); x++)
				if ((b.getPixel((int) ((x + editor.getTotalPaddingLeft()) * editor.zoom), (int) ((y + editor.getTotalPaddingTop()) * editor.zoom)) >>> 24) != 0)
					n++;
		return n;
	}

	@Test
	public void aLongPressedWordIsHighlighted() {
		FiiNote note = start();
		Editor editor = note.editor;
		type(editor, "alpha beta gamma");
		int before = shaded(editor, 6, 10);
		longPress(editor, 8);
		assertTrue(shaded(editor, 6, 10) > 2 * before);
	}

	@Test
	public void highlightSwatchOfTheColourPopupHighlightsTheSelection() {
		FiiNote note = start();
		Editor editor = note.editor;
		type(editor, "alpha beta gamma");
		editor.setSelection(6, 10);
		idle();
		// a colour cube tapped twice opens the colour popup; its highlight swatch marks the word
		android.view.ViewGroup row = (android.view.ViewGroup) note.topMenuController.menuGroup.textMoreCube.getParent();
		row.getChildAt(row.getChildCount() - 1).performClick();
		row.getChildAt(row.getChildCount() - 1).performClick();
		idle();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ColorView swatch = (ColorView) popup.getContentView().findViewWithTag("15");
		assertEquals(AppSettings.load(note).highlightColor, swatch.getColor());
		swatch.performClick();
		popup.dismiss();
		idle();
		FiiHighlightSpan[] marked = editor.getText().getSpans(0, editor.length(), FiiHighlightSpan.class);
		assertEquals(1, marked.length);
		assertEquals(6, editor.getText().getSpanStart(marked[0]));
		assertEquals(10, editor.getText().getSpanEnd(marked[0]));
	}
}
