/*
 * Starts FiiNoteIME as an activity from an IMAGE_CAPTURE intent whose EXTRA_OUTPUT is a content
 * URI, then drives it with synthetic touches. Tests that check the result register a byte stream
 * for that URI on the shadow content resolver, decode what the pad wrote, and inspect its pixels.
 * The tapSlot and drag helpers draw or dispatch events and then idle the main looper, so posted
 * work has run before the asserts. Settings start fresh before each test. Tests that change the
 * page scale do so before startPad.
 */
package com.selrara.fiinote.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// The handwriting pad as a camera app: IMAGE_CAPTURE with EXTRA_OUTPUT.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiiNoteIMETest {
	/**
	 * No provider serves this authority; tests that expect an image register an output stream for
	 * it on the shadow resolver.
	 */
	static final Uri OUT = Uri.parse("content://com.example.chat/shot.png");

	@Before
	public void mountStorage() {
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
	}

	static FiiNoteIME startPad() {
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, OUT);
		// setup() runs the activity through create, start and resume; the idle then runs any work
		// those steps posted.
		FiiNoteIME pad = Robolectric.buildActivity(FiiNoteIME.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Every test relies on this starting state of zero line spacing.
		assertEquals(0, pad.lineSpacing);
		return pad;
	}

	// a tap on one of the toolbar's eight slots (the slots are laid out when it is drawn)
	static void tapSlot(View bar, int slot) {
		// The slots are laid out only when the bar is drawn, so it is drawn to an offscreen bitmap
		// first.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// Taps the centre of one eighth of the width; for an 800 px bar, slot 7 gives 800 × 7.5 /
		// 8 = 750, the last slot, which the tests use as OK.
		float x = bar.getWidth() * (slot + 0.5f) / 8, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void confirmWritesTheImageToTheOutputUri() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FiiNoteIME pad = startPad();
		// Registered before the confirming tap, so the write lands in out.
		shadowOf(pad.getContentResolver()).registerOutputStream(OUT, out);
		pad.editor.getText().append("hello");
		// The text is already in the editor, so a single OK sends the picture.
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		// If nothing was written, decoding yields no bitmap and the next line fails.
		Bitmap image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
	}

	@Test
	public void backWithoutConfirmGivesNoImage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FiiNoteIME pad = startPad();
		shadowOf(pad.getContentResolver()).registerOutputStream(OUT, out);
		pad.editor.getText().append("hello");
		// the first back closes the pad's overlay, the second the pad
		pad.onBackPressed();
		assertTrue(!pad.isFinishing());
		pad.onBackPressed();
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
		// A cancelled pad returns no result intent, and out stays empty.
		assertNull(shadowOf(pad).getResultIntent());
		assertEquals(0, out.size());
	}

	@Test
	public void rowsFirstKeyOpensThePadAgain() {
		FiiNoteIME pad = startPad();
		View page = pad.editor;
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		// Key width is the smaller of 63 dp and a fifth of the width left after 63 dp. At density
		// 1 and 480 px wide, that is min(63, 83.4) = 63, so x = 31.5, the first key's centre, 27
		// dp above the bottom.
		float x = 0.5f * Math.min(63 * AppSettings.density, (page.getWidth() - 63 * AppSettings.density) / 5), y = page.getHeight() - 27 * AppSettings.density;
		// closed by Back, the first key of the row under the page opens it again; so while typing
		for (boolean typing : new boolean[] {false, true}) {
			// Each round starts by closing the pad's overlay.
			pad.onBackPressed();
			if (typing)
				assertTrue(page.requestFocus());
			// Redrawn each round so the row's keys are laid out for the current state before the
			// tap.
			page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
			long t = SystemClock.uptimeMillis();
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			assertEquals(View.VISIBLE, pad.findViewById(R.id.overlay).getVisibility());
		}
	}

	@Test
	public void photoPickedFromTheAddMenuGoesOnThePage() throws Exception {
		FiiNoteIME pad = startPad();
		pad.onBackPressed();
		// the add key at the right end of the row under the page, laid out when the page is drawn
		View page = pad.editor;
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		// The add key is aimed at 20 dp in from the right edge, on the same row height.
		float x = page.getWidth() - 20 * AppSettings.density, y = page.getHeight() - 27 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		((ListView) shadowOf(pad.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// the gallery gives a photo, the cropper a cropped copy of it
		File photo = new File(pad.getCacheDir(), "photo.png");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		ShadowActivity sa = shadowOf(pad);
		// The picker's result carries the photo's file URI; the pad then starts a crop request,
		// read on the next line.
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		// The crop result reuses the request's extras, so the pad can match it to its request.
		Intent cropped = CropImage.crop(photo.getPath(), null, new File(pad.getCacheDir(), "crop.jpg").getPath()).putExtras(crop);
		sa.receiveResult(crop, Activity.RESULT_OK, cropped);
		// Exactly one item, the cropped photo, is on the page.
		assertEquals(1, AppSettings.currentNote.layer.count);
	}

	@Test
	public void paperColourPickedFromTheAddMenuIsThePicturesBackground() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FiiNoteIME pad = startPad();
		shadowOf(pad.getContentResolver()).registerOutputStream(OUT, out);
		pad.editor.getText().append("hello");
		pad.onBackPressed();
		// the add key at the right end of the row under the page: its first colour
		View page = pad.editor;
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = page.getWidth() - 20 * AppSettings.density, y = page.getHeight() - 27 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		((ListView) shadowOf(pad.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		Bitmap image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		int c = image.getPixel(1, 1);
		// Pixel (1,1) sits in the corner, away from the text. Each channel may differ by up to 7
		// from the expected colour, which allows for small shifts in the encoded image.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x8f) < 8 && Math.abs(Color.green(c) - 0xd5) < 8 && Math.abs(Color.blue(c) - 0xe1) < 8);
	}

	@Test
	public void wordWrittenAfterAPaperColourIsPickedIsInThePicture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FiiNoteIME pad = startPad();
		shadowOf(pad.getContentResolver()).registerOutputStream(OUT, out);
		pad.onBackPressed();
		// the add key at the right end of the row under the page: its first colour; then the row's first key opens the pad again
		View page = pad.editor;
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		float d = AppSettings.density, y = page.getHeight() - 27 * d;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() - 20 * d, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() - 20 * d, y, 0));
		((ListView) shadowOf(pad.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
		// Same first-key position as in rowsFirstKeyOpensThePadAgain.
		float x = 0.5f * Math.min(63 * d, (page.getWidth() - 63 * d) / 5);
		// These events are stamped after the add-key tap, at 100 and 150 ms, so they form a
		// separate tap.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		// a word written, put into the text and sent: the picture holds it
		View area = pad.findViewById(R.id.inner_rect);
		// A 40 px horizontal stroke across the middle of the writing area.
		drag(area, 100, area.getHeight() * 0.5f, 140);
		// The first OK puts the writing into the text, and the second sends the picture.
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		Bitmap image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		boolean ink = false;
		for (int i = 0; i < image.getWidth() && !ink; i++)
			for (int j = 0; j < image.getHeight() && !ink; j++)
				ink = Color.red(image.getPixel(i, j)) < 100;
		assertTrue("the written word is in the picture", ink);
	}

	/**
	 * Ten moves at 10 ms steps, then the lift at 120 ms. From 100 to 140 the moves land at 104,
	 * 108, … 140 on one row.
	 */
	static void drag(View v, float x0, float y, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pictureHoldsTwoStrokesWrittenOneAboveTheOther() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the pad's page at 100% (130% when no scale is saved)
		AppSettings.load(org.robolectric.RuntimeEnvironment.getApplication());
		// Set before startPad so the pad opens at 100% rather than the 130% default.
		AppSettings.setImePageScale(100);
		FiiNoteIME pad = startPad();
		shadowOf(pad.getContentResolver()).registerOutputStream(OUT, out);
		View area = pad.findViewById(R.id.inner_rect);
		drag(area, 100, area.getHeight() * 0.2f, 140);
		drag(area, 100, area.getHeight() * 0.8f, 140);
		// the first OK puts the writing into the text, the second sends the picture
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		tapSlot(pad.findViewById(R.id.hwtoolbar), 7);
		Bitmap image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
		// two bands of black ink, one above the other, clear of the top edge
		int bands = 0, top = -1;
		boolean above = false;
		// Counts a band on each change from a row without ink to a row with ink. For the row
		// pattern none, ink, ink, none, ink, that is 2 bands with top = 1.
		for (int y = 0; y < image.getHeight(); y++) {
			boolean ink = false;
			for (int x = 0; x < image.getWidth(); x++)
				ink |= Color.red(image.getPixel(x, y)) < 100;
			// bands++ == 0 holds only for the first band, so top keeps the first inked row; top >
			// 0 means row 0 is blank.
			if (ink && !above && bands++ == 0)
				top = y;
			above = ink;
		}
		assertEquals(2, bands);
		assertTrue(top > 0);
	}
}
