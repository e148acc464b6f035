package com.selrara.fiinote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.core.EditorTouchHandlerTest;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.LayoutBlock;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.wxapi.WriteArea;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// Handwriting in the editor (mode 2): strokes on the pad become glyph blocks in the page's text;
// drawn strokes moved and deleted in select mode (4); and the page's thumbnail written when it is saved.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {
	@Before
	public void mountStorage() {
		FiiNoteStartTest.freshInstall();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the input-mode menu: 0 keyboard, 1 handwriting, 2 draw, 3 calculator. */
	private static void pickMode(FiiNote a, int pos) {
		a.topMenuController.showPopupMenu(a.topMenuController.scrollButtons);
		ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, pos, pos);
		idle();
	}

	/** Picks handwriting in the input-mode menu, which opens the pad. */
	private static WriteArea handwrite(FiiNote a) {
		pickMode(a, 1);
		assertEquals(2, a.currentMode);
		return (WriteArea) a.findViewById(R.id.inner_rect);
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	// a tap on one of the pad toolbar's eight slots (laid out when it is drawn)
	private static void tapSlot(View bar, int slot) {
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = bar.getWidth() * (slot + 0.5f) / 8, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static int blocks(CharSequence text) {
		return ((Spanned) text).getSpans(0, text.length(), LayoutBlock.class).length;
	}

	@Test
	public void strokesBecomeGlyphBlocksSavedAndReloaded() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		FiiNote a = c.get();
		WriteArea pad = handwrite(a);
		float h = pad.getHeight();
		// two words: a stroke, a gap, a second stroke
		drag(pad, 40, h * 0.4f, 40, h * 0.8f);
		drag(pad, 90, h * 0.4f, 130, h * 0.8f);
		assertEquals(0, blocks(a.editor.getText()));
		// the pad's OK puts the ink into the text at the cursor
		tapSlot(a.findViewById(R.id.hwtoolbar2), 7);
		assertEquals(2, blocks(a.editor.getText()));
		// a word deleted comes back with undo, as ink
		a.editor.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		assertEquals(1, blocks(a.editor.getText()));
		a.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(2, blocks(a.editor.getText()));
		// and a check box, as the key row's to-do button puts it at the cursor
		a.editor.cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);

		String id = AppSettings.currentNote.id;
		c.pause();
		NoteItem saved = NoteItem.load(NoteStorage.findPage(id, null), 0, false, false);
		assertEquals(2, blocks(saved.text));
		c.stop().destroy();
		AppSettings.currentNote = null;
		FiiNote second = FiiNoteStartTest.start();
		assertEquals(id, AppSettings.currentNote.id);
		// the page opens in the reading view (mode 0) as it is, its glyphs and its check box in the text
		assertEquals(0, second.currentMode);
		assertEquals(2, blocks(second.editor.getText()));
		assertEquals(1, second.editor.getText().getSpans(0, second.editor.length(), ObjectSpan.class).length);
		handwrite(second);
		assertEquals(2, blocks(second.editor.getText()));
	}

	@Test
	public void lockedPadErasesTheStrokeItCrosses() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		WriteArea pad = handwrite(a);
		float h = pad.getHeight();
		drag(pad, 40, h * 0.4f, 40, h * 0.8f);
		drag(pad, 90, h * 0.4f, 130, h * 0.8f);
		View bar = a.findViewById(R.id.hwtoolbar2);
		// the eraser slot locks the ink: a touch then draws a lasso that erases what it crosses
		tapSlot(bar, 2);
		assertTrue(pad.isLocked());
		drag(pad, 20, h * 0.6f, 60, h * 0.6f);
		tapSlot(bar, 7);
		assertEquals(1, blocks(a.editor.getText()));
	}

	private static void togglePalmRejection(FiiNote a) {
		QuickLaunchPanel.openPaintMenu(a, SettingsMenu.editSettingsAction);
		a.findViewById(R.id.paint_palm_check).performClick();
		a.pageScrollFrame.goBack();
		idle();
	}

	@Test
	public void penSetDownWhileThePalmRestsOnThePadWrites() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		togglePalmRejection(a);
		WriteArea pad = handwrite(a);
		float h = pad.getHeight();
		// the palm rests low on the pad, then the pen writes a stroke at its left
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
		p[1].id = 1;
		p[1].toolType = MotionEvent.TOOL_TYPE_STYLUS;
		at[0].x = pad.getWidth() - 40;
		at[0].y = h * 0.9f;
		at[1].x = 40;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP };
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < actions.length; k++) {
			at[1].y = h * (0.4f + 0.1f * Math.min(k, 4));
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, actions[k], k == 0 || k == 6 ? 1 : 2, p, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
		tapSlot(a.findViewById(R.id.hwtoolbar2), 7);
		assertEquals(1, blocks(a.editor.getText()));
		togglePalmRejection(a);
	}

	private static void back(FiiNote a) {
		a.onBackPressed();
		idle();
	}

	@Test
	public void drawAndKeyboardModesCloseThePad() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		View pad = a.findViewById(R.id.overlay);
		handwrite(a);
		assertEquals(View.VISIBLE, pad.getVisibility());
		// draw from the mode menu closes the pad; the first draw shows the one-time help window
		pickMode(a, 2);
		assertEquals(3, a.currentMode);
		assertEquals(View.GONE, pad.getVisibility());
		assertTrue(a.dialogHelper.isShowing());
		// back closes the help, the next back leaves draw mode: no back goes to the pad
		back(a);
		assertEquals(3, a.currentMode);
		back(a);
		assertEquals(0, a.currentMode);
		// keyboard from the mode menu closes the pad too: one back leaves the mode
		handwrite(a);
		pickMode(a, 0);
		assertEquals(1, a.currentMode);
		assertEquals(View.GONE, pad.getVisibility());
		assertFalse(a.editor.inputHandler.isActive());
		back(a);
		assertEquals(0, a.currentMode);
	}

	@Test
	public void padsKeyboardKeyTurnsToTheKeyboard() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		handwrite(a);
		// nothing written: the last key of the pad's row is the keyboard
		tapSlot(a.findViewById(R.id.hwtoolbar2), 7);
		assertEquals(1, a.currentMode);
		assertEquals(View.GONE, a.findViewById(R.id.overlay).getVisibility());
	}

	private static BoxItem last() {
		return (BoxItem) AppSettings.currentNote.layer.tail;
	}

	/** Starts the app on a page with two drawn strokes (y 200 and 330, x 90 to 240). */
	private static ActivityController<FiiNote> twoStrokes() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		c.get().handleKey(3, true);
		idle();
		EditorTouchHandlerTest.choosePen(c.get(), 0, 0xff000000, 4);
		EditorTouchHandlerTest.stroke(c.get().editor, 90, 200, 140, 201, 190, 202, 240, 203);
		EditorTouchHandlerTest.stroke(c.get().editor, 90, 330, 140, 331, 190, 332, 240, 333);
		return c;
	}

	private static void restart(ActivityController<FiiNote> c) throws Exception {
		c.pause().stop().destroy();
		AppSettings.currentNote = null;
		FiiNoteStartTest.start();
	}

	@Test
	public void deleteButtonTakesTheSelectedStrokeOffThePage() throws Exception {
		ActivityController<FiiNote> c = twoStrokes();
		FiiNote a = c.get();
		BoxItem b = last();
		EditorTouchHandlerTest.press(a.editor, 165, 201, 500);
		assertEquals(4, a.currentMode);
		// the select mode's delete button: the selected stroke goes, the other stays, also after a restart
		a.topMenuController.menuGroup.deleteButton.performClick();
		assertEquals(1, AppSettings.currentNote.layer.count);
		assertTrue(AppSettings.currentNote.layer.head == b);
		restart(c);
		assertEquals(1, AppSettings.currentNote.layer.count);
	}

	@Test
	public void heldStrokeFollowsTheFingerAndStaysMovedAfterARestart() throws Exception {
		ActivityController<FiiNote> c = twoStrokes();
		FiiNote a = c.get();
		BoxItem first = (BoxItem) AppSettings.currentNote.layer.head;
		RectF a0 = new RectF(first.bounds);
		// held on the stroke until select mode takes it, then dragged on
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 165, 201, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, a.currentMode);
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_MOVE, 185, 231, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 205, 261, 0));
		assertEquals(a0.left + 40, first.bounds.left, 1);
		assertEquals(a0.top + 60, first.bounds.top, 1);
		// in select mode a drag that starts on the selected stroke moves it again
		EditorTouchHandlerTest.stroke(a.editor, 205, 261, 215, 271, 225, 281);
		assertEquals(a0.left + 60, first.bounds.left, 1);
		restart(c);
		assertEquals(a0.top + 80, ((BoxItem) AppSettings.currentNote.layer.head).bounds.top, 1);
	}

	@Test
	public void fingerDrawsAgainOncePalmRejectionIsTurnedOff() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		a.handleKey(3, true);
		idle();
		int before = AppSettings.currentNote.layer.count;
		// palm rejection on in the drawing settings: a finger draws nothing; off again: it draws
		for (int on = 1; on >= 0; on--) {
			QuickLaunchPanel.openPaintMenu(a, SettingsMenu.editSettingsAction);
			a.findViewById(R.id.paint_palm_check).performClick();
			a.pageScrollFrame.goBack();
			idle();
			EditorTouchHandlerTest.stroke(a.editor, 100, 200 + 50 * on, 150, 202 + 50 * on, 200, 204 + 50 * on);
		}
		assertEquals(before + 1, AppSettings.currentNote.layer.count);
	}

	@Test
	public void textBoxMadeInDrawingWithHandwritingFirstOpensThePad() throws Exception {
		FiiNote a = FiiNoteStartTest.start();
		// "Handwriting first" ticked in the handwriting panel, then a text box made in drawing
		QuickLaunchPanel.openWriteMenu(a, SettingsMenu.editSettingsAction);
		a.findViewById(R.id.hw_first).performClick();
		a.pageScrollFrame.goBack();
		a.handleKey(3, true);
		a.handleKey(5, true);
		idle();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 220, 300, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 220, 300, 0));
		idle();
		assertEquals(View.VISIBLE, a.editor.tableEditor.editBox.getVisibility());
		assertTrue(a.editor.inputHandler.isActive());
	}

	@Test
	public void savingThePageWritesItsThumbnail() throws Exception {
		ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		NoteEntry e = NoteStorage.findPage(AppSettings.currentNote.id, null);
		File thumb = new File(e.getThumbPath());
		assertFalse(thumb.exists());
		c.pause();
		byte[] jpg = Files.readAllBytes(thumb.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// a page without pictures: its text on the page colour, 120 x 80 dp
		assertEquals((int) (120 * AppSettings.density), b.getWidth());
		assertEquals((int) (80 * AppSettings.density), b.getHeight());
		int inked = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Math.abs((b.getPixel(x, y) & 0xff) - (b.getPixel(0, 0) & 0xff)) > 64)
					inked++;
		assertTrue(inked > 20);
	}
}
