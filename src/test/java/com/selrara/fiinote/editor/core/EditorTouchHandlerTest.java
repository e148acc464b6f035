package com.selrara.fiinote.editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.selrara.fiinote.R;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.colorpicker.ColorView;
import com.selrara.fiinote.drawing.ConnectorTool;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTouchHandlerTest {

	/** Starts FiiNote from the launcher and waits (a few seconds at most) until the page shows. */
	static FiiNote start() throws InterruptedException {
		return startController().get();
	}

	static ActivityController<FiiNote> startController() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		for (int i = 0; i < 2400 && !(AppSettings.currentNote != null && AppSettings.currentNote.id != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		final FiiNote note = c.get();
		if (note.error != null)
			note.error.printStackTrace(System.out);
		assertEquals(0, note.lineSpacing);
		return c;
	}

	/** Draws a stroke through the points (view coordinates) as the touch screen sends it. */
	public static void stroke(final Editor editor, final float... xy) {
		final long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes penId the current pen with the colour and width, as the pen toolbar does. */
	public static void choosePen(final FiiNote note, final int penId, final int color, final float width) {
		final ColorPicker palette = note.getColorPalette();
		final android.content.SharedPreferences.Editor e = palette.prefs.edit();
		ColorPicker.savePenWidth(e, penId, width);
		e.commit();
		palette.selectColor(note, penId);
		palette.setColor(color);
	}

	public static Bitmap shot(final Editor editor) {
		final Bitmap b = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);
		// as its parent draws it: moved by the page's scroll
		c.translate(-editor.getScrollX(), -editor.getScrollY());
		editor.draw(c);
		return b;
	}

	static int countType(final int type) {
		int n = 0;
		for (NoteItem i = (NoteItem) AppSettings.currentNote.layer.head; i != null; i = (NoteItem) i.next)
			if (i.type == type)
				n++;
		return n;
	}

	static BoxItem last() {
		return (BoxItem) AppSettings.currentNote.layer.tail;
	}

	/** Holds a finger still at x, y for ms (a long press), then lifts it. */
	public static void press(final Editor editor, final float x, final float y, final long ms) {
		final long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the selection handle, where its blue disc is drawn, to factor times its distance from the selection's centre, turned by degrees about it. */
	public static void dragHandle(final Editor editor, final float factor, final double degrees) throws Exception {
		final Bitmap shot = shot(editor);
		final float scale = AppSettings.currentNote.getScale(editor.getWidth()) * editor.zoom;
		final float px = 14 * AppSettings.density + (editor.selection.bounds.centerX() + AppSettings.currentNote.getLeftMargin() * AppSettings.density) * scale - editor.getScrollX() * editor.zoom;
		final float py = (editor.selection.bounds.centerY() - AppSettings.currentNote.getTopOffset()) * scale - editor.getScrollY() * editor.zoom;
		final Rect h = new Rect(shot.getWidth(), shot.getHeight(), 0, 0);
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				if (shot.getPixel(x, y) == ThemeColors.handleColor)
					h.set(Math.min(h.left, x), Math.min(h.top, y), Math.max(h.right, x), Math.max(h.bottom, y));
		final double a = Math.toRadians(degrees);
		final float vx = h.centerX() - px, vy = h.centerY() - py;
		stroke(editor, h.centerX(), h.centerY(), px + factor * (float) (vx * Math.cos(a) - vy * Math.sin(a)), py + factor * (float) (vx * Math.sin(a) + vy * Math.cos(a)));
	}

	@Test
	public void drawPenAndMarkerEraseAndClear() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, note.getCurrentMode());
		final Editor editor = note.editor;
		final int before = AppSettings.currentNote.layer.count;

		choosePen(note, 0, 0xffe51c23, 4);
		stroke(editor, 100, 100, 150, 102, 200, 104, 250, 106);
		assertEquals(before + 1, AppSettings.currentNote.layer.count);
		BoxItem pen = last();
		assertEquals(0, pen.type);
		assertEquals(0xffe51c23, pen.color);
		assertTrue(pen.pointCount >= 4);

		choosePen(note, 12, 0xff3f51b5, 30);
		stroke(editor, 100, 300, 200, 300, 300, 300);
		final BoxItem marker = last();
		assertEquals(12, marker.type);
		assertEquals(0x3f51b5, marker.color & 0xffffff);
		assertTrue(marker.width > pen.width);

		// What is drawn: the pen stroke shows in its colour where it was drawn.
		Bitmap shot = shot(editor);
		assertEquals(0xffe51c23, shot.getPixel(175, 103));

		// The knife eraser crossing the pen stroke takes it off the page; the marker stays.
		note.getColorPalette().setEraserSize(-10);
		note.getColorPalette().selectColor(note, 7);
		stroke(editor, 175, 60, 175, 100, 175, 140);
		assertEquals(0, countType(0));
		assertEquals(1, countType(12));
		// ... and the page no longer shows it.
		assertTrue(shot(editor).getPixel(175, 103) != 0xffe51c23);

		// Clear the page; undo brings the marker back.
		editor.document.clearAll();
		assertEquals(0, countType(12));
		editor.document.restoreDeleted();
		assertEquals(1, countType(12));
	}

	@Test
	public void strokeShowsWhenTheAppStartsAgainOnItsPage() throws InterruptedException {
		final ActivityController<FiiNote> first = startController();
		first.get().handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(first.get(), 0, 0xffe51c23, 4);
		stroke(first.get().editor, 100, 100, 150, 102, 200, 104, 250, 106);
		first.pause().stop().destroy();
		// a new process: the page the app left open is read again and drawn before any touch
		AppSettings.currentNote = null;
		final FiiNote again = start();
		assertEquals(0xffe51c23, shot(again.editor).getPixel(175, 103));
	}

	@Test
	public void penWidthSetInItsSettingsIsKeptWhenTheAppStartsAgain() throws InterruptedException {
		final ActivityController<FiiNote> first = startController();
		FiiNote note = first.get();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		// the pen button tapped again opens its settings; its width bar dragged to 20
		note.topMenuController.menuGroup.selectedButton.performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ViewGroup box = (ViewGroup) popup.getContentView();
		final SeekBar width = (SeekBar) box.getChildAt(box.getChildCount() - 1);
		shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, 20, true);
		popup.dismiss();
		final int type = note.colorPicker.getPenType(note.colorPicker.getCurrentPenId());
		first.pause().stop().destroy();
		// a new process: the pen kinds start at their own widths
		((DrawableResolver) Constants.ItemRendererRegistry.getRenderer(type)).setSize(new ConnectorTool(type).getSize());
		AppSettings.currentNote = null;
		note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		stroke(note.editor, 100, 100, 150, 102, 200, 104, 250, 106);
		assertEquals(type, last().type);
		assertEquals(20, last().width, 0);
	}

	@Test
	public void colourPickedInTheSelectedCubesPopupIsThePensColour() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		// the selected colour cube tapped again opens the colour popup; its fifth swatch is picked
		note.topMenuController.menuGroup.selectedCube.performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ColorView swatch = (ColorView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(4);
		swatch.performClick();
		popup.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		stroke(note.editor, 100, 100, 150, 102, 200, 104, 250, 106);
		assertEquals(swatch.getColor(), last().color);
	}

	@Test
	public void restartedPageWithStrokesShowsItsText() throws InterruptedException {
		final ActivityController<FiiNote> first = startController();
		first.get().handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(first.get(), 0, 0xffe51c23, 4);
		stroke(first.get().editor, 100, 100, 150, 102, 200, 104);
		stroke(first.get().editor, 100, 300, 150, 302, 200, 304);
		first.pause().stop().destroy();
		AppSettings.currentNote = null;
		// drawn again after the restart: the help text (black) shows between the red strokes
		final Bitmap shot = shot(start().editor);
		int black = 0;
		for (int x = 0; x < shot.getWidth(); x++)
			for (int y = 0; y < shot.getHeight(); y++)
				if ((shot.getPixel(x, y) & 0xffe0e0e0) == 0xff000000)
					black++;
		assertTrue(String.valueOf(black), black > 100);
	}

	@Test
	public void strokeShowsUnderTheFingerWhileAndAfterItIsDrawn() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		final Editor editor = note.editor;
		choosePen(note, 0, 0xffe51c23, 4);
		final long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 110; y <= 200; y += 10)
			editor.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// the finger is still down: what is drawn so far lies under its path, not a gutter (14 dp) left of it
		for (int pass = 0; pass < 2; pass++) {
			final Bitmap shot = shot(editor);
			for (int y = 120; y <= 190; y += 70) {
				assertEquals(0xffe51c23, shot.getPixel(100, y));
				assertTrue(shot.getPixel(100 - (int) (14 * AppSettings.density), y) != 0xffe51c23);
			}
			// ... and the same once it is lifted and the stroke joins the page
			editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 200, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void toolbarEraserWipesAndItsKnifeRemovesAStroke() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		final Editor editor = note.editor;
		choosePen(note, 0, 0xffe51c23, 4);
		stroke(editor, 100, 100, 150, 102, 200, 104, 250, 106);
		assertEquals(0xffe51c23, shot(editor).getPixel(118, 101));
		// the toolbar's eraser (at the size the last test left) takes off where it goes
		final android.view.View eraser = note.topMenuController.menuGroup.eraserButton;
		eraser.performClick();
		stroke(editor, 125, 60, 125, 100, 125, 140);
		assertTrue(shot(editor).getPixel(118, 101) != 0xffe51c23);
		// the knife from its size menu takes the crossed stroke off the page
		eraser.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.selrara.fiinote.R.id.e_knife).performClick();
		stroke(editor, 225, 60, 225, 105, 225, 140);
		assertEquals(0, countType(0));
		// the pen again from the toolbar, then the eraser: it comes back as the knife it was left at
		note.topMenuController.menuGroup.findViewWithTag(1).performClick();
		stroke(editor, 100, 200, 150, 202, 200, 204);
		assertEquals(1, countType(1));
		eraser.performClick();
		stroke(editor, 150, 160, 150, 200, 150, 240);
		assertEquals(0, countType(1));
	}

	@Test
	public void recognitionTurnsCircleAndLineIntoShapes() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 5, 0xff000000, 4);
		final float[] circle = new float[2 * 25];
		for (int i = 0; i <= 24; i++) {
			circle[2 * i] = 200 + 60 * (float) Math.cos(i * Math.PI / 12);
			circle[2 * i + 1] = 150 + 60 * (float) Math.sin(i * Math.PI / 12);
		}
		stroke(note.editor, circle);
		assertEquals(5, last().type);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		BoxItem shape = last();
		assertEquals(4, shape.type);
		assertEquals(4, shape.pointCount);
		assertEquals(120, shape.points[2] - shape.points[0], 12);

		stroke(note.editor, 60, 300, 110, 301, 160, 299, 210, 300, 260, 301);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		shape = last();
		assertEquals(2, shape.type);
		assertEquals(4, shape.pointCount);
		// A wobbly stroke stays a stroke.
		stroke(note.editor, 60, 330, 110, 390, 160, 330, 210, 390, 260, 330);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		assertEquals(5, last().type);
		// "Recognize shapes" unchecked in the drawing settings: a circle stays a stroke
		QuickLaunchPanel.openPaintMenu(note, SettingsMenu.editSettingsAction);
		assertTrue(note.findViewById(R.id.paint_shape_check).isSelected());
		note.findViewById(R.id.paint_shape_check).performClick();
		note.pageScrollFrame.goBack();
		shadowOf(Looper.getMainLooper()).idle();
		shape = last();
		stroke(note.editor, circle);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		assertTrue(last() != shape);
		assertEquals(5, last().type);
	}

	@Test
	public void oneUndoGivesTheRecognisedCirclesStrokeBack() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 5, 0xff000000, 4);
		final float[] circle = new float[2 * 25];
		for (int i = 0; i <= 24; i++) {
			circle[2 * i] = 200 + 60 * (float) Math.cos(i * Math.PI / 12);
			circle[2 * i + 1] = 150 + 60 * (float) Math.sin(i * Math.PI / 12);
		}
		stroke(note.editor, circle);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		assertEquals(4, last().type);
		note.topMenuController.menuGroup.undoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppSettings.currentNote.layer.count);
		assertEquals(5, last().type);
	}

	@Test
	public void selectMoveScaleRotateGroupAndUndo() throws Exception {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		final Editor editor = note.editor;
		choosePen(note, 0, 0xff000000, 4);
		stroke(editor, 90, 200, 140, 201, 190, 202, 240, 203);
		final BoxItem a = last();
		stroke(editor, 90, 330, 140, 331, 190, 332, 240, 333);
		final BoxItem b = last();
		final RectF a0 = new RectF(a.bounds);

		// A long press on a stroke selects it in select mode.
		press(editor, 165, 201, 500);
		assertEquals(4, note.currentMode);
		assertEquals(1, editor.selection.getCount());
		assertTrue(a.selected && !b.selected);

		// A long press elsewhere moves it there; undo puts it back.
		press(editor, 185, 231, 500);
		assertEquals(a0.left + 20, a.bounds.left, 1);
		assertEquals(a0.top + 30, a.bounds.top, 1);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(a0, a.bounds);

		// The handle scales (drawn to half its distance from the centre) and rotates (a quarter turn).
		Thread.sleep(300); // the handle shows once its 250 ms animation is over
		dragHandle(editor, 0.5f, 0);
		assertEquals(a0.width() / 2, a.bounds.width(), a0.width() * 0.05f);
		assertEquals(a0.centerX(), a.bounds.centerX(), 2);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(a0.width(), a.bounds.width(), 1);
		dragHandle(editor, 1, 90);
		assertEquals(90, ViewUtils.getRotation(a.matrix));
		assertEquals(a0.width(), a.bounds.height(), 2);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(0, ViewUtils.getRotation(a.matrix));
		assertEquals(a0.width(), a.bounds.width(), 1);

		// The select button's menu groups the page's items into one; undo takes the group apart.
		note.topMenuController.menuGroup.selectButton.performClick();
		final ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, AppSettings.currentNote.layer.count);
		final ElementChange group = (ElementChange) AppSettings.currentNote.layer.head;
		assertEquals(60, group.type);
		assertEquals(Arrays.asList(a, b), group.children);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(2, AppSettings.currentNote.layer.count);
		assertTrue(AppSettings.currentNote.layer.head == a && AppSettings.currentNote.layer.tail == b);
	}

	@Test
	public void undoGivesASelectedStrokeItsColourBackAndRedoTheNewOne() throws Exception {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 0, 0xff000000, 4);
		stroke(note.editor, 90, 200, 140, 201, 190, 202, 240, 203);
		final BoxItem a = last();
		press(note.editor, 165, 201, 500);
		// the select mode's brush colour button: its popup's swatch 15 gives the colour it shows
		note.topMenuController.menuGroup.brushColorButton.performClick();
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ColorView swatch = (ColorView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(2)).getChildAt(6);
		swatch.performClick();
		popup.dismiss();
		assertEquals(swatch.getColor(), a.color);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(0xff000000, a.color);
		note.topMenuController.menuGroup.redoButton.performClick();
		assertEquals(swatch.getColor(), a.color);
	}

	@Test
	public void undoTakesAPastedStrokeOffAgain() throws Exception {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 0, 0xff000000, 4);
		stroke(note.editor, 90, 200, 140, 201, 190, 202, 240, 203);
		press(note.editor, 165, 201, 500);
		// cut, as the select mode's edit menu does, and wait for the clip file
		final File clip = new File(StoragePaths.getTempPath() + "clip/clip.ncl");
		clip.delete();
		note.setLocked(false);
		for (int i = 0; i < 2400 && !clip.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		note.clipboardController.paste();
		assertEquals(1, AppSettings.currentNote.layer.count);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(0, AppSettings.currentNote.layer.count);
	}

	@Test
	public void undoTakesBothDuplicatedStrokesOff() throws Exception {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 0, 0xff000000, 4);
		stroke(note.editor, 90, 200, 140, 201, 190, 202, 240, 203);
		stroke(note.editor, 90, 330, 140, 331, 190, 332, 240, 333);
		press(note.editor, 165, 201, 500);
		note.topMenuController.menuGroup.selectButton.performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		note.topMenuController.menuGroup.pasteButton.performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, AppSettings.currentNote.layer.count);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(2, AppSettings.currentNote.layer.count);
	}

	@Test
	public void handleScalesAgainOnThePageItsPressScrolled() throws Exception {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		final Editor editor = note.editor;
		choosePen(note, 0, 0xff000000, 4);
		stroke(editor, 90, 330, 140, 331, 190, 332, 240, 333);
		final BoxItem a = last();
		final float w = a.bounds.width();
		press(editor, 165, 331, 500);
		Thread.sleep(300);
		// pressing the handle scrolls the page to bring the stroke to the middle
		dragHandle(editor, 0.5f, 0);
		assertTrue(editor.getScrollY() != 0);
		note.topMenuController.menuGroup.undoButton.performClick();
		assertEquals(w, a.bounds.width(), 1);
		// the handle where it is now drawn still scales the stroke
		Thread.sleep(300);
		dragHandle(editor, 0.5f, 0);
		assertEquals(w / 2, a.bounds.width(), w * 0.05f);
	}

	/** A fresh install's first start: the help notebook of two pages, its guide closed. */
	private static FiiNote helpNotebook() throws InterruptedException {
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
		final ActivityController<FiiNote> c = startController();
		for (int i = 0; i < 2400 && c.get().editor.length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		final FiiNote a = c.get();
		a.findViewById(R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return a;
	}

	@Test
	public void pageBarDragOneSlotRightOpensTheNextPage() throws Exception {
		// a fresh install: the help notebook of two pages
		final FiiNote a = helpNotebook();
		// a copy of the page comes first: three pages, and the bar's slots are one page apart
		final String help = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 2400 && (help.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		a.handleKey(0, true);
		final String first = AppSettings.currentNote.id;
		final NoteEntry next = NoteStorage.storeFor(AppSettings.currentBook).findRightEntry(first, AppSettings.currentBook);
		// pressed on the page number at the foot, dragged one slot right and let go
		shot(a.editor);
		final Field f = EditorOverlay.class.getDeclaredField("pageInfoRect");
		f.setAccessible(true);
		final Rect number = (Rect) f.get(a.editor.dragHandler);
		final float x = number.centerX(), y = number.centerY(), step = 27 * AppSettings.density;
		final long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + step, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + step, y, 0));
		// the page slides away in the frames that the window draws, then the target opens
		final View root = a.getWindow().getDecorView();
		final Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2400 && first.equals(AppSettings.currentNote.id); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			root.draw(new Canvas(b));
		}
		assertEquals(next.id, AppSettings.currentNote.id);
	}

	@Test
	public void aTouchWhileThreeFingersTurnThePageLetsTheNextPageOpen() throws Exception {
		// a fresh install: the help notebook of two pages, shown in the reading view
		final FiiNote a = helpNotebook();
		final String first = AppSettings.currentNote.id;
		// three fingers put down on the right half and lifted turn to the next page
		final View root = a.getWindow().getDecorView();
		final MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[3];
		final MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = root.getWidth() * 0.6f + i * 30;
			pc[i].y = root.getHeight() / 2f;
		}
		final int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_POINTER_DOWN | 2 << 8, MotionEvent.ACTION_POINTER_UP | 2 << 8, MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP };
		final long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], i < 3 ? i + 1 : actions.length - i, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// a finger touches the page while it slides away
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 3f, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 3f, 0));
		final Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2400 && (AppSettings.currentNote == null || first.equals(AppSettings.currentNote.id)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			root.draw(new Canvas(b));
		}
		assertTrue(AppSettings.currentNote != null && !first.equals(AppSettings.currentNote.id));
	}

	@Test
	public void strokesScrollWithTheLongPage() throws InterruptedException {
		final FiiNote note = start();
		final Editor editor = note.editor;
		note.handleKey(1, true);
		editor.requestFocus();
		editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(new String(new char[60]).replace("\0", "line\n"), 1);
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		choosePen(note, 0, 0xffe51c23, 4);
		stroke(editor, 100, 100, 150, 102, 200, 104, 250, 106);
		stroke(editor, 100, 300, 150, 302, 200, 304, 250, 306);
		shot(editor);
		// the stylus setting: a finger drags the page up
		AppSettings.setPalmRejected(true);
		stroke(editor, 160, 350, 160, 300, 160, 250, 160, 200);
		AppSettings.setPalmRejected(false);
		final int dy = editor.getScrollY();
		assertTrue(String.valueOf(dy), dy > 100);
		// the strokes moved up with the text: the lower one shows higher, the upper one is gone
		final Bitmap shot = shot(editor);
		assertEquals(0xffe51c23, shot.getPixel(175, 303 - dy));
		assertTrue(shot.getPixel(175, 103) != 0xffe51c23);
	}
}
