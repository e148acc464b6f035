/*
 * Drives the editor activity under Robolectric through the side menu's page-look panel and the
 * reading view's list popups, then checks what is drawn and what is loaded back from storage. Each
 * test starts from wiped storage and calls openFromStrip, which waits for the first page,
 * dismisses the guide, duplicates the page so the test owns a fresh one, and swipes the side menu
 * open before tapping a quick-launch button. Settings change through real widgets (spinners, seek
 * bars, the hex colour dialog), and the main looper is drained after each step so posted work
 * runs. Persistence is checked by pausing or destroying the controller and loading the page by id,
 * and some tests launch a second activity to check a restart. QuickLaunchPanelTest reuses the
 * static helpers openFromStrip and tapStrip.
 */
package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The page panel of the side menu, opened from the editor's quick-launch strip.
@RunWith(RobolectricTestRunner.class)
public class EditorSettingsMenuTest {
	/**
	 * Runs before every test. The store is closed and the settings re-read before the external
	 * root and the home directory are deleted, so the activity each test starts begins as after a
	 * fresh install.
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

	/**
	 * Runs only the main-looper tasks that are due now; delayed tasks wait, which is why long
	 * presses and the guide use idleFor to move the clock instead.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the editor from the launcher with a strip holding the given button (none for -1), and taps it from the side menu. */
	static ActivityController<FiiNote> openFromStrip(int type) throws InterruptedException {
		// setup() takes the activity through create, start and resume with a launcher intent.
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Polls at most 2400 times with a 50 ms sleep (about two minutes) until a note is current,
		// loaded and showing text; the sleep gives work off the main thread time to finish between
		// looper drains.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.length() > 0); i++) {
			idle();
			Thread.sleep(50);
		}
		FiiNote a = c.get();
		// Closes the first-run guide; idleFor then advances the paused clock two seconds so
		// delayed tasks it posted also run.
		a.findViewById(R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// a new page of its own
		String help = AppSettings.currentNote.id;
		a.duplicatePage();
		// The loop ends on its bound without asserting, so a page that never loads fails at a
		// later step instead.
		for (int i = 0; i < 2400 && (help.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		// the new page opens in the default mode (keyboard); the side menu handle is on the reading view
		a.handleKey(0, true);
		tapStrip(a, type);
		return c;
	}

	/** Opens the side menu with a strip holding the given button (none for -1), and taps it. */
	public static void tapStrip(FiiNote a, int type) {
		ArrayList<LaunchItem> strip = new ArrayList<LaunchItem>();
		LaunchItem item = new LaunchItem();
		item.type = type;
		// Any type of 0 or below leaves the strip empty, so only the menu opens; a positive type
		// is the single button at position 0.
		if (type > 0)
			strip.add(item);
		QuickLaunchPanel.saveLaunchItems(a, strip);
		// the side menu handle: drawn on the page, dragged to the right
		a.editor.draw(new Canvas(Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888)));
		// The drag is in dp scaled by density: it starts 5 dp from the left edge and 113 dp above
		// the view's bottom, and ends 100 dp further right. At density 1.0 with viewHeight 800,
		// the touch runs along y 687 from x 5 to x 105.
		float d = AppSettings.density, y = a.viewHeight - 113 * d;
		// All three events share down time t, and their event times step by 50 ms, so the editor
		// reads them as one drag.
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 105 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 105 * d, y, 0));
		idle();
		// Fails here if the swipe did not open the menu, before any lookup of a menu view.
		assertTrue(a.pageScrollFrame.isOpen());
		if (type > 0)
			((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		idle();
	}

	/**
	 * Precondition: the click just before must have started a chooser. Otherwise
	 * getNextStartedActivityForResult returns null and the test fails. The bytes are written to a
	 * cache file, and its file Uri is returned with RESULT_OK.
	 */
	static void pickFile(FiiNote a, String name, byte[] content) throws Exception {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File f = new File(a.getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(content);
		}
		// receiveResult delivers the result for that same intent, so onActivityResult gets the
		// request code the activity used.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		idle();
	}

	/** The background colour through the colour picker: typed in hex, then back to the page panel. */
	static void pickBackground(FiiNote a, String hex) {
		pickColor(a, R.id.bg_color, hex);
	}

	/**
	 * Opens the colour picker from the given button, switches it to hex entry, types the digits
	 * and confirms. The hex carries no alpha, yet the tests read the colour back as opaque:
	 * "00FF00" becomes 0xFF00FF00.
	 */
	static void pickColor(FiiNote a, int button, String hex) {
		a.findViewById(button).performClick();
		idle();
		a.findViewById(R.id.cp_hex).performClick();
		idle();
		// The latest dialog is the hex entry that cp_hex just opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText(hex);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Leaves the picker, so the caller is back on the page panel, as pageLookChangedAndKept
		// asserts.
		a.pageScrollFrame.goBack();
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageLookChangedAndKept() throws Exception {
		// Button type 9 opens the page panel (the skin layout), as the next assertion checks.
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		assertEquals(R.layout.nest_menu_skin_layout, a.pageScrollFrame.getLayoutId());
		// Kept so the page can be loaded back from storage by id after the pause.
		String id = AppSettings.currentNote.id;
		((Spinner) a.findViewById(R.id.paper_type)).setSelection(1);
		((Spinner) a.findViewById(R.id.grid_type)).setSelection(2);
		idle();
		// setProgress alone does not call onStopTrackingTouch, so the test calls it by hand after
		// setting each bar to 2.
		for (int bar : new int[] { R.id.leftMarginSeekbar, R.id.lineSpacingSeekbar }) {
			SeekBar s = (SeekBar) a.findViewById(bar);
			s.setProgress(2);
			shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
		}
		pickBackground(a, "00FF00");
		assertEquals(R.layout.nest_menu_skin_layout, a.pageScrollFrame.getLayoutId());
		// the page is drawn on the chosen colour, the editor over it leaves it showing
		android.view.View page = a.findViewById(R.id.editNoteLayout);
		Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shot));
		// Sampled at mid width, 20 px above the foot of the page view, so the whole stacked page
		// is drawn and the editor must let the background show through there.
		assertEquals(0xFF00FF00, shot.getPixel(page.getWidth() / 2, page.getHeight() - 20));
		a.findViewById(R.id.bg_img).performClick();
		// The three bytes are not an image; the test checks only that a file is stored and its
		// path kept in bgImage.
		pickFile(a, "paper.png", new byte[] { 1, 2, 3 });
		a.findViewById(R.id.set_font).performClick();
		// a real font (Robolectric's own), or the page would not load it
		try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
			pickFile(a, "hand.ttf", in.readAllBytes());
		}
		// The picked font is copied into the fonts directory under the name it was picked with.
		assertTrue(new File(StoragePaths.getFontsPath(), "hand.ttf").isFile());
		assertTrue(((android.widget.ImageView) a.findViewById(R.id.set_font)).isSelected());

		// all kept with the page
		c.pause();
		NoteItem n = NoteItem.load(NoteStorage.findPage(id, null), 0, false, false);
		// Paper type position 1 stores a positive column count.
		assertTrue(n.calcColumns > 0);
		// Stored values are not the raw widget positions: grid spinner position 2 is stored as
		// grid type 3, and margin progress 2 is stored as 20 (progress times 10, the same scale
		// the zoom test uses).
		assertEquals(3, n.getGridType());
		assertEquals(20, n.getLeftMargin());
		assertEquals(2, n.getStyleIndex());
		assertEquals(0xFF00FF00, n.getBackgroundColor());
		assertTrue(new File(n.bgImage).isFile());
		assertEquals("hand.ttf", n.getFontName());
	}

	@Test
	public void pageTypedBeforeTheHomeSettingIsKept() throws Exception {
		// Button type 5 opens the settings panel.
		FiiNote a = openFromStrip(5).get();
		String id = AppSettings.currentNote.id;
		// Mode 1 is typing. commitText goes through the input connection the way a keyboard's text
		// would.
		a.handleKey(1, true);
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("Holiday plans for June", 1);
		idle();
		// advanced, home page: notebooks
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.set_edit_settings);
		// Per the comment above, the last row of the settings list opens the advanced rows.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		idle();
		((Spinner) a.findViewById(R.id.home_page)).setSelection(3);
		idle();
		assertEquals(com.selrara.fiinote.browser.HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The page is loaded without pausing the activity, so the typed text must already be
		// stored by the time the home setting takes effect.
		assertEquals("Holiday plans for June", NoteItem.load(NoteStorage.findPage(id, null), 0, false, false).text.toString());
	}

	@Test
	public void savedAsFolderDefaultThenReset() throws Exception {
		FiiNote a = openFromStrip(9).get();
		// The folder whose stored template the default switch writes.
		String folder = AppSettings.currentNote.folder;
		pickBackground(a, "00FF00");
		// unsaved settings: the default switch first saves them as a template, named
		a.findViewById(R.id.save_as_default).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText("Green");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The template is read from the folder's store under the key pathTail(folder).
		NoteConfig folderLook = NoteStorage.storeFor(folder).getConfig(NoteStorage.pathTail(folder));
		assertEquals("Green", folderLook.title);
		assertEquals(0xFF00FF00, folderLook.bgColor);
		// The switch shows as selected once the folder has a default template.
		assertTrue(a.findViewById(R.id.save_as_default).isSelected());

		// a page change, then reset: the folder's template look again
		pickBackground(a, "FF0000");
		assertEquals(0xFFFF0000, AppSettings.currentNote.getBackgroundColor());
		a.findViewById(R.id.reset).performClick();
		idle();
		// Reset brings back the folder template's green, not the red just set on the page.
		assertEquals(0xFF00FF00, AppSettings.currentNote.getBackgroundColor());
	}

	@Test
	public void resetOnAPageWithNoTemplateGivesTheDefaultLookBack() throws Exception {
		FiiNote a = openFromStrip(9).get();
		android.widget.TextView look = (android.widget.TextView) a.findViewById(R.id.template_l);
		// Inverting changes the look, so the template label gains a trailing asterisk after
		// "Default".
		a.findViewById(R.id.set_invert).performClick();
		idle();
		assertTrue(look.getText().toString().endsWith("Default*"));
		a.findViewById(R.id.reset).performClick();
		idle();
		assertTrue(!AppSettings.currentNote.isDark());
		look = (android.widget.TextView) a.findViewById(R.id.template_l);
		assertTrue(look.getText().toString().endsWith("Default"));
		// After reset the page matches the default again, so the label loses its asterisk and
		// reset is disabled.
		assertTrue(!a.findViewById(R.id.reset).isEnabled());
	}

	/** The rows (lines) and columns (columns) of the editor's upper half that its drawing covers end to end. */
	static int covered(FiiNote a, boolean columns) {
		Bitmap b = Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888);
		a.editor.draw(new Canvas(b));
		int w = b.getWidth(), h = b.getHeight() / 2, n = 0;
		for (int i = 0; i < (columns ? w : h); i++) {
			int drawn = 0;
			for (int j = 0; j < (columns ? h : w); j++)
				if ((b.getPixel(columns ? i : j, columns ? j : i) >>> 24) != 0)
					drawn++;
			if (drawn > (columns ? h : w) * 9 / 10)
				n++;
		}
		return n;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridTypeChangesThePaperDrawn() throws Exception {
		FiiNote a = openFromStrip(9).get();
		Spinner grid = (Spinner) a.findViewById(R.id.grid_type);
		// Position 5 is checked by its label first, so a change in spinner order fails here and
		// not at the drawing.
		assertEquals("Squares", grid.getItemAtPosition(5));
		grid.setSelection(5);
		idle();
		// Squares include vertical lines running the full height, so more than three columns count
		// as covered.
		assertTrue(covered(a, true) > 3);
		// none: no line crosses the page
		grid.setSelection(0);
		idle();
		// With no grid, no row of the upper half is covered from edge to edge.
		assertEquals(0, covered(a, false));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ruledLinesAreDrawnInTheGridColourPicked() throws Exception {
		FiiNote a = openFromStrip(9).get();
		((Spinner) a.findViewById(R.id.grid_type)).setSelection(1);
		idle();
		pickColor(a, R.id.grid_color, "FF0000");
		Bitmap b = Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888);
		a.editor.draw(new Canvas(b));
		// the ruled line under the page's one text line, in red
		int red = 0;
		// Scans the middle column and masks off alpha, so only the RGB bits must be pure red.
		for (int y = 0; y < b.getHeight(); y++)
			if ((b.getPixel(b.getWidth() / 2, y) & 0xFFFFFF) == 0xFF0000)
				red++;
		assertTrue(red > 0);
	}

	/** The colour drawn at the foot of the page. */
	static int pageFoot(FiiNote a) {
		android.view.View page = a.findViewById(R.id.editNoteLayout);
		Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(shot));
		return shot.getPixel(page.getWidth() / 2, page.getHeight() - 20);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void invertSpacingMarginAndZoomShowAtOnceAndAfterRestart() throws Exception {
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		a.findViewById(R.id.set_invert).performClick();
		// the bars dragged to their ends
		for (int bar : new int[] { R.id.zoomSeekbar, R.id.leftMarginSeekbar, R.id.lineSpacingSeekbar, R.id.textboxLineSpacingSeekbar }) {
			SeekBar s = (SeekBar) a.findViewById(bar);
			s.setProgress(s.getMax());
			shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
		}
		idle();
		// 400% zoom, the widest margin
		float d = AppSettings.density;
		int margin = ((SeekBar) a.findViewById(R.id.leftMarginSeekbar)).getMax() * 10;
		// Pass 0 checks the live page. Pass 1 checks the same values after a full restart, then
		// breaks before a second restart.
		for (int pass = 0; pass < 2; pass++) {
			// An inverted page draws a black foot and light grey text.
			assertEquals(0xFF000000, pageFoot(a));
			assertEquals(0xFFE0E0E0, a.editor.getCurrentTextColor());
			assertEquals(1.4f, a.editor.getLineSpacingMultiplier(), 0.001f);
			// Text size is 22 scaled by the 400% zoom and the density; at density 2 that is 176
			// px, within 0.5.
			assertEquals(22 * 4 * d, a.editor.getTextSize(), 0.5f);
			// Left padding is 14 plus the margin, with the margin scaled by the zoom, all in dp.
			// For example, a bar maximum of 3 gives margin 30, and at density 1.5 that is (int)
			// ((14 + 120) * 1.5) = 201.
			assertEquals((int) ((14 + margin * 4) * d), a.editor.getPaddingLeft());
			if (pass == 1)
				break;
			// the page panel opens again over the new settings, then the app starts anew
			pickBackground(a, "00FF00");
			assertEquals(R.layout.nest_menu_skin_layout, a.pageScrollFrame.getLayoutId());
			// Full teardown, then a new launcher activity. The loop waits until the reloaded page
			// is loaded and dark.
			c.pause().stop().destroy();
			c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && AppSettings.currentNote.isDark()); i++) {
				idle();
				Thread.sleep(50);
			}
			a = c.get();
		}
	}

	@Test
	public void listPaperTypeIsSetAndKept() throws Exception {
		ActivityController<FiiNote> c = openFromStrip(9);
		String id = AppSettings.currentNote.id;
		((Spinner) c.get().findViewById(R.id.paper_type)).setSelection(2);
		idle();
		c.pause();
		assertTrue(NoteItem.load(NoteStorage.findPage(id, null), 0, false, false).isListDoc());
	}

	/** A list page (paper type list) holding text, shown in the reading view. */
	static ActivityController<FiiNote> listPage(String text) throws InterruptedException {
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		((Spinner) a.findViewById(R.id.paper_type)).setSelection(2);
		a.handleKey(1, true);
		// Everything is selected first, so the committed text replaces the duplicated page's text
		// and does not append to it.
		a.editor.selectAll();
		a.editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		a.handleKey(0, true);
		idle();
		return c;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listItemsAddedInTheReadingViewAreKeptAndTheHeldOneMovesDown() throws Exception {
		ActivityController<FiiNote> c = listPage("Milk");
		FiiNote a = c.get();
		String id = AppSettings.currentNote.id;
		float d = AppSettings.density;
		for (String item : new String[] { "Bread", "Eggs" }) {
			// the add button in the page's bottom corner
			a.editor.draw(new Canvas(Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888)));
			long t = SystemClock.uptimeMillis();
			// A down and an up 50 ms apart at the same point make a tap on the add button. Each
			// tap opens the name dialog filled below.
			a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.offsetX - 27 * d, a.viewWidth - 27 * d, 0));
			a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, a.offsetX - 27 * d, a.viewWidth - 27 * d, 0));
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dlg.findViewById(R.id.editValue)).setText(item);
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		// "Bread" held: the list popup's down arrow puts it after "Eggs"
		float y = a.editor.getLayout().getLineBottom(1) - 5 + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.editor.getTotalPaddingLeft() + 10, y, 0));
		// Advancing the clock 800 ms between down and up lets the long-press fire, which opens the
		// list popup.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, a.editor.getTotalPaddingLeft() + 10, y, 0));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lmDown).performClick();
		assertEquals("Milk\nEggs\nBread", a.editor.getText().toString());
		c.pause().stop().destroy();
		// Stored items keep a blank line between them; the reading view shows them one per line.
		assertEquals("Milk\n\nEggs\n\nBread", NoteItem.load(NoteStorage.findPage(id, null), 0, false, false).text.toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undoInTypingAfterAListItemMovedLeavesTheListAsItIs() throws Exception {
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		((Spinner) a.findViewById(R.id.paper_type)).setSelection(2);
		a.handleKey(1, true);
		a.editor.selectAll();
		// Items are separated by blank lines, the stored form of a list.
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("Milk\n\nEggs\n\nBread", 1);
		a.handleKey(0, true);
		idle();
		// "Milk" held: the popup's down arrow; then typing, and its undo button
		float y = a.editor.getLayout().getLineBottom(0) - 5 + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.editor.getTotalPaddingLeft() + 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, a.editor.getTotalPaddingLeft() + 10, y, 0));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lmDown).performClick();
		// After the move in the reading view, the editor switches to typing mode before undo is
		// pressed.
		a.handleKey(1, true);
		idle();
		a.topMenuController.menuGroup.undoButton.performClick();
		// Undo pressed in typing mode must not bring back the order from before the move.
		assertEquals("Eggs\n\nMilk\n\nBread", AppSettings.currentNote.text.toString());
	}

	/** The first line's direction and where it starts: +1 for right to left from the right edge, -1 for left to right from the left edge. */
	static int lineRun(FiiNote a) {
		android.text.Layout l = a.editor.getLayout();
		return l.getParagraphDirection(0) == android.text.Layout.DIR_RIGHT_TO_LEFT && l.getLineLeft(0) > l.getWidth() / 2 ? 1
				: l.getParagraphDirection(0) == android.text.Layout.DIR_LEFT_TO_RIGHT && l.getLineLeft(0) < 1 ? -1 : 0;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rightToLeftPageRunsRightToLeftAtOnceAndAfterRestart() throws Exception {
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		a.handleKey(1, true);
		a.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("Hi.", 1);
		// The rtl button toggles, so three presses give right to left, left to right and right to
		// left again.
		for (int run : new int[] { 1, -1, 1 }) {
			a.findViewById(R.id.rtl).performClick();
			idle();
			assertEquals(run, lineRun(a));
		}
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Also waits until the editor is right to left and holds the three characters of "Hi.", so
		// the check below reads the reloaded page.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && c.get().editor.rtl && c.get().editor.length() == 3); i++) {
			idle();
			Thread.sleep(50);
		}
		a = c.get();
		assertEquals(1, lineRun(a));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aListItemMovedAndColouredFromItsPopupLeavesTheOthersTheirBold() throws Exception {
		ActivityController<FiiNote> c = openFromStrip(9);
		FiiNote a = c.get();
		String id = AppSettings.currentNote.id;
		((Spinner) a.findViewById(R.id.paper_type)).setSelection(2);
		a.handleKey(1, true);
		a.editor.selectAll();
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("Milk\n\nEggs\n\nBread", 1);
		// "Eggs" bold (a check box would make it no text page, shown as it is)
		a.editor.setSelection(6, 10);
		a.editor.cursorHelper.applyBold();
		a.handleKey(0, true);
		idle();
		// "Milk" held: the popup's down arrow, then its menu's colour in red
		float y = a.editor.getLayout().getLineBottom(0) - 5 + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.editor.getTotalPaddingLeft() + 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, a.editor.getTotalPaddingLeft() + 10, y, 0));
		android.view.View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.lmDown).performClick();
		assertEquals("Eggs\nMilk\nBread", a.editor.getText().toString());
		popup.findViewById(R.id.lmMore).performClick();
		idle();
		// Item 1 of the popup's menu opens the colour picker for the held item.
		shadowOf((android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(1);
		idle();
		a.findViewById(R.id.cp_hex).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText("FF0000");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a.pageScrollFrame.goBack();
		// Goes back from the picker, then advances the clock 400 ms so delayed work from the
		// change also runs before the teardown.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		android.view.View w = a.getWindow().getDecorView();
		w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
		c.pause().stop().destroy();
		Spanned p = NoteItem.load(NoteStorage.findPage(id, null), 0, false, false).text;
		assertEquals("Eggs\n\nMilk\n\nBread", p.toString());
		// After the move, "Eggs" leads at 0 to 4 and keeps its bold, and no bold falls on 5 to 10,
		// where "Milk" now sits.
		assertEquals(4, p.getSpanEnd(p.getSpans(0, p.length(), FiiBoldSpan.class)[0]));
		assertEquals(0, p.getSpans(5, 10, FiiBoldSpan.class).length);
		ColorSpan red = p.getSpans(0, p.length(), ColorSpan.class)[0];
		assertEquals(0xFFFF0000, red.getForegroundColor());
		// The red covers "Milk" at its new offsets, 6 to 10.
		assertEquals(6, p.getSpanStart(red));
		assertEquals(10, p.getSpanEnd(red));
	}

	/** Holds line of the reading view: the list popup opens; its view. */
	static android.view.View hold(FiiNote a, int line) {
		float y = a.editor.getLayout().getLineBottom(line) - 5 + a.editor.getTotalPaddingTop() - a.editor.getScrollY();
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.editor.getTotalPaddingLeft() + 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, a.editor.getTotalPaddingLeft() + 10, y, 0));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aListItemRenamedToNothingLeavesTheOthersWholeWhenOneMoves() throws Exception {
		ActivityController<FiiNote> c = listPage("Milk\n\nEggs\n\nBread");
		FiiNote a = c.get();
		String id = AppSettings.currentNote.id;
		// "Milk" held: its title renamed to nothing; then "Bread" held: the popup's up arrow
		hold(a, 0).findViewById(R.id.lm_txt).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText("");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		hold(a, 2).findViewById(R.id.lmUp).performClick();
		assertEquals("\nBread\nEggs", a.editor.getText().toString());
		c.pause().stop().destroy();
		// Even the empty item keeps its blank-line separator when stored: "\n\nBread\n\nEggs".
		assertEquals("\n\nBread\n\nEggs", NoteItem.load(NoteStorage.findPage(id, null), 0, false, false).text.toString());
	}
}
