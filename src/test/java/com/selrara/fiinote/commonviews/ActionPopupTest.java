/*
 * Before each test, saves a page in NoteStorage and sets it as the static current note; stop
 * clears that field afterwards. The share helper opens the share popup, taps one of its list rows
 * and polls until a chooser activity starts, then returns the ACTION_SEND intent wrapped in it.
 * The tests read the file behind that intent's EXTRA_STREAM uri. Export runs ImageExporter once
 * for PNG and once for JPEG and waits for its saved toast. Results come after the tap, so each
 * wait alternates looper idling with short sleeps.
 */
package com.selrara.fiinote.commonviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.capture.ImageExporter;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The page menu's share popup sends the open page as a PDF or an image; the exporter writes the page as PNG and JPEG.
@RunWith(RobolectricTestRunner.class)
public class ActionPopupTest {
	Activity activity;
	NoteItem page;

	@Before
	public void start() {
		// External storage is marked mounted and storageMode set to -1 before init; the test goes
		// on only if init returns zero or less.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppSettings.init();
		StoragePaths.storageMode = -1;
		assertTrue(NoteStorage.init(activity, true) <= 0);
		NoteEntry ne = NoteStorage.notesStore().createNote(activity, NoteStorage.FOLDER_ALL, null, 0);
		// The page wraps the new entry's folder and id and is flagged changed before save, which
		// must succeed.
		page = new NoteItem(ne.folder, ne.id, null, null);
		page.text.append("exported words");
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));
		AppSettings.currentNote = page;
	}

	@After
	public void stop() {
		AppSettings.currentNote = null;
	}

	/**
	 * Depth-first search returning the first ListView in the tree, or null when there is none.
	 */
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

	/** Taps item position of the share popup; returns the intent the chooser it brings (within 5 s) sends. */
	Intent share(int position) throws InterruptedException {
		ActionPopup.showShare(activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is the most recently added window in the shadow window manager, so its list is
		// looked for in the last view.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		shadowOf(list(windows.get(windows.size() - 1))).performItemClick(position);
		Intent chooser = null;
		// Each round idles the looper and sleeps 50 ms, stopping at the first started activity or
		// after 2400 rounds.
		for (int i = 0; i < 2400 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull(chooser);
		// The started intent is a chooser; the send intent itself is carried in its EXTRA_INTENT
		// extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void shareAsPdfAndAsImageFromAScreenOtherThanTheEditor() throws Exception {
		// Row 2 gives the PDF and row 0 the JPEG image, as the asserted types show.
		Intent send = share(2);
		assertEquals("application/pdf", send.getType());
		File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The first four bytes must be the PDF signature.
		assertEquals("%PDF", new String(head(pdf), "US-ASCII"));
		// ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text.
		String body = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		// One page, an image object and the end-of-file marker: a one-page PDF that holds the page
		// as an image.
		assertTrue(body.contains("/Count 1 ") && body.contains("/Subtype /Image") && body.trim().endsWith("%%EOF"));

		send = share(0);
		assertEquals("image/jpeg", send.getType());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharedImageShowsThePagesPicture() throws Exception {
		// a red picture attached to the page
		new File(page.getAttachDir()).mkdirs();
		// An 80 × 60 bitmap filled with red, written as a PNG into the page's attachment
		// directory.
		Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(new File(page.getAttachDir(), "photo.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The page's layer gets an AttachmentItem for that file, and the page is saved again.
		page.layer.addItem(new AttachmentItem("photo.png", 10, 60, 80, 60));
		page.changed = true;
		assertTrue(page.save(activity, true, true, true));
		Bitmap image = BitmapFactory.decodeFile(((Uri) share(0).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Counts strong red pixels (red over 200, green under 60); over 2000 is close to half of
		// the picture's 80 × 60 = 4800 pixels.
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (Color.red(image.getPixel(x, y)) > 200 && Color.green(image.getPixel(x, y)) < 60)
					n++;
		assertTrue(n > 2000);
	}

	/**
	 * Reads the first four bytes; the assertion fails if fewer arrive.
	 */
	static byte[] head(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[4];
			assertEquals(4, in.read(b));
			return b;
		}
	}

	@Test
	public void exportPageAsPngAndJpeg() throws Exception {
		File dir = new File(activity.getCacheDir(), "export");
		dir.mkdirs();
		// false writes the PNG and true the JPEG, in that order; each run ends when its toast
		// appears.
		for (boolean jpg : new boolean[] { false, true }) {
			// Cleared so the poll below waits for this run's toast, not the previous run's.
			ShadowToast.reset();
			new ImageExporter().exportToFile(activity, dir.getPath(), "page", NoteStorage.storeFor(page.folder), new String[] { page.id },
					true, false, jpg, true, true, 0, 0, true);
			for (int i = 0; i < 2400 && ShadowToast.getTextOfLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		}
		// The exporter's "page" name becomes page.png and page.jpg in the export directory.
		File png = new File(dir, "page.png"), jpeg = new File(dir, "page.jpg");
		assertTrue(png.length() > 0 && jpeg.length() > 0);
		// Byte 1 of a PNG is 'P' and a JPEG begins with 0xFF, so each file holds the format its
		// name gives.
		assertEquals('P', head(png)[1]);
		assertEquals((byte) 0xFF, head(jpeg)[0]);
	}
}
