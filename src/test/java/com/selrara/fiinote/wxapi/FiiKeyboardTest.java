package com.selrara.fiinote.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.colorpicker.ColorView;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.text.LayoutBlock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The handwriting keyboard, bound by the system to a chat app's input field.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FiiKeyboardTest.SwitchBackRecorder.class)
public class FiiKeyboardTest {
	/** Records the keyboard handing input back to the previous input method. */
	@Implements(InputMethodManager.class)
	public static class SwitchBackRecorder extends ShadowInputMethodManager {
		static int switched;
		static IBinder token;

		@Implementation
		protected boolean switchToLastInputMethod(IBinder imeToken) {
			switched++;
			token = imeToken;
			return true;
		}
	}

	private FiiKeyboard kb;
	private InputMethod im;
	private final IBinder windowToken = new Binder();

	@Before
	public void bindKeyboard() {
		com.selrara.fiinote.browser.BrowserActivityTest.freshInstall();
		SwitchBackRecorder.switched = 0;
		kb = Robolectric.buildService(FiiKeyboard.class).create().get();
		im = (InputMethod) kb.onCreateInputMethodInterface();
		// the window token the system gives the keyboard's window
		ReflectionHelpers.callInstanceMethod(kb.getWindow(), "setToken", ClassParameter.from(IBinder.class, windowToken));
	}

	/** A text field of the given app gets the focus: the system starts input on the keyboard. */
	private EditText focus(String packageName, int inputType) {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setInputType(inputType);
		EditorInfo ei = new EditorInfo();
		ei.packageName = packageName;
		im.startInput(field.onCreateInputConnection(ei), ei);
		return field;
	}

	private static void stroke(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The keyboard shows with its pad: a word is written, OK puts it into the note, send sends it. */
	private void writeWordAndSend() {
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = kb.findViewById(R.id.inner_rect);
		float h = pad.getHeight();
		stroke(pad, 40, h * 0.4f, 40, h * 0.8f);
		stroke(pad, 60, h * 0.5f, 90, h * 0.8f);
		View bar = kb.findViewById(R.id.hwtoolbar);
		FiiNoteIMETest.tapSlot(bar, 7);
		Spanned text = kb.editor.getText();
		assertEquals(1, text.getSpans(0, text.length(), LayoutBlock.class).length);
		FiiNoteIMETest.tapSlot(bar, 7);
	}

	@Test
	public void wordWrittenForWeChatIsSentAsAnImage() throws Exception {
		EditText chat = focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		assertEquals(1, kb.targetApp);
		writeWordAndSend();
		// the note became an image file whose path went into the chat's field
		File image = new File(chat.getText().toString());
		assertTrue(chat.getText().toString(), image.isFile());
		byte[] bytes = Files.readAllBytes(image.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		boolean ink = false;
		for (int x = 0; x < b.getWidth() && !ink; x++)
			for (int y = 0; y < b.getHeight() && !ink; y++)
				ink = Color.luminance(b.getPixel(x, y)) < 0.3f;
		assertTrue("the written word is in the image", ink);
		assertEquals(0, SwitchBackRecorder.switched);
	}

	@Test
	public void wordWrittenInThePadsRightPartIsCommittedWhole() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		View pad = kb.findViewById(R.id.inner_rect);
		float w = pad.getWidth(), h = pad.getHeight();
		// a word of two strokes in the right part of the pad, the second right after the first lift
		stroke(pad, w * 0.7f, h * 0.4f, w * 0.7f, h * 0.8f);
		stroke(pad, w * 0.7f + 20, h * 0.5f, w * 0.7f + 50, h * 0.8f);
		// after the wait it goes onto the page as one word
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Spanned text = kb.editor.getText();
		assertEquals(1, text.getSpans(0, text.length(), LayoutBlock.class).length);
	}

	@Test
	public void keyboardOpensOnAnEmptyPageAfterASend() throws Exception {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		writeWordAndSend();
		// the next message starts on an empty page, without the word already sent
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, kb.editor.getText().length());
	}

	/** A tap on a key of the row under the page (slot 0.5 is the first key), laid out when the page is drawn. */
	private static void tapRowKey(View page, float slot) {
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		float d = AppSettings.density, x = slot * Math.min(63 * d, (page.getWidth() - 63 * d) / 5), y = page.getHeight() - 27 * d;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void backspaceInTheRowUnderThePageDeletesALetter() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		FiiNoteIMETest.tapSlot(kb.findViewById(R.id.hwtoolbar), 4);
		FiiNoteIMETest.tapSlot(kb.findViewById(R.id.hwtoolbar), 4);
		// the row's fifth key (backspace), laid out when the page is drawn
		View page = kb.editor;
		tapRowKey(page, 4.5f);
		assertEquals(" ", kb.editor.getText().toString());
	}

	@Test
	public void pageOpensAtTheKeyboardsPageScale() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		// no scale saved yet: the keyboard's page is shown at 130%
		assertEquals(1.3f * 22 * AppSettings.density, kb.editor.getPaint().getTextSize(), 0.01f);
	}

	@Test
	public void paintButtonDrawsOnThePage() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.findViewById(R.id.hwpaint).performClick();
		assertEquals(View.GONE, kb.findViewById(R.id.overlay).getVisibility());
		// the page takes the room the pad left
		View page = kb.editor;
		kb.rootView.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		kb.rootView.layout(0, 0, page.getWidth(), 400);
		stroke(page, 100, 100, 200, 200);
		assertEquals(1, AppSettings.currentNote.layer.count);
	}

	@Test
	public void paintRowsFirstKeyOpensThePadAgain() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.findViewById(R.id.hwpaint).performClick();
		assertEquals(View.GONE, kb.findViewById(R.id.overlay).getVisibility());
		// the row's first key (back to handwriting), laid out when the page is drawn
		View page = kb.editor;
		tapRowKey(page, 0.5f);
		assertEquals(2, kb.mode);
		assertEquals(View.VISIBLE, kb.findViewById(R.id.overlay).getVisibility());
	}

	@Test
	public void eraserInThePaintRowRubsOutInk() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.findViewById(R.id.hwpaint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = kb.editor;
		kb.rootView.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		kb.rootView.layout(0, 0, page.getWidth(), 400);
		stroke(page, 100, 100, 200, 120);
		// the row's fifth key (eraser), laid out when the page is drawn, then a stroke across the ink
		tapRowKey(page, 4.5f);
		stroke(page, 150, 60, 150, 160);
		Bitmap b = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(b));
		assertEquals(Color.WHITE, b.getPixel(150, 110));
		assertEquals(Color.BLACK, b.getPixel(110, 102));
	}

	@Test
	public void colourPickedFromThePaintRowsPenKeyIsThePensColour() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.findViewById(R.id.hwpaint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View page = kb.editor;
		kb.rootView.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		kb.rootView.layout(0, 0, page.getWidth(), 400);
		// the row's fourth key (the pen, already chosen) opens the colour popup; its fifth swatch is picked
		tapRowKey(page, 3.5f);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ColorView swatch = (ColorView) popup.getContentView().findViewWithTag("5");
		swatch.performClick();
		popup.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// still drawing, and the stroke takes the colour
		stroke(page, 100, 100, 200, 120);
		assertEquals(3, kb.mode);
		assertEquals(swatch.getColor(), ((BoxItem) AppSettings.currentNote.layer.tail).color);
	}

	@Test
	public void eraserSizePickedInThePaintRowIsKept() {
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.findViewById(R.id.hwpaint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the row's fifth key (eraser) opens the size popup; Small is tapped, then the key again
		View page = kb.editor;
		tapRowKey(page, 4.5f);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.e_small).performClick();
		assertTrue(!popup.isShowing());
		tapRowKey(page, 4.5f);
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.getContentView().findViewById(R.id.e_small).isSelected());
	}

	@Test
	public void wordWrittenAfterAPaperColourIsPickedIsSentOnIt() throws Exception {
		EditText chat = focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		// in drawing, the add key at the right end of the row under the page: its first paper colour
		kb.findViewById(R.id.hwpaint).performClick();
		View page = kb.editor;
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = page.getWidth() - 20 * AppSettings.density, y = page.getHeight() - 27 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		((android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		// back to the pad, a word written and sent: the picture holds the word on that colour
		tapRowKey(page, 0.5f);
		writeWordAndSend();
		File image = new File(chat.getText().toString());
		assertTrue(chat.getText().toString(), image.isFile());
		byte[] bytes = Files.readAllBytes(image.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		int c = b.getPixel(1, 1);
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x8f) < 8 && Math.abs(Color.green(c) - 0xd5) < 8 && Math.abs(Color.blue(c) - 0xe1) < 8);
		boolean ink = false;
		for (int i = 0; i < b.getWidth() && !ink; i++)
			for (int j = 0; j < b.getHeight() && !ink; j++)
				ink = Color.luminance(b.getPixel(i, j)) < 0.3f;
		assertTrue("the written word is in the picture", ink);
	}

	@Test
	public void pasteMessagePutsAStrokeCopiedInTheEditorOnThePage() throws Exception {
		// a stroke drawn and copied in the app's editor
		com.selrara.fiinote.editor.FiiNote a = com.selrara.fiinote.editor.FiiNoteStartTest.startController().get();
		a.handleKey(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		com.selrara.fiinote.editor.core.EditorTouchHandlerTest.stroke(a.editor, 90, 200, 140, 201, 190, 202);
		com.selrara.fiinote.model.ItemLayer copy = new com.selrara.fiinote.model.ItemLayer();
		AppSettings.currentNote.layer.copyExcept(copy, null);
		a.clipboardController.copyLayer(copy, true);
		File clip = new File(StoragePaths.getTempPath() + "clip/clip.ncl");
		for (int i = 0; i < 2400 && !clip.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// in the chat's keyboard a text selection shows the paste message; a tap on it pastes the clip
		focus("com.tencent.mm", InputType.TYPE_CLASS_TEXT);
		kb.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		kb.applyLayout(true, 0, true);
		kb.findViewById(R.id.cmd2_bar).performClick();
		assertEquals(1, AppSettings.currentNote.layer.count);
	}

	@Test
	public void otherAppsAndPrivateFieldsSwitchBack() {
		focus("com.android.chrome", InputType.TYPE_CLASS_TEXT);
		assertEquals(1, SwitchBackRecorder.switched);
		assertEquals(windowToken, SwitchBackRecorder.token);
		// in the chat app a password or a number is not written by hand
		focus("com.whatsapp", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertEquals(2, kb.targetApp);
		assertEquals(2, SwitchBackRecorder.switched);
		focus("com.facebook.orca", InputType.TYPE_CLASS_NUMBER);
		assertEquals(3, SwitchBackRecorder.switched);
		focus("com.facebook.orca", InputType.TYPE_CLASS_TEXT);
		assertEquals(3, SwitchBackRecorder.switched);
	}

	/** Stands in for the system's media provider, which the media scanner connects to. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void wordWrittenForWhatsAppGoesToTheGallery() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		EditText chat = focus("com.whatsapp", InputType.TYPE_CLASS_TEXT);
		writeWordAndSend();
		// the image is saved for the gallery and scanned; a toast tells where it is, nothing is typed
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File image = new File(dir.exists() ? dir : StoragePaths.getTempDir(), "fiinote_keyboard__invoke0.jpg");
		assertTrue(image.getPath(), image.isFile());
		for (int i = 0; i < 2400 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowToast.getLatestToast() != null);
		assertEquals(0, chat.getText().length());
		// while the toast is new (the user goes to the gallery) a field only hides the keyboard;
		// later a field elsewhere hands input back and drops the image
		focus("com.android.chrome", InputType.TYPE_CLASS_TEXT);
		assertEquals(0, SwitchBackRecorder.switched);
		assertTrue(image.exists());
		Thread.sleep(1100);
		focus("com.android.chrome", InputType.TYPE_CLASS_TEXT);
		assertEquals(1, SwitchBackRecorder.switched);
		assertTrue(!image.exists());
	}
}
