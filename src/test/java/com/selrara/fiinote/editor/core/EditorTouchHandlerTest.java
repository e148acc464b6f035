package com.selrara.fiinote.editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTouchHandlerTest {

	/** Starts FiiNote from the launcher and waits (a few seconds at most) until the page shows. */
	static FiiNote start() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final FiiNote note = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		for (int i = 0; i < 100 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (note.error != null)
			note.error.printStackTrace(System.out);
		assertEquals(0, note.lineSpacing);
		return note;
	}

	/** Draws a stroke through the points (view coordinates) as the touch screen sends it. */
	static void stroke(final Editor editor, final float... xy) {
		final long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes penId the current pen with the colour and width, as the pen toolbar does. */
	static void choosePen(final FiiNote note, final int penId, final int color, final float width) {
		final ColorPicker palette = note.getColorPalette();
		final android.content.SharedPreferences.Editor e = palette.prefs.edit();
		ColorPicker.savePenWidth(e, penId, width);
		e.commit();
		palette.selectColor(note, penId);
		palette.setColor(color);
	}

	static Bitmap shot(final Editor editor) {
		final Bitmap b = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
		editor.draw(new android.graphics.Canvas(b));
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

	@Test
	public void drawPenAndMarkerEraseAndClear() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, note.getTextSize());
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

		// Clear the page; undo brings the marker back.
		editor.document.clearAll();
		assertEquals(0, countType(12));
		editor.document.restoreDeleted();
		assertEquals(1, countType(12));
	}

	@Test
	public void recognitionTurnsCircleAndLineIntoShapes() throws InterruptedException {
		final FiiNote note = start();
		note.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		AppSettings.load(null).autoRecognize = true;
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
	}
}
