package com.selrara.fiinote.editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiAlignmentSpan;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.text.FiiSizeSpan;
import com.selrara.fiinote.text.FiiStrikethroughSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.ObjectSpan;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The editor view as FiiNote builds it: typing in keyboard mode, formatting, text boxes, undo,
// clipboard, links and find in page.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	private static FiiNote start(int mode) {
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
		idle();
		assertNull(note.error);
		assertTrue(note.handleKey(mode, true));
		idle();
		// the tap that puts the cursor in the editor; typing starts over the page's text
		note.editor.requestFocus();
		note.editor.selectAll();
		return note;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// what the soft keyboard does
	private static void type(View view, CharSequence text) {
		InputConnection ic = view.onCreateInputConnection(new EditorInfo());
		ic.commitText(text, 1);
		idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// a tap, and the half second before the next touch (scrolls it started come to rest)
	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static <T> T one(Spanned text, int s, int e, Class<T> kind) {
		T[] spans = text.getSpans(s, e, kind);
		assertEquals(kind.getSimpleName(), 1, spans.length);
		assertEquals(s, text.getSpanStart(spans[0]));
		assertEquals(e, text.getSpanEnd(spans[0]));
		return spans[0];
	}

	// the format buttons (bold_w, italic_w...) call the cursor helper on the selection
	private static Editor select(FiiNote note, int s, int e) {
		note.editor.setSelection(s, e);
		idle();
		return note.editor;
	}

	@Test
	public void typedAndFormattedTextIsSavedAndReloaded() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "bold ital under strike sup sub red big\ncentred");
		assertEquals("bold ital under strike sup sub red big\ncentred", editor.getText().toString());
		assertTrue(select(note, 0, 4).cursorHelper.applyBold());
		assertTrue(select(note, 5, 9).cursorHelper.applyItalic());
		assertTrue(select(note, 10, 15).cursorHelper.applyUnderline());
		assertTrue(select(note, 16, 22).cursorHelper.toggleStrike());
		assertTrue(select(note, 23, 26).cursorHelper.setScript(1));
		assertTrue(select(note, 27, 30).cursorHelper.setScript(2));
		editor.cursorHelper.applyColor((FiiSpannableStringBuilder) editor.getText(), 31, 34, 0xFFFF0000, false);
		editor.setSelection(35, 38);
		editor.cursorHelper.setZoom(150);
		editor.setSelection(40, 40);
		assertTrue(editor.cursorHelper.setAlignment(Layout.Alignment.ALIGN_CENTER));

		note.saveState(true);
		NoteItem saved = AppSettings.currentNote;
		NoteItem n = NoteItem.open(saved.folder, saved.id, new File(saved.getFilePath()), -1, false, false);
		assertNotNull(n);
		Spanned t = n.text;
		assertEquals(editor.getText().toString(), t.toString());
		one(t, 0, 4, FiiBoldSpan.class);
		one(t, 5, 9, FiiItalicSpan.class);
		one(t, 10, 15, FiiUnderlineSpan.class);
		one(t, 16, 22, FiiStrikethroughSpan.class);
		FiiScaleSpan[] scripts = t.getSpans(0, t.length(), FiiScaleSpan.class);
		assertEquals(2, scripts.length);
		assertEquals(1, t.getSpans(23, 26, FiiScaleSpan.class)[0].script);
		assertEquals(2, t.getSpans(27, 30, FiiScaleSpan.class)[0].script);
		assertEquals(0xFFFF0000, one(t, 31, 34, ColorSpan.class).getForegroundColor());
		assertEquals(1.5f, one(t, 35, 38, FiiSizeSpan.class).getSizeChange(), 1e-6);
		assertEquals(Layout.Alignment.ALIGN_CENTER, one(t, 39, 46, FiiAlignmentSpan.class).getAlignment());
	}

	@Test
	public void checkBoxLineIsTickedByATapInKeyboardMode() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "call the bank");
		editor.setSelection(0);
		// what the toolbar's todo button puts at the cursor
		editor.cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);
		idle();
		ObjectSpan box = editor.getText().getSpans(0, 1, ObjectSpan.class)[0];
		Layout l = editor.getLayout();
		float x = (l.getPrimaryHorizontal(0) + l.getPrimaryHorizontal(1)) / 2 + editor.getTotalPaddingLeft() - editor.getScrollX();
		float y = (l.getLineTop(0) + l.getLineBottom(0)) / 2f + editor.getTotalPaddingTop() - editor.getScrollY();
		tap(editor, x, y);
		assertTrue(box.isChecked());
	}

	@Test
	public void checkBoxIsTickedByATapOnItsLeftHalfWhileDrawing() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "call the bank");
		editor.setSelection(0);
		editor.cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);
		note.handleKey(3, true);
		idle();
		ObjectSpan box = editor.getText().getSpans(0, 1, ObjectSpan.class)[0];
		Layout l = editor.getLayout();
		float x = l.getPrimaryHorizontal(0) + 3 + editor.getTotalPaddingLeft() - editor.getScrollX();
		float y = (l.getLineTop(0) + l.getLineBottom(0)) / 2f + editor.getTotalPaddingTop() - editor.getScrollY();
		tap(editor, x, y);
		assertTrue(box.isChecked());
	}

	@Test
	public void tapAtALineStartInTextBoxModePutsTheCursorThere() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "call the bank");
		note.handleKey(5, true);
		idle();
		Layout l = editor.getLayout();
		float x = l.getPrimaryHorizontal(0) + 3 + editor.getTotalPaddingLeft() - editor.getScrollX();
		float y = (l.getLineTop(0) + l.getLineBottom(0)) / 2f + editor.getTotalPaddingTop() - editor.getScrollY();
		tap(editor, x, y);
		assertEquals(0, editor.getSelectionStart());
	}

	@Test
	public void holdOnALinkInTextBoxModeOpensIt() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "call 5551234");
		editor.setSelection(5, 12);
		editor.textSelection.popupCallback.onItemClick(5);
		idle();
		note.findViewById(R.id.ok).performClick();
		idle();
		note.handleKey(5, true);
		idle();
		// a hold on the number in text box mode dials it
		longPress(editor, 8);
		idle();
		Intent opened = shadowOf(note).getNextStartedActivity();
		assertEquals("tel:5551234", opened.getDataString());
	}

	@Test
	public void holdOnAWordInATextBoxSelectsIt() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "a page");
		note.handleKey(5, true);
		idle();
		tap(editor, 220, 160);
		TextBox box = editor.tableEditor.editBox;
		type(box, "In a box");
		touch(editor, MotionEvent.ACTION_DOWN, 225, 160);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(editor, MotionEvent.ACTION_UP, 225, 160);
		idle();
		// the word held is selected and the selection bar shows
		assertTrue(box.getSelectionEnd() > box.getSelectionStart());
		assertEquals(View.VISIBLE, note.findViewById(R.id.cmd_bar).getVisibility());
	}

	@Test
	public void superscriptIsSmallerThanTheTextAroundIt() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "mmmm");
		assertTrue(select(note, 2, 4).cursorHelper.setScript(1));
		Layout l = editor.getLayout();
		float plain = l.getPrimaryHorizontal(2) - l.getPrimaryHorizontal(0);
		assertTrue(l.getPrimaryHorizontal(4) - l.getPrimaryHorizontal(2) < plain * 0.9f);
	}

	@Test
	public void superscriptChosenAfterSubscriptAtTheCursorTakesTheTextTypedNext() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "xy");
		assertTrue(select(note, 1, 1).cursorHelper.setScript(2));
		assertTrue(editor.cursorHelper.setScript(1));
		type(editor, "2");
		assertEquals(1, one(editor.getText(), 1, 2, FiiScaleSpan.class).script);
	}

	@Test
	public void textBoxIsCreatedTypedAndMoved() {
		FiiNote note = start(5);
		Editor editor = note.editor;
		tap(editor, 200, 300);
		TextBox box = editor.tableEditor.editBox;
		assertEquals(View.VISIBLE, box.getVisibility());
		type(box, "In a box");
		TextItem item = (TextItem) editor.tableEditor.selected;
		assertEquals("In a box", item.text.toString());
		editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888))); // the open box drawn
		// a tap elsewhere on the screen puts the box on the page
		tap(editor, 300, 380);
		assertTrue(AppSettings.currentNote.layer.contains(item));
		float left = item.bounds.left, top = item.bounds.top;
		// a tap on it selects it, a drag from it moves it (from where the drag passes the slop)
		NoteItem page = AppSettings.currentNote;
		float scale = page.getScale(note.viewWidth), d = AppSettings.density;
		float x = (item.bounds.centerX() + page.getLeftMargin() * d) * scale + 14 * d - editor.getScrollX();
		float y = (item.bounds.centerY() - page.getTopOffset()) * scale - editor.getScrollY();
		tap(editor, x, y);
		assertSame(item, editor.tableEditor.selected);
		touch(editor, MotionEvent.ACTION_DOWN, x, y);
		touch(editor, MotionEvent.ACTION_MOVE, x + 40, y + 60);
		touch(editor, MotionEvent.ACTION_MOVE, x + 80, y + 120);
		touch(editor, MotionEvent.ACTION_UP, x + 80, y + 120);
		idle();
		assertEquals(left + 40 / scale, item.bounds.left, 1);
		assertEquals(top + 60 / scale, item.bounds.top, 1);
		// the box and where it went are kept with the page
		note.saveState(true);
		NoteItem n = NoteItem.open(page.folder, page.id, new File(page.getFilePath()), -1, false, false);
		TextItem kept = (TextItem) n.layer.head;
		assertEquals("In a box", kept.text.toString());
		assertEquals(item.bounds.left, kept.bounds.left, 1);
		assertEquals(item.bounds.top, kept.bounds.top, 1);
	}

	@Test
	public void textBoxFormattedFromTheSelectionBarKeepsItsFormatWithThePage() {
		FiiNote note = start(5);
		Editor editor = note.editor;
		tap(editor, 30, 300);
		TextBox box = editor.tableEditor.editBox;
		type(box, "In a box here");
		// selected in the box: the selection bar's text format popup makes it bold, its last colour cube colours it
		com.selrara.fiinote.editor.topmenu.MenuScrollView bar = note.topMenuController.menuGroup;
		box.setSelection(5, 8);
		idle();
		bar.textMoreCube.performClick();
		idle();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bold_w).performClick();
		box.setSelection(9, 13);
		idle();
		android.view.ViewGroup row = (android.view.ViewGroup) bar.textMoreCube.getParent();
		row.getChildAt(row.getChildCount() - 1).performClick();
		idle();
		int colour = ((ColorSpan) box.getText().getSpans(9, 13, ColorSpan.class)[0]).getForegroundColor();
		tap(editor, 300, 500);
		// the page saved and read back: the box has its bold and coloured words
		note.saveState(true);
		NoteItem page = AppSettings.currentNote;
		Spanned kept = ((TextItem) NoteItem.open(page.folder, page.id, new File(page.getFilePath()), -1, false, false).layer.tail).text;
		assertEquals("In a box here", kept.toString());
		one(kept, 5, 8, FiiBoldSpan.class);
		assertEquals(colour, one(kept, 9, 13, ColorSpan.class).getForegroundColor());
	}

	@Test
	public void fontMenuStylesTheTextTypedInATextBox() {
		FiiNote note = start(5);
		tap(note.editor, 30, 450);
		TextBox box = note.editor.tableEditor.editBox;
		type(box, "plain ");
		// the font menu's bold on, "bold" typed, bold off again, " end" typed
		com.selrara.fiinote.editor.topmenu.MenuScrollView bar = note.topMenuController.menuGroup;
		for (String typed : new String[] { "bold", " end" }) {
			bar.fontSizeCube.performClick();
			idle();
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bold_w).performClick();
			idle();
			type(box, typed);
		}
		assertEquals("plain bold end", box.getText().toString());
		one(box.getText(), 6, 10, FiiBoldSpan.class);
	}

	@Test
	public void ctrlBOfAKeyboardInATextBoxTurnsBoldOnAndOffForTheTextTypedNext() {
		FiiNote note = start(5);
		tap(note.editor, 30, 450);
		TextBox box = note.editor.tableEditor.editBox;
		type(box, "plain ");
		for (String typed : new String[] { "bold", " end" }) {
			long t = SystemClock.uptimeMillis();
			box.dispatchKeyEvent(new android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_B, 0, android.view.KeyEvent.META_CTRL_ON));
			idle();
			type(box, typed);
		}
		assertEquals("plain bold end", box.getText().toString());
		one(box.getText(), 6, 10, FiiBoldSpan.class);
	}

	@Test
	public void textBoxSelectionBarGivesWayToTheUndoBarOnceTheSelectionEnds() {
		FiiNote note = start(5);
		tap(note.editor, 30, 380);
		TextBox box = note.editor.tableEditor.editBox;
		type(box, "In a box");
		com.selrara.fiinote.editor.topmenu.MenuScrollView bar = note.topMenuController.menuGroup;
		box.setSelection(0, 2);
		idle();
		assertNotNull(bar.textMoreCube);
		// the cursor put back in the box: the bar offers undo again, which takes the typing back
		box.setSelection(box.length());
		idle();
		bar.undoButton.performClick();
		idle();
		assertEquals("", box.getText().toString());
	}

	@Test
	public void textCutInATextBoxIsPastedIntoTheBox() {
		FiiNote note = start(5);
		tap(note.editor, 200, 300);
		TextBox box = note.editor.tableEditor.editBox;
		type(box, "In a box");
		String page = note.editor.getText().toString();
		// the edit popup's cut, then the paste button at the box's end
		com.selrara.fiinote.editor.topmenu.MenuScrollView bar = note.topMenuController.menuGroup;
		box.setSelection(0, 3);
		idle();
		bar.pasteButton.performClick();
		idle();
		((android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		idle();
		box.setSelection(box.length());
		bar.pasteButton.performClick();
		idle();
		assertEquals("a boxIn ", box.getText().toString());
		assertEquals(page, note.editor.getText().toString());
	}

	@Test
	public void typedAddressBecomesLinkFromTheSelectionBar() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "\n\n\n\nsee https://example.org/x now");
		// a long press on the address selects a word of it; the release shows the selection bar
		longPress(editor, 18);
		idle();
		assertEquals(View.VISIBLE, note.findViewById(R.id.cmd_bar).getVisibility());
		// scrolled, the page is drawn without it; it comes back once the selection stays put
		editor.scrollTo(0, 10);
		editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(note.findViewById(R.id.cmd_bar).getVisibility() != View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, note.findViewById(R.id.cmd_bar).getVisibility());
		// its link button offers the address found there; "hyperlink" opens the link panel with it
		note.findViewById(R.id.cmd_cancel_txt).performClick();
		idle();
		android.widget.ListView menu = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("https://example.org/x", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 1, 1);
		idle();
		note.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("https://example.org/x", one(editor.getText(), 8, 29, LinkInfo.class).linkData);
	}

	@Test
	public void plainWordBecomesLinkFromTheSelectionBar() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "\n\n\n\nsee word now");
		// a long press on the word selects it; the selection bar's link button, then "hyperlink"
		longPress(editor, 10);
		idle();
		note.findViewById(R.id.cmd_cancel_txt).performClick();
		idle();
		android.widget.ListView menu = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 0, 0);
		idle();
		// the link panel opens for the word with an address to complete; ok makes the word a link
		note.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("https://" + AppSettings.serverHost, one(editor.getText(), 8, 12, LinkInfo.class).linkData);
	}

	@Test
	public void lowerOfTwoTextBoxesIsDragged() {
		FiiNote note = start(5);
		Editor editor = note.editor;
		TextItem[] boxes = new TextItem[2];
		for (int i = 0; i < 2; i++) {
			tap(editor, 200, 260 + 120 * i);
			type(editor.tableEditor.editBox, "Box " + i);
			boxes[i] = (TextItem) editor.tableEditor.selected;
			tap(editor, 300, 500);
		}
		// the first box lies under the second; selected, a drag from it moves it alone
		NoteItem page = AppSettings.currentNote;
		float scale = page.getScale(note.viewWidth), d = AppSettings.density;
		float x = (boxes[0].bounds.centerX() + page.getLeftMargin() * d) * scale + 14 * d - editor.getScrollX();
		float y = (boxes[0].bounds.centerY() - page.getTopOffset()) * scale - editor.getScrollY();
		float left = boxes[0].bounds.left, other = boxes[1].bounds.left;
		tap(editor, x, y);
		assertSame(boxes[0], editor.tableEditor.selected);
		touch(editor, MotionEvent.ACTION_DOWN, x, y);
		touch(editor, MotionEvent.ACTION_MOVE, x + 40, y);
		touch(editor, MotionEvent.ACTION_MOVE, x + 80, y);
		touch(editor, MotionEvent.ACTION_UP, x + 80, y);
		idle();
		assertEquals(left + 40 / scale, boxes[0].bounds.left, 1);
		assertEquals(other, boxes[1].bounds.left, 0);
	}

	@Test
	public void undoAndRedoTypingAndFormatting() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		String before = editor.getText().toString();
		type(editor, "first");
		note.historyManager.resetLastTime();
		assertTrue(select(note, 0, 5).cursorHelper.applyBold());
		assertEquals(1, editor.getText().getSpans(0, 5, FiiBoldSpan.class).length);
		note.historyManager.undo();
		assertEquals(0, editor.getText().getSpans(0, 5, FiiBoldSpan.class).length);
		note.historyManager.undo();
		assertEquals(before, editor.getText().toString());
		note.historyManager.redo();
		assertEquals("first", editor.getText().toString());
		note.historyManager.redo();
		assertEquals(1, editor.getText().getSpans(0, 5, FiiBoldSpan.class).length);
	}

	// " call the bank" behind a check box, centred, over a line "next"
	private static Editor centredCheckBoxLine(FiiNote note) {
		Editor editor = note.editor;
		type(editor, " call the bank\nnext");
		editor.setSelection(0);
		editor.cursorHelper.insertText(SpanUtils.withSpan("\ufffc", new ObjectSpan(0, null)), false, true);
		assertTrue(editor.cursorHelper.setAlignment(Layout.Alignment.ALIGN_CENTER));
		return editor;
	}

	// a long press on the text at this offset, released
	private static void longPress(Editor editor, int offset) {
		float[] p = new float[2];
		editor.setSelection(offset);
		editor.getLayoutSelectionCenter(p);
		touch(editor, MotionEvent.ACTION_DOWN, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		touch(editor, MotionEvent.ACTION_UP, p[0], p[1]);
	}

	@Test
	public void undoOfBoldOnACentredCheckBoxLineKeepsTheBoxAndTheCentring() {
		FiiNote note = start(1);
		Editor editor = centredCheckBoxLine(note);
		note.historyManager.resetLastTime();
		assertTrue(select(note, 0, 10).cursorHelper.applyBold());
		// the top bar's undo (back once the selection ends) takes the bold away, and only the bold
		select(note, 10, 10);
		note.topMenuController.menuGroup.undoButton.performClick();
		idle();
		Spanned t = editor.getText();
		assertEquals(0, t.getSpans(0, t.length(), FiiBoldSpan.class).length);
		one(t, 0, 1, ObjectSpan.class);
		assertEquals(Layout.Alignment.ALIGN_CENTER, one(t, 0, 16, FiiAlignmentSpan.class).getAlignment());
	}

	@Test
	public void noFormatOnPartOfACentredCheckBoxLineKeepsTheBoxAndTheCentring() {
		FiiNote note = start(1);
		Editor editor = centredCheckBoxLine(note);
		assertTrue(select(note, 6, 10).cursorHelper.applyBold());
		// the selection bar's text format popup: no format
		select(note, 0, 10);
		com.selrara.fiinote.editor.topmenu.MenuScrollView bar = note.topMenuController.menuGroup;
		bar.textMoreCube.performClick();
		idle();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.noformat_w).performClick();
		idle();
		Spanned t = editor.getText();
		assertEquals(0, t.getSpans(0, t.length(), FiiBoldSpan.class).length);
		one(t, 0, 1, ObjectSpan.class);
		// the centring is the whole line's, and stays
		one(t, 0, 16, FiiAlignmentSpan.class);
	}

	@Test
	public void undoOfSubscriptOverASuperscriptGivesTheSuperscriptBack() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "x2 y");
		assertTrue(select(note, 1, 2).cursorHelper.setScript(1));
		select(note, 4, 4);
		type(editor, "z");
		note.historyManager.resetLastTime();
		// the selection bar's text format popup: subscript in place of the superscript, then undo
		select(note, 1, 2);
		note.topMenuController.menuGroup.textMoreCube.performClick();
		idle();
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.xb_w).performClick();
		idle();
		assertEquals(2, one(editor.getText(), 1, 2, FiiScaleSpan.class).script);
		note.historyManager.undo();
		assertEquals(1, one(editor.getText(), 1, 2, FiiScaleSpan.class).script);
	}

	@Test
	public void clipboardLinkAndFindInPage() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "one two three");
		editor.setSelection(4, 8);
		note.setLocked(false);
		assertEquals("one three", editor.getText().toString());
		editor.setSelection(0);
		editor.onTextContextMenuItem(android.R.id.paste);
		assertEquals("two one three", editor.getText().toString());
		editor.setSelection(0, 3);
		note.setLocked(true);
		editor.setSelection(editor.length());
		editor.onTextContextMenuItem(android.R.id.paste);
		assertEquals("two one threetwo", editor.getText().toString());

		// insert link: the link panel for "one", address typed, ok
		editor.setSelection(4, 7);
		editor.textSelection.popupCallback.onItemClick(1);
		idle();
		((EditText) note.findViewById(R.id.text)).setText("https://example.org/a");
		note.findViewById(R.id.ok).performClick();
		idle();
		Spanned t = editor.getText();
		LinkInfo link = one(t, 4, 7, LinkInfo.class);
		assertEquals("https://example.org/a", link.linkData);
		note.saveState(true);
		NoteItem saved = AppSettings.currentNote;
		Spanned reloaded = NoteItem.open(saved.folder, saved.id, new File(saved.getFilePath()), -1, false, false).text;
		assertEquals("https://example.org/a", one(reloaded, 4, 7, LinkInfo.class).linkData);
		// a long press on the link opens it
		shadowOf(note).clearNextStartedActivities();
		longPress(editor, 5);
		Intent opened = shadowOf(note).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/a", opened.getDataString());

		// find in page selects the match
		com.selrara.fiinote.search.SearchHelper.find(note, 0, 0, "three", 0, false);
		idle();
		assertEquals(8, editor.getSelectionStart());
		assertEquals(13, editor.getSelectionEnd());
	}

	@Test
	public void undoOfALinkMadeInTheLinkPanelTakesItOffAndRedoPutsItBackOnce() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "alpha beta");
		note.historyManager.resetLastTime();
		// insert link: the link panel for "alpha", address typed, ok
		editor.setSelection(0, 5);
		editor.textSelection.popupCallback.onItemClick(1);
		idle();
		((EditText) note.findViewById(R.id.text)).setText("https://example.org/a");
		note.findViewById(R.id.ok).performClick();
		idle();
		one(editor.getText(), 0, 5, LinkInfo.class);
		note.topMenuController.menuGroup.undoButton.performClick();
		idle();
		assertEquals(0, editor.getText().getSpans(0, editor.length(), LinkInfo.class).length);
		note.topMenuController.menuGroup.redoButton.performClick();
		idle();
		one(editor.getText(), 0, 5, LinkInfo.class);
	}

	@Test
	public void theLinkPanelOfNewWordsShowsNoRemoveButton() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "alpha beta");
		// insert link: the link panel for "alpha" has no link to remove yet
		editor.setSelection(0, 5);
		editor.textSelection.popupCallback.onItemClick(1);
		idle();
		assertEquals(View.GONE, note.findViewById(R.id.remove).getVisibility());
	}

	@Test
	public void scrolledPageShowsItsTextAndTheOpenBoxWithItsHandleInTextBoxMode() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		// a long page, scrolled down by the typing
		type(editor, new String(new char[60]).replace("\0", "line\n"));
		note.handleKey(5, true);
		idle();
		tap(editor, 200, 300);
		type(editor.tableEditor.editBox, "WWWW");
		assertTrue(editor.getScrollY() > 500);
		Bitmap shot = EditorTouchHandlerTest.shot(editor);
		// above the bars: the lines of text, the handle of the box just opened, and the box's text
		// (right of the page's lines and left of the text box button)
		int text = 0, handle = 0, box = 0;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < 340; y++) {
				boolean dark = (shot.getPixel(x, y) & 0xffe0e0e0) == 0xff000000;
				text += dark ? 1 : 0;
				box += dark && x >= 150 && x < 235 ? 1 : 0;
				handle += shot.getPixel(x, y) == ThemeColors.handleColor ? 1 : 0;
			}
		assertTrue(String.valueOf(text), text > 300);
		assertTrue(String.valueOf(handle), handle > 300);
		assertTrue(String.valueOf(box), box > 50);
	}

	@Test
	public void contactLinkKeepsItsScheme() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "call 5551234");
		// insert link, contact, for the number: the panel holds it as a phone address; ok
		editor.setSelection(5, 12);
		editor.textSelection.popupCallback.onItemClick(5);
		idle();
		assertTrue(note.findViewById(R.id.tel).isSelected());
		note.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("tel:5551234", one(editor.getText(), 5, 12, LinkInfo.class).linkData);
	}

	// settings, advanced: the click-to-edit choice
	static void clickToEdit(FiiNote note, int choice) {
		note.pageScrollFrame.showLayout(R.layout.nest_menu_usage_layout, true, true, null, false);
		new com.selrara.fiinote.leftmenu.LeftMenuSettingsPanel(note);
		((android.widget.Spinner) note.findViewById(R.id.click_to_edit)).setSelection(choice);
		idle();
		note.pageScrollFrame.closeMenu(true);
	}

	@Test
	public void aLinkInsertedWhileDrawingGoesOnInTheModeClickToEditNames() {
		FiiNote note = start(1);
		type(note.editor, "one two three");
		clickToEdit(note, 1); // click to edit with handwriting
		// while drawing, an address put in at the start of the page: writing goes on by hand
		note.handleKey(3, true);
		note.editor.setSelection(0);
		note.editor.textSelection.popupCallback.onItemClick(1);
		idle();
		((EditText) note.findViewById(R.id.text)).setText("https://example.org/a");
		note.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(2, note.currentMode);
	}

	@Test
	public void holdInTheReadingViewSelectsTheWordHeld() {
		FiiNote note = start(1);
		type(note.editor, "alpha beta gamma");
		clickToEdit(note, 3); // hold to edit with the keyboard
		// in the reading view, a hold on "beta" starts typing with the word selected
		note.handleKey(0, true);
		idle();
		longPress(note.editor, 8);
		idle();
		assertEquals(1, note.currentMode);
		assertEquals(6, note.editor.getSelectionStart());
		assertEquals(10, note.editor.getSelectionEnd());
	}

	@Test
	public void fileLinkSavedIntoTheFolderPicked() throws Exception {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "one two three");
		AppSettings.rootDir = com.selrara.fiinote.storage.StoragePaths.externalDir; // the storage the pages are in
		File file = new File(AppSettings.currentNote.getDir(), "attach/a.txt");
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), "memo".getBytes());
		// the link panel for "two" with the file's address makes it a file link
		editor.setSelection(4, 7);
		editor.textSelection.popupCallback.onItemClick(1);
		idle();
		((EditText) note.findViewById(R.id.text)).setText("file://" + file.getAbsolutePath());
		note.findViewById(R.id.ok).performClick();
		idle();
		// a long press on it where no app views the file shows its menu: select, copy, cut, save;
		// save asks for a folder
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		longPress(editor, 5);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(false);
		android.widget.ListView menu = (android.widget.ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 3, 3);
		idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		File dir = new File(Environment.getExternalStorageDirectory(), "picked");
		dir.mkdirs();
		shadowOf(note).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(dir)));
		idle();
		assertEquals("memo", new String(java.nio.file.Files.readAllBytes(new File(dir, "a.txt").toPath())));
		// where an app views the file, a long press on the link opens it there, through the app's file provider
		longPress(editor, 5);
		Intent opened = shadowOf(note).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(com.selrara.fiinote.widgets.ViewUtils.getUri(note, file), opened.getData());
	}

	@Test
	public void whileAStrokeIsDrawnOnAScrolledPageItsTextStaysShown() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, new String(new char[60]).replace("\0", "line\n"));
		note.handleKey(3, true);
		idle();
		assertTrue(editor.getScrollY() > 500);
		EditorTouchHandlerTest.choosePen(note, 0, 0xffe51c23, 4);
		// the page as it shows while the pen is down, and once it is lifted
		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		touch(editor, MotionEvent.ACTION_MOVE, 250, 106);
		Bitmap shot = EditorTouchHandlerTest.shot(editor);
		touch(editor, MotionEvent.ACTION_UP, 250, 106);
		idle();
		Bitmap page = EditorTouchHandlerTest.shot(editor);
		// the lines of text left of the stroke stay in place
		int moved = 0;
		for (int x = 0; x < 90; x++)
			for (int y = 0; y < 340; y++)
				moved += shot.getPixel(x, y) != page.getPixel(x, y) ? 1 : 0;
		assertEquals(0, moved);
	}

	@Test
	public void aLongPageDraggedUpInTheReadingViewShowsItsLowerLines() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, "Long page" + new String(new char[40]).replace("\0", "\nLine"));
		note.handleKey(0, true);
		editor.scrollToLine(0, true);
		idle();
		Bitmap before = EditorTouchHandlerTest.shot(editor);
		// a slow finger drag up on the text
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 200, 350 - i * 30, 0);
			editor.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
		assertTrue(editor.getScrollY() > 200);
		// the picture shown is the page at its new place, not the one before the drag
		Bitmap shown = EditorTouchHandlerTest.shot(editor);
		editor.redraw();
		assertTrue(!shown.sameAs(before) && shown.sameAs(EditorTouchHandlerTest.shot(editor)));
	}

	// the left edge of the text drawn right of the page's lines, from y 150 to 240
	private static int textLeft(Bitmap shot) {
		for (int x = 80; x < shot.getWidth(); x++)
			for (int y = 150; y < 240; y++)
				if ((shot.getPixel(x, y) & 0xffe0e0e0) == 0xff000000)
					return x;
		return -1;
	}

	@Test
	public void aTextBoxShowsItsTextInThePlaceItKeepsOnceClosed() {
		FiiNote note = start(1);
		Editor editor = note.editor;
		type(editor, new String(new char[60]).replace("\0", "line\n"));
		note.handleKey(5, true);
		idle();
		tap(editor, 120, 200);
		type(editor.tableEditor.editBox, "WWWW");
		int open = textLeft(EditorTouchHandlerTest.shot(editor));
		// the box dragged down by its text
		touch(editor, MotionEvent.ACTION_DOWN, 130, 205);
		touch(editor, MotionEvent.ACTION_MOVE, 130, 220);
		touch(editor, MotionEvent.ACTION_MOVE, 130, 230);
		int moving = textLeft(EditorTouchHandlerTest.shot(editor));
		touch(editor, MotionEvent.ACTION_UP, 130, 230);
		idle();
		// a tap beside the lines closes the box
		tap(editor, 60, 100);
		int closed = textLeft(EditorTouchHandlerTest.shot(editor));
		assertTrue(open + " " + moving + " " + closed, closed > 110 && Math.abs(open - closed) <= 2 && Math.abs(moving - closed) <= 2);
	}

	@Test
	public void textBoxDraggedAboveThePageIsDeleted() {
		FiiNote note = start(5);
		Editor editor = note.editor;
		tap(editor, 200, 300);
		type(editor.tableEditor.editBox, "In a box");
		TextItem item = (TextItem) editor.tableEditor.selected;
		tap(editor, 300, 380);
		assertTrue(AppSettings.currentNote.layer.contains(item));
		// selected by a tap, then dragged up off the page
		float x = item.bounds.centerX() + 14 * AppSettings.density - editor.getScrollX();
		float y = item.bounds.centerY() - editor.getScrollY();
		tap(editor, x, y);
		touch(editor, MotionEvent.ACTION_DOWN, x, y);
		touch(editor, MotionEvent.ACTION_MOVE, x, y - 60);
		touch(editor, MotionEvent.ACTION_MOVE, x, -60 * AppSettings.density);
		touch(editor, MotionEvent.ACTION_UP, x, -60 * AppSettings.density);
		idle();
		assertTrue(!AppSettings.currentNote.layer.contains(item));
	}
}
