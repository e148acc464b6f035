package com.selrara.fiinote.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.ActionPopup;
import com.selrara.fiinote.editor.core.EditorTouchHandlerTest;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widget.WidgetConfigure;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

// The page menu's insert popup: a gallery photo goes through the cropper onto the page and shows there, a file goes on as an icon;
// both open again from the page. The widget setup's help opens the app's site.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentPickerTest {
	@Before
	public void mountStorage() {
		FiiNoteStartTest.freshInstall();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the popup shown last. */
	static ListView lastMenu(android.app.Activity a) {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		return list(windows.get(windows.size() - 1));
	}

	/** The page menu, opened from the top bar's button. */
	static ListView pageMenu(FiiNote note) {
		note.topMenuController.showPopupMenu(note.topMenuController.otherButton);
		idle();
		return lastMenu(note);
	}

	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Taps item position of the insert popup and answers the picker it starts with the file. */
	static void insert(FiiNote note, int position, Uri picked) {
		ActionPopup.showInsert(note, note.topMenuController.otherButton);
		idle();
		shadowOf(lastMenu(note)).performItemClick(position);
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	static AttachmentItem lastAttachment() {
		AttachmentItem last = null;
		for (Object o = AppSettings.currentNote.layer.head; o != null; o = ((com.selrara.fiinote.model.NoteItem) o).next)
			if (o instanceof AttachmentItem)
				last = (AttachmentItem) o;
		return last;
	}

	// a tap on the editor at view point x, y; a first tap is taken after 300 ms (a second may follow)
	static void tap(FiiNote note, float x, float y) {
		long t = SystemClock.uptimeMillis();
		note.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		note.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Starts FiiNote and opens a new page (page units are pixels there: scale 1, no scroll). */
	static FiiNote startOnNewPage() throws Exception {
		return onNewPage(FiiNoteStartTest.start());
	}

	static FiiNote onNewPage(FiiNote note) throws Exception {
		String help = AppSettings.currentNote.id;
		note.duplicatePage();
		for (int i = 0; i < 2400 && help.equals(AppSettings.currentNote.id); i++) {
			idle();
			Thread.sleep(50);
		}
		return note;
	}

	/** The file plan.pdf put on the page over its text typed as "x" (so that the file lies on an empty part of the page). */
	static AttachmentItem insertPdf(FiiNote note) throws Exception {
		note.editor.selectAll();
		note.editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("x", 1);
		File doc = new File(note.getCacheDir(), "plan.pdf");
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write("%PDF-1.4\n".getBytes());
		}
		insert(note, 2, Uri.fromFile(doc));
		return lastAttachment();
	}

	/** A red 80 x 60 photo picked in the insert popup's gallery row; the user keeps its left half in the cropper. */
	static AttachmentItem insertPhoto(FiiNote note) throws Exception {
		File photo = new File(note.getCacheDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		insert(note, 0, Uri.fromFile(photo));
		// the cropper gets the photo; the user keeps its left half
		ShadowActivity.IntentForResult crop = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(50, crop.requestCode);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		cropper.cropRect.set(0, 0, 40, 60);
		cropper.cropImage();
		shadowOf(note).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle();
		return lastAttachment();
	}

	static boolean red(Bitmap shot, float x, float y) {
		int px = shot.getPixel((int) x, (int) y);
		return Color.red(px) > 220 && Color.green(px) < 40 && Color.blue(px) < 40;
	}

	@Test
	public void galleryPhotoIsCroppedFileIsInsertedAndBothOpenAgain() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		assertNotNull(pic);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pic.resolveFile(AppSettings.currentNote).getPath(), o);
		assertEquals(40, o.outWidth);
		assertEquals(60, o.outHeight);
		assertEquals(40, pic.width);
		// the page shows the photo itself
		assertTrue(red(EditorTouchHandlerTest.shot(note.editor), pic.bounds.centerX(), pic.bounds.centerY()));

		File doc = new File(note.getCacheDir(), "plan.pdf");
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write("%PDF-1.4\n".getBytes());
		}
		insert(note, 2, Uri.fromFile(doc));
		AttachmentItem file = lastAttachment();
		assertTrue(file != pic);
		assertTrue(file.resolveFile(AppSettings.currentNote).exists());
		// a tap in draw mode opens them again: the file in its viewer, the photo in the page's image view
		shadowOf(note).clearNextStartedActivities();
		note.handleKey(3, true);
		idle();
		tap(note, 80, 30);
		Intent view = shadowOf(note).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getDataString(), view.getDataString().endsWith("plan.pdf"));
		Thread.sleep(700);
		tap(note, 44, 78);
		assertTrue(note.editor.overlayHandler.isActive());
		assertNull(shadowOf(note).getNextStartedActivity());
	}

	@Test
	public void insertedPhotoAndRecolouredStrokeAreDrawnAtOnce() throws Exception {
		FiiNote note = startOnNewPage();
		note.handleKey(3, true);
		idle();
		EditorTouchHandlerTest.choosePen(note, 0, 0xff000000, 4);
		EditorTouchHandlerTest.stroke(note.editor, 100, 300, 150, 302, 200, 304, 250, 306);
		BoxItem stroke = (BoxItem) AppSettings.currentNote.layer.tail;
		assertEquals(0xff000000, EditorTouchHandlerTest.shot(note.editor).getPixel(175, 303));
		// the photo shows as soon as the cropper hands it back
		AttachmentItem pic = insertPhoto(note);
		assertTrue(red(EditorTouchHandlerTest.shot(note.editor), pic.bounds.centerX(), pic.bounds.centerY()));
		// a long press selects the stroke (objects mode); a swatch of the brush colour popup recolours it
		EditorTouchHandlerTest.press(note.editor, 175, 303, 500);
		assertEquals(4, note.currentMode);
		assertEquals(0xff000000, EditorTouchHandlerTest.shot(note.editor).getPixel(175, 303));
		note.topMenuController.menuGroup.brushColorButton.performClick();
		PopupWindow popup = shadowOf(note.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1)).getChildAt(2).performClick();
		popup.dismiss();
		idle();
		assertTrue(stroke.color != 0xff000000);
		assertEquals(stroke.color, EditorTouchHandlerTest.shot(note.editor).getPixel(175, 303));
	}

	@Test
	public void widgetSetupHelpOpensTheAppSite() {
		WidgetConfigure setup = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
		setup.findViewById(R.id.wc_help).performClick();
		Intent view = shadowOf(setup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://" + AppSettings.serverHost, view.getDataString());
	}

	@Test
	public void voiceMemoFromTheHomeWidgetMicGoesOnThePage() throws Exception {
		com.selrara.fiinote.browser.BrowserActivityTest.makePages("Shopping");
		FiiNote note = Robolectric.buildActivity(FiiNote.class, com.selrara.fiinote.shortcut.ShortcutHelper.buildNoteIntent(org.robolectric.RuntimeEnvironment.getApplication(), "3")).setup().get();
		for (int i = 0; i < 2400 && !note.autoSaver.isEditing(); i++) {
			idle();
			Thread.sleep(50);
		}
		// the microphone's recording, then back ends it
		try (FileOutputStream o = new FileOutputStream(note.autoSaver.target)) {
			o.write(new byte[1000]);
		}
		note.findViewById(R.id.guide_ok).performClick(); // the first start's guide
		idle();
		note.onBackPressed();
		idle();
		assertTrue(!note.autoSaver.isEditing());
		AttachmentItem memo = lastAttachment();
		assertNotNull(memo);
		assertEquals(1000, memo.resolveFile(AppSettings.currentNote).length());
	}

	@Test
	public void insertPopupVoiceMemoRecords() throws Exception {
		FiiNote note = startOnNewPage();
		ActionPopup.showInsert(note, note.topMenuController.otherButton);
		idle();
		ListView menu = lastMenu(note);
		assertEquals(note.getString(R.string.voice_memo), menu.getAdapter().getItem(3).toString());
		shadowOf(menu).performItemClick(3);
		idle();
		assertTrue(note.autoSaver.isEditing());
	}

	@Test
	public void fileInsertedFromTheBrowserGoesOnAPageInTheEditor() throws Exception {
		com.selrara.fiinote.browser.BrowserActivityTest.makePages("Shopping");
		com.selrara.fiinote.browser.BrowserActivity browser = Robolectric.buildActivity(com.selrara.fiinote.browser.BrowserActivity.class, new Intent()).setup().get();
		idle();
		// the strip's insert popup in the browser, its File row: the editor opens and starts the file picker
		ActionPopup.showInsert(browser, browser.shareButton);
		idle();
		shadowOf(lastMenu(browser)).performItemClick(2);
		idle();
		Intent link = shadowOf(browser).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), link.getComponent().getClassName());
		FiiNote note = Robolectric.buildActivity(FiiNote.class, link).setup().get();
		ShadowActivity.IntentForResult pick = null;
		for (int i = 0; i < 2400 && pick == null; i++) {
			idle();
			Thread.sleep(50);
			pick = shadowOf(note).getNextStartedActivityForResult();
		}
		assertEquals(59, pick.requestCode);
		File doc = new File(note.getCacheDir(), "plan.pdf");
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write("%PDF-1.4\n".getBytes());
		}
		shadowOf(note).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		idle();
		assertTrue(lastAttachment().resolveFile(AppSettings.currentNote).getName().endsWith("plan.pdf"));
	}

	@Test
	public void pageDeletedAfterAFileWasOpenedFromSelectModeOffersItsUndo() throws Exception {
		org.robolectric.android.controller.ActivityController<FiiNote> c = FiiNoteStartTest.startController();
		FiiNote note = onNewPage(c.get());
		note.findViewById(R.id.guide_ok).performClick();
		AttachmentItem file = insertPdf(note);
		// selected by a long press in draw mode, opened in its viewer from the select popup
		note.handleKey(3, true);
		idle();
		EditorTouchHandlerTest.press(note.editor, file.bounds.centerX() + 14 * AppSettings.density, file.bounds.centerY(), 500);
		note.topMenuController.menuGroup.selectButton.performClick();
		idle();
		shadowOf(lastMenu(note)).performItemClick(1);
		assertEquals("application/pdf", shadowOf(note).getNextStartedActivity().getType());
		// back from the viewer to typing, the page menu's Delete: the bar offering its undo shows
		c.pause().resume();
		note.handleKey(1, true);
		idle();
		ListView menu = pageMenu(note);
		assertEquals(note.getString(R.string.delete), menu.getAdapter().getItem(4).toString());
		shadowOf(menu).performItemClick(4);
		idle();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 2400 && note.topMenu3.getMenuId() == -1; i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(note.getString(R.string.prompt_lastpage2trash), ((android.widget.TextView) note.findViewById(R.id.cmd_txt)).getText().toString());
	}

	/** The home widget's mic link starts a memo on a new page; 1000 bytes are recorded so far. */
	private static org.robolectric.android.controller.ActivityController<FiiNote> recordingMemo() throws Exception {
		com.selrara.fiinote.browser.BrowserActivityTest.makePages("Shopping");
		org.robolectric.android.controller.ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, com.selrara.fiinote.shortcut.ShortcutHelper.buildNoteIntent(org.robolectric.RuntimeEnvironment.getApplication(), "3")).setup();
		for (int i = 0; i < 2400 && !c.get().autoSaver.isEditing(); i++) {
			idle();
			Thread.sleep(50);
		}
		try (FileOutputStream o = new FileOutputStream(c.get().autoSaver.target)) {
			o.write(new byte[1000]);
		}
		return c;
	}

	/** The memo is saved on the page it was recorded on. */
	private static void assertMemoSavedOn(String memoPage) {
		com.selrara.fiinote.storage.NoteItem saved = com.selrara.fiinote.storage.NoteItem.load(com.selrara.fiinote.storage.NoteStorage.findPage(memoPage, null), 0, false, false);
		assertNotNull(saved);
		AttachmentItem memo = null;
		for (Object o = saved.layer.head; o != null; o = ((com.selrara.fiinote.model.NoteItem) o).next)
			if (o instanceof AttachmentItem)
				memo = (AttachmentItem) o;
		assertNotNull(memo);
		assertEquals(1000, memo.resolveFile(saved).length());
	}

	@Test
	public void voiceMemoRecordingWhenThePageIsTurnedStaysOnItsPage() throws Exception {
		FiiNote note = recordingMemo().get();
		note.findViewById(R.id.guide_ok).performClick();
		note.handleKey(0, true);
		idle();
		String memoPage = AppSettings.currentNote.id;
		// while it records, the page number at the foot is dragged one slot right: the next page opens
		EditorTouchHandlerTest.shot(note.editor);
		java.lang.reflect.Field f = com.selrara.fiinote.editor.core.EditorOverlay.class.getDeclaredField("pageInfoRect");
		f.setAccessible(true);
		android.graphics.Rect number = (android.graphics.Rect) f.get(note.editor.dragHandler);
		float x = number.centerX(), y = number.centerY() - note.editor.getScrollY(), step = 27 * AppSettings.density;
		long t = SystemClock.uptimeMillis();
		note.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		note.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + step, y, 0));
		note.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + step, y, 0));
		// the page slides away in the frames the window draws, then the next page opens
		View root = note.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 2400 && memoPage.equals(AppSettings.currentNote.id); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(new android.graphics.Canvas(frame));
		}
		assertTrue(!memoPage.equals(AppSettings.currentNote.id));
		// the memo is on the page it was recorded on, saved there
		assertMemoSavedOn(memoPage);
	}

	@Test
	public void voiceMemoRecordingWhenANewPageIsMadeStaysOnItsPage() throws Exception {
		FiiNote note = recordingMemo().get();
		note.findViewById(R.id.guide_ok).performClick();
		idle();
		String memoPage = AppSettings.currentNote.id;
		// while it records, the page menu's New page
		ListView menu = pageMenu(note);
		assertEquals(note.getString(R.string.new_page), menu.getAdapter().getItem(2).toString());
		shadowOf(menu).performItemClick(2);
		for (int i = 0; i < 2400 && memoPage.equals(AppSettings.currentNote.id); i++) {
			idle();
			Thread.sleep(50);
		}
		assertMemoSavedOn(memoPage);
	}

	@Test
	public void voiceMemoRecordingWhenTheHomeWidgetOpensThePageListStaysOnItsPage() throws Exception {
		org.robolectric.android.controller.ActivityController<FiiNote> c = recordingMemo();
		FiiNote note = c.get();
		String memoPage = AppSettings.currentNote.id;
		// the home screen, then the widget's page list while the memo records
		c.pause().stop();
		c.newIntent(com.selrara.fiinote.shortcut.ShortcutHelper.buildNoteIntent(org.robolectric.RuntimeEnvironment.getApplication(), "1")).restart().start().resume();
		idle();
		assertEquals(com.selrara.fiinote.browser.BrowserActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
		assertMemoSavedOn(memoPage);
	}

	@Test
	public void fileAProviderHandsOverWithNoPathIsAttachedAndOpensAgain() throws Exception {
		FiiNote note = startOnNewPage();
		byte[] pdf = "%PDF-1.4\nQuarterly\n".getBytes();
		Uri picked = Uri.parse("content://com.example.documents/document/report.pdf");
		shadowOf(note.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pdf));
		insert(note, 2, picked);
		AttachmentItem file = lastAttachment();
		assertNotNull(file);
		assertArrayEquals(pdf, Files.readAllBytes(file.resolveFile(AppSettings.currentNote).toPath()));
		// a tap in draw mode opens it in its viewer
		shadowOf(note).clearNextStartedActivities();
		note.handleKey(3, true);
		idle();
		tap(note, file.bounds.centerX(), file.bounds.centerY());
		Intent view = shadowOf(note).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void photoInsertedOnAPageScrolledDownIsDrawnWhereItLies() throws Exception {
		FiiNote note = startOnNewPage();
		note.handleKey(1, true);
		for (int i = 0; i < 80; i++)
			note.editor.getText().append("line " + i + "\n");
		idle();
		note.editor.scrollTo(0, 647);
		AttachmentItem pic = insertPhoto(note);
		assertEquals(667, (int) pic.bounds.top);
		// the editor as its frame draws it, scrolled
		Bitmap shot = Bitmap.createBitmap(note.editor.getWidth(), note.editor.getHeight(), Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(shot);
		canvas.translate(0, -647);
		note.editor.draw(canvas);
		assertTrue(red(shot, pic.bounds.centerX(), pic.bounds.centerY() - 647));
	}

	@Test
	public void photoOfAClearedPageShowsAgainAfterUndo() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		note.handleKey(3, true);
		idle();
		note.editor.document.clearAll();
		idle();
		note.topMenuController.menuGroup.undoButton.performClick();
		idle();
		assertTrue(pic.resolveFile(AppSettings.currentNote).exists());
		assertTrue(red(EditorTouchHandlerTest.shot(note.editor), pic.bounds.centerX(), pic.bounds.centerY()));
	}

	@Test
	public void photoDraggedTwiceInSelectModeIsDrawnWhereItIsLetGo() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		note.handleKey(3, true);
		idle();
		float x = pic.bounds.centerX(), y = pic.bounds.centerY();
		// a long press selects it; two drags from it take it 100 right, then 40 more
		EditorTouchHandlerTest.press(note.editor, x, y, 500);
		EditorTouchHandlerTest.stroke(note.editor, x, y, x + 50, y + 75, x + 100, y + 150);
		assertTrue(red(EditorTouchHandlerTest.shot(note.editor), x + 100, y + 150));
		EditorTouchHandlerTest.stroke(note.editor, x + 100, y + 150, x + 120, y + 150, x + 140, y + 150);
		assertEquals(x + 140, pic.bounds.centerX(), 1);
		Bitmap shot = EditorTouchHandlerTest.shot(note.editor);
		assertTrue(red(shot, x + 140, y + 150));
		assertTrue(!red(shot, x + 100, y + 150));
	}

	@Test
	public void photoEnlargedByItsHandleIsDrawnWhole() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		note.handleKey(3, true);
		idle();
		// a long press selects it; its handle, drawn out to twice its distance, enlarges it (the
		// press on the handle scrolls the page to bring the photo to the middle)
		EditorTouchHandlerTest.press(note.editor, pic.bounds.centerX(), pic.bounds.centerY(), 500);
		Thread.sleep(300);
		EditorTouchHandlerTest.dragHandle(note.editor, 2, 0);
		assertTrue(pic.width > 60);
		Bitmap shot = EditorTouchHandlerTest.shot(note.editor);
		float left = 14 * AppSettings.density - note.editor.getScrollX(), top = -note.editor.getScrollY();
		assertTrue(red(shot, left + pic.bounds.left + 5, top + pic.bounds.top + 5));
		assertTrue(red(shot, left + pic.bounds.centerX(), top + pic.bounds.centerY()));
	}

	@Test
	public void undoPutsADraggedPhotoBackWhereItWas() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		note.handleKey(3, true);
		idle();
		float x = pic.bounds.centerX(), y = pic.bounds.centerY();
		// selected by a long press, then dragged in one go: undo takes the whole drag back
		EditorTouchHandlerTest.press(note.editor, x, y, 500);
		EditorTouchHandlerTest.stroke(note.editor, x, y, x + 50, y + 75, x + 100, y + 150);
		note.topMenuController.menuGroup.undoButton.performClick();
		idle();
		assertEquals(x, pic.bounds.centerX(), 1);
		assertEquals(y, pic.bounds.centerY(), 1);
	}

	@Test
	public void photoCopiedOntoAnotherPageShowsThere() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem pic = insertPhoto(note);
		note.handleKey(3, true);
		idle();
		// selected by a long press, copied from the edit popup
		EditorTouchHandlerTest.press(note.editor, pic.bounds.centerX(), pic.bounds.centerY(), 500);
		File clip = new File(com.selrara.fiinote.storage.StoragePaths.getTempPath() + "clip/clip.ncl");
		note.topMenuController.menuGroup.pasteButton.performClick();
		idle();
		((ListView) shadowOf(note.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		for (int i = 0; i < 2400 && !clip.exists(); i++) {
			idle();
			Thread.sleep(50);
		}
		// the help notebook's other page, where the paste button pastes it
		String other = null;
		for (String id : com.selrara.fiinote.storage.NoteStorage.notesStore().pages.keySet())
			if (!id.equals(AppSettings.currentNote.id))
				other = id;
		note.openPage(com.selrara.fiinote.storage.NoteStorage.findPage(other, null), 0L, -1, null, -1, false, true);
		for (int i = 0; i < 2400 && !other.equals(AppSettings.currentNote.id); i++) {
			idle();
			Thread.sleep(50);
		}
		note.handleKey(3, true);
		idle();
		note.topMenuController.menuGroup.pasteButton.performClick();
		idle();
		AttachmentItem copy = lastAttachment();
		assertTrue(red(EditorTouchHandlerTest.shot(note.editor), copy.bounds.centerX(), copy.bounds.centerY()));
	}

	@Test
	public void fileTappedInTextBoxModeOpens() throws Exception {
		FiiNote note = startOnNewPage();
		AttachmentItem file = insertPdf(note);
		// a tap on it in text box mode opens it in its viewer
		note.handleKey(5, true);
		idle();
		shadowOf(note).clearNextStartedActivities();
		tap(note, file.bounds.centerX() + 14 * AppSettings.density, file.bounds.centerY());
		Intent view = shadowOf(note).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void pageMenuPlayPlaysAMemoInAGroup() throws Exception {
		FiiNote note = startOnNewPage();
		note.findViewById(R.id.guide_ok).performClick();
		// a memo recorded from the insert popup, then Back ends it
		ActionPopup.showInsert(note, note.topMenuController.otherButton);
		idle();
		shadowOf(lastMenu(note)).performItemClick(3);
		idle();
		try (FileOutputStream o = new FileOutputStream(note.autoSaver.target)) {
			o.write(new byte[100]);
		}
		note.onBackPressed();
		idle();
		File memo = lastAttachment().resolveFile(AppSettings.currentNote);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// a stroke beside it; a long press selects it, the select popup's Group groups the page
		note.handleKey(3, true);
		idle();
		EditorTouchHandlerTest.choosePen(note, 0, 0xff000000, 4);
		EditorTouchHandlerTest.stroke(note.editor, 100, 300, 150, 302, 200, 304, 250, 306);
		EditorTouchHandlerTest.press(note.editor, 175, 303, 500);
		note.topMenuController.menuGroup.selectButton.performClick();
		idle();
		shadowOf(lastMenu(note)).performItemClick(4);
		idle();
		// the page menu's Play plays the memo
		note.handleKey(1, true);
		idle();
		ListView menu = pageMenu(note);
		assertEquals(note.getString(R.string.play), menu.getAdapter().getItem(1).toString());
		shadowOf(menu).performItemClick(1);
		idle();
		assertEquals(memo, note.autoSaver.target);
	}

	@Test
	public void webViewerShareHandsTheFileOverThroughTheAppsProvider() throws Exception {
		File page = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "trip.mht");
		try (FileOutputStream o = new FileOutputStream(page)) {
			o.write("MIME-Version: 1.0\n\n<html>Trip</html>".getBytes());
		}
		MhtViewer viewer = Robolectric.buildActivity(MhtViewer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(page))).setup().get();
		// the menu's Share to
		viewer.findViewById(R.id.menuBtn).performClick();
		idle();
		shadowOf(list(shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView())).performItemClick(1);
		Intent view = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertTrue(view.getData().getPath().endsWith("trip.mht"));
	}
}
