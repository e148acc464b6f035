package com.selrara.fiinote.editor.topmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selrara.fiinote.editor.topmenu.TopMenuControllerTest.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The page menu's share to..., in a process of its own, right after typing.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageShareTest {
	@Before
	public void freshInstall() {
		new TopMenuControllerTest().freshInstall();
	}

	/** Page menu, share to..., then a row of it (image, file, PDF); the intent the chooser it brings (two minutes at most) sends. */
	static Intent share(FiiNote a, int row) throws InterruptedException {
		shadowOf(a).clearNextStartedActivities();
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(7);
		shadowOf(list(topWindow(a))).performItemClick(row);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertNotNull(chooser);
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Starts the app, adds a page from the page menu and types on it. */
	static FiiNote typeOnNewPage(String text) throws InterruptedException {
		FiiNote a = start();
		String help = AppSettings.currentNote.id;
		shadowOf(tapMenu(a, a.topMenuController.otherButton)).performItemClick(2);
		waitFor(() -> AppSettings.currentNote != null && !help.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isLoaded());
		a.handleKey(1, true);
		a.editor.getText().append(text);
		idle();
		return a;
	}

	@Test
	public void pageJustTypedSharedAsFileAndPdf() throws Exception {
		FiiNote a = typeOnNewPage("Shared right after typing");
		// the file row sends a typed page as its words
		assertEquals("Shared right after typing", share(a, 1).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Shared right after typing", NoteItem.load(NoteStorage.notesStore().find(AppSettings.currentNote.id), 0, false, false).text.toString());

		Intent pdf = share(a, 2);
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(((Uri) pdf.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void pageJustTypedSharedAsImageShowsItsText() throws Exception {
		FiiNote a = typeOnNewPage("Shared right after typing");
		// as wide as the screen at most, the text drawn dark at the top of the light page
		Bitmap image = BitmapFactory.decodeFile(((Uri) share(a, 0).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(image.getWidth() <= a.getResources().getDisplayMetrics().widthPixels);
		int dark = 0;
		for (int y = 0; y < image.getHeight() / 4; y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (Color.luminance(image.getPixel(x, y)) < 0.4f)
					dark++;
		assertTrue(dark > 100);
	}

	@Test
	public void cropOfAPageJustTypedSendsItsImage() throws Exception {
		FiiNote a = typeOnNewPage("Cropped right after typing");
		shadowOf(a).clearNextStartedActivities();
		// the select button's menu, crop: the page as a picture to an app that crops it
		a.topMenuController.menuGroup.selectButton.performClick();
		idle();
		shadowOf((android.widget.ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(1);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Bitmap image = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (Color.luminance(image.getPixel(x, y)) < 0.4f)
					dark++;
		assertTrue(dark > 100);
	}
}
