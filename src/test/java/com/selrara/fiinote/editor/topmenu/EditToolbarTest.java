/*
 * Starts the FiiNote editor under Robolectric with native graphics, presses the edit toolbar's
 * buttons in text, calculator and paint modes, and checks the text, spans, colours and stroke
 * widths that result. freshInstall wipes storage and settings before each test. idle runs the main
 * looper's queued work. tap clicks a button and returns the newest window, which is how each popup
 * is reached. Starting the app and opening the top menus go through TopMenuControllerTest's
 * helpers.
 */
package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.AlignmentSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The edit toolbar the editor builds for each input mode, its buttons and their popups.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditToolbarTest {
	@Before
	public void freshInstall() {
		// Storage is closed before its directories are deleted, and the current note is cleared,
		// so the next launch builds the notes as on a first install.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	static void idle() {
		// Runs every task queued on the main looper, so work posted by a click has finished before
		// any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a toolbar button; the popup it opens, if any. */
	static View tap(FiiNote a, View button) {
		button.performClick();
		idle();
		// Views added to the window manager are listed oldest first, so the last one is the newest
		// window. A button that opens no popup returns whatever window was added last.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		return windows.get(windows.size() - 1);
	}

	@Test
	public void toolbarButtonsOfTextCalculatorAndPaintModes() throws Exception {
		// setup() takes the activity through create, start and resume, as a launch from the home
		// screen would.
		ActivityController<FiiNote> started = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Polls at most 2400 times, 50 ms apart (about two minutes), until the current note is
		// loaded and the editor shows text. The real sleep gives time to work that does not run on
		// the main looper.
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && started.get().editor.length() > 0); i++) {
			idle();
			Thread.sleep(50);
		}
		FiiNote a = started.get();
		MenuScrollView bar = a.topMenuController.menuGroup;
		a.handleKey(1, true);
		idle();
		a.editor.requestFocus();
		// With the cursor at 0, the committed text lands at the start, so after redo the page
		// reads "typed " followed by the old text.
		a.editor.setSelection(0);
		String page = a.editor.getText().toString();
		// The text is typed through the editor's input connection, as a keyboard would type it, so
		// undo and redo act on it.
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("typed ", 1);
		idle();
		tap(a, bar.undoButton);
		assertEquals(page, a.editor.getText().toString());
		tap(a, bar.redoButton);
		assertEquals("typed " + page, a.editor.getText().toString());
		// alignment popup: centre
		tap(a, bar.alignButton).findViewById(R.id.laymiddle).performClick();
		// Reads the alignment spans over the first character and checks the last one returned.
		AlignmentSpan[] align = a.editor.getText().getSpans(0, 1, AlignmentSpan.class);
		assertEquals(android.text.Layout.Alignment.ALIGN_CENTER, align[align.length - 1].getAlignment());
		// select, with nothing on the page to select, offers the selection popup instead
		assertEquals(6, TopMenuControllerTest.list(tap(a, bar.selectButton)).getCount());
		// Opening the selection popup leaves the input mode at 1.
		assertEquals(1, a.currentMode);

		// calculator paper: today's date and the # tag search
		NoteItem.setDocType(a, 1);
		// The page was just switched to document type 1. afterLoad runs before key 7, and the mode
		// is then expected to read 7.
		AppSettings.currentNote.afterLoad();
		a.handleKey(7, true);
		idle();
		assertEquals(7, a.currentMode);
		int length = a.editor.length();
		// The today button inserts text, so the page only has to grow longer.
		tap(a, bar.todayButton);
		assertTrue(a.editor.length() > length);
		tap(a, bar.hashCube);
		// The hash cube replaces the page frame's content with the search layout.
		assertEquals(R.layout.search, a.pageScrollFrame.getLayoutId());

		// paint: a colour cube, the pen swatch, then the eraser and its size
		a.handleKey(3, true);
		idle();
		// The colour cubes sit in the same row as the eraser. The loop taps the one whose value is
		// 101, and the picker's current index must then be 101.
		ViewGroup row = (ViewGroup) bar.eraserButton.getParent();
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof ColorCubeView && ((ColorCubeView) row.getChildAt(i)).getValue() == 101)
				tap(a, row.getChildAt(i));
		assertEquals(101, a.colorPicker.getCurrentColorIndex());
		// The first tap selects the eraser. Tapping it again while selected opens its popup, where
		// e_big sets the default tool size to 40.
		tap(a, bar.eraserButton);
		assertTrue(bar.selectedButton == bar.eraserButton);
		tap(a, bar.eraserButton).findViewById(R.id.e_big).performClick();
		assertEquals(40f, Constants.ItemRendererRegistry.defaultTool.getSize(), 0);
		// The pen's swatch is found by the tag equal to the current pen id. Tapping it moves the
		// selection off the eraser.
		tap(a, row.findViewWithTag(a.colorPicker.getCurrentPenId()));
		assertTrue(bar.selectedButton != bar.eraserButton);
	}

	@Test
	public void moreButtonMovesTheButtonsThatDoNotFitToTheSecondRow() throws Exception {
		FiiNote a = TopMenuControllerTest.start();
		TopMenuControllerTest.tapMenu(a, a.topMenuController.pageTitle); // the title starts editing (mode 1)
		MenuScrollView bar = a.topMenuController.menuGroup;
		// the narrow screen has room for 5 of the keyboard mode's buttons: the second row offers "more"
		assertEquals(bar.menuPanel, bar.moreButton.getParent());
		tap(a, bar.moreButton);
		assertEquals(bar.menuPanel, bar.alignButton.getParent());
		assertEquals(bar.menuPanel, bar.closeButton.getParent());
		tap(a, bar.closeButton);
		assertEquals(bar.menuPanel, bar.moreButton.getParent());
		assertEquals(R.id.menu_parent, ((View) bar.alignButton.getParent()).getId());
	}

	@Test
	public void brushColourButtonColoursTheSelectedStrokes() throws Exception {
		FiiNote a = TopMenuControllerTest.start();
		TopMenuControllerTest.tapMenu(a, a.topMenuController.pageTitle);
		// Item 2 of the scroll buttons' list switches to paint mode.
		shadowOf(TopMenuControllerTest.tapMenu(a, a.topMenuController.scrollButtons)).performItemClick(2); // paint
		idle();
		long t = SystemClock.uptimeMillis();
		// Draws one stroke, from (100,300) through (200,320) to (300,300), with timestamps 10 ms
		// apart.
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 320, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 300, 0));
		idle();
		// select (objects mode), select all, then the brush colour button's popup: the third swatch
		MenuScrollView bar = a.topMenuController.menuGroup;
		// The first tap enters objects mode, which the final check reads as mode 4. The second tap
		// opens the select list, where row 0 selects everything.
		tap(a, bar.selectButton);
		shadowOf(TopMenuControllerTest.list(tap(a, bar.selectButton))).performItemClick(0);
		idle();
		tap(a, bar.brushColorButton);
		// The popup is taken from the application's latest popup window. The check expects the
		// picker's colour 3, in display form, on the newest layer item.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View swatch = ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(2);
		swatch.performClick();
		popup.dismiss();
		idle();
		assertEquals(4, a.currentMode);
		// layer.tail is the last item on the layer, the stroke drawn above.
		assertEquals(ThemeColors.toDisplayColor(a.colorPicker.getColor(3)), ((BoxItem) AppSettings.currentNote.layer.tail).color);
	}

	@Test
	public void widthChosenInThePenPopupDrawsTheNextStroke() throws Exception {
		FiiNote a = TopMenuControllerTest.start();
		TopMenuControllerTest.tapMenu(a, a.topMenuController.pageTitle); // the title starts editing (mode 1)
		shadowOf(TopMenuControllerTest.tapMenu(a, a.topMenuController.scrollButtons)).performItemClick(2); // paint
		idle();
		// tapping the selected pen opens its popup; its width bar is dragged to 12 of 40, then the popup closes
		tap(a, a.topMenuController.menuGroup.selectedButton);
		// In paint mode the selected button is the current pen, and tapping it again opens its
		// popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup box = (ViewGroup) popup.getContentView();
		// The width bar is the popup's last child.
		SeekBar width = (SeekBar) box.getChildAt(box.getChildCount() - 1);
		// Puts the touch at 12/40 of the bar's track. For example, a 200 px bar with 10 px padding
		// on each side has a 180 px track, so x = 10 + 180*0.3 = 64.
		float x = width.getPaddingLeft() + (width.getWidth() - width.getPaddingLeft() - width.getPaddingRight()) * 12f / 40;
		long t = SystemClock.uptimeMillis();
		width.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		width.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		popup.dismiss();
		idle();
		assertEquals(12f, a.colorPicker.getPenWidth(a.colorPicker.getCurrentPenId(), -1), 0);
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 100, 300, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_MOVE, 200, 300, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 300, 300, 0));
		idle();
		// The stroke drawn after the popup closes takes the chosen width of 12.
		assertEquals(12f, ((BoxItem) AppSettings.currentNote.layer.tail).width, 0);
	}
}
