package com.selrara.fiinote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.EditorSettingsMenuTest;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private Application app;
	private ShadowAppWidgetManager widgets;
	private NoteEntry page;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.init();
		StoragePaths.storageMode = -1;
		int rc = NoteStorage.init(app, true);
		// The init result is put into the failure message, so a code above zero is shown if setup
		// fails.
		assertTrue("init " + rc, rc <= 0);
		// a saved page, the one open in the app
		page = NoteStorage.notesStore().createNote(app, NoteStorage.FOLDER_ALL, null, 0);
		NoteItem item = new NoteItem(page.folder, page.id, null, null);
		item.text.append("Shopping\nmilk");
		item.changed = true;
		assertTrue(item.save(app, true, true, true));
		// Settings are loaded before the saved page is made the current page.
		AppSettings.load(app);
		AppSettings.setCurrentPage(page.id);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		NoteStorage.close(true);
		AppSettings.init();
	}

	@Test
	public void widgetShowsThePageItsButtonsOpenItAndTheSetupIsSaved() {
		// Creating the widget through the shadow also renders the view that getViewFor returns.
		int id = widgets.createWidget(WidgetProvider22.class, R.layout.appwidget_note);
		View v = widgets.getViewFor(id);
		// The widget's title must match the page's own title, getTitle(true).
		assertEquals(page.getTitle(true), ((TextView) v.findViewById(R.id.widget_title)).getText().toString());
		v.findViewById(R.id.widget_page).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
		assertEquals("fiinote_open://" + page.id, open.getDataString());
		v.findViewById(R.id.widget_delete).performClick();
		Intent del = shadowOf(app).getNextStartedActivity();
		assertEquals(DelPage.class.getName(), del.getComponent().getClassName());
		// The delete button starts DelPage with the page id in the "PAGE" extra.
		assertEquals(page.id, del.getStringExtra("PAGE"));

		// the setup screen: this page, fixed, at 250%
		ActivityController<WidgetConfigure> c = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		WidgetConfigure wc = c.get();
		// wc_custom followed by wc_panel_done chooses the current page. Seek bar progress 100 is
		// expected to be saved as a zoom of 250.
		wc.findViewById(R.id.wc_custom).performClick();
		wc.findViewById(R.id.wc_panel_done).performClick();
		((SeekBar) wc.findViewById(R.id.wc_zoom)).setProgress(100);
		wc.findViewById(R.id.wc_ok).performClick();
		// OK's work is posted, so the looper is idled before the result code and finishing state
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(wc).getResultCode());
		assertTrue(wc.isFinishing());
		WidgetConfigure.Config saved = WidgetConfigure.loadConfig(app, id);
		// Mode 1 is the mode this custom, fixed setup must save.
		assertEquals(1, saved.mode);
		assertEquals(page.id, saved.pageId);
		assertEquals(250, saved.zoom);
	}

	@Test
	public void widgetShowsThePageAsEditedInTheApp() throws Exception {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.appwidget_note);
		// The setup screen is accepted with its defaults, tapping only OK.
		Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
				.findViewById(R.id.wc_ok).performClick();
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Polls up to 2400 × 50 ms, about 120 s, until the editor has loaded the current page.
		for (int i = 0; i < 2400 && (AppSettings.currentNote == null || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		c.pause().resume();
		// the first line typed anew, then the user goes home
		c.get().handleKey(1, true);
		// Inserting "Groceries\n" at offset 0 makes Groceries the first line. The pause alone must
		// then carry the new title to the widget.
		c.get().editor.getText().insert(0, "Groceries\n");
		c.pause();
		assertEquals("Groceries", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());
	}

	@Test
	public void widgetShowsThePageTypedJustBeforeTheHomeScreenIsChosen() throws Exception {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.appwidget_note);
		Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
				.findViewById(R.id.wc_ok).performClick();
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		for (int i = 0; i < 2400 && (AppSettings.currentNote == null || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		c.pause().resume();
		// the first line typed anew, then the settings' home page set to the notebooks: the editor saves the page and leaves
		FiiNote a = c.get();
		a.handleKey(1, true);
		a.editor.getText().insert(0, "Groceries\n");
		// The settings strip and its last row are opened, and the home page spinner is set to
		// entry 3. The looper is idled after each step so posted UI work runs before the next one.
		a.handleKey(0, true);
		EditorSettingsMenuTest.tapStrip(a, 5);
		android.view.ViewGroup rows = (android.view.ViewGroup) a.findViewById(R.id.set_edit_settings);
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.Spinner) a.findViewById(R.id.home_page)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		c.pause();
		// Although the editor left through the settings change, the title typed just before must
		// still reach the widget.
		assertEquals("Groceries", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString());
	}

	@Test
	public void galleryInTheSetupPicksThePictureTheWidgetShowsBehindThePage() throws Exception {
		int id = widgets.createWidget(WidgetProvider22.class, R.layout.appwidget_note);
		WidgetConfigure wc = Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		wc.findViewById(R.id.wc_popup).performClick();
		// Tapping the gallery entry must start an ACTION_GET_CONTENT request directly.
		wc.findViewById(R.id.gallery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the background panel shows no camera: the gallery opens at once, and the picture picked there is kept
		ShadowActivity.IntentForResult pick = shadowOf(wc).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A 40×30 PNG in the cache directory is returned as the picked file's Uri.
		java.io.File png = new java.io.File(app.getCacheDir(), "bg.png");
		try (OutputStream o = new java.io.FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(wc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		wc.findViewById(R.id.wc_ok).performClick();
		// The widget's background is saved as the picture's file path.
		assertEquals(png.getPath(), WidgetConfigure.loadConfig(app, id).background);
	}

	@Test
	public void deletingFromTheWidgetEmptiesIt() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.appwidget_note);
		widgets.getViewFor(id).findViewById(R.id.widget_delete).performClick();
		Intent del = shadowOf(app).getNextStartedActivity();
		DelPage d = Robolectric.buildActivity(DelPage.class, del).setup().get();
		d.findViewById(R.id.del_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isFinishing());
		// The page must either be gone or found in a trash folder.
		NoteEntry gone = NoteStorage.findPage(page.id, null);
		assertTrue(gone == null || NoteStorage.isTrashPath(gone.folder));
		View v = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.empty_page), ((TextView) v.findViewById(R.id.widget_title)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.widget_delete).getVisibility());
		v.findViewById(R.id.widget_page).performClick();
		assertEquals("fiinote_open://1", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void homeWidgetButtonsOpenTheirJobs() {
		View v = widgets.getViewFor(widgets.createWidget(WidgetProviderHome.class, R.layout.appwidget_home));
		int[] buttons = { R.id.pagelist, R.id.pageadd, R.id.pagemic, R.id.pagecam, R.id.pagecalc, R.id.pagealarm };
		String[] jobs = { "1", "0", "3", "4", "8", "11" };
		for (int i = 0; i < buttons.length; i++) {
			v.findViewById(buttons[i]).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(FiiNote.class.getName(), open.getComponent().getClassName());
			assertEquals("fiinote_open://" + jobs[i], open.getDataString());
		}
	}

	@Test
	public void homeWidgetKeepsItsButtonsOnceAdded() throws Exception {
		int id = widgets.createWidget(WidgetProviderHome.class, R.layout.appwidget_home);
		// the launcher runs the setup screen the provider's info names, if any, and the user taps OK
		PackageManager pm = app.getPackageManager();
		// Reads the provider's appwidget-provider XML from its receiver meta-data.
		XmlResourceParser x = pm.getReceiverInfo(new ComponentName(app, WidgetProviderHome.class), PackageManager.GET_META_DATA)
				.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (x.next() != XmlResourceParser.START_TAG);
		// Only if the provider names a configure activity is the setup screen run and OK tapped.
		// Either way, the add-page button must still be in the widget's view afterwards.
		if (x.getAttributeValue("http://schemas.android.com/apk/res/android", "configure") != null)
			Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
					.findViewById(R.id.wc_ok).performClick();
		assertTrue(widgets.getViewFor(id).findViewById(R.id.pageadd) != null);
	}

	@Test
	public void homeWidgetNewPageButtonOpensANewPage() throws Exception {
		View v = widgets.getViewFor(widgets.createWidget(WidgetProviderHome.class, R.layout.appwidget_home));
		v.findViewById(R.id.pageadd).performClick();
		// The page count is taken before FiiNote is launched with the intent the button started.
		int pages = NoteStorage.notesStore().pageCount();
		Robolectric.buildActivity(FiiNote.class, shadowOf(app).getNextStartedActivity()).setup();
		for (int i = 0; i < 2400 && (AppSettings.currentNote == null || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// the editor shows a new, empty page beside the one open before
		assertEquals(pages + 1, NoteStorage.notesStore().pageCount());
		// Exactly one page was added. The current note is that new page, not the one saved in
		// setUp.
		assertTrue(!page.id.equals(AppSettings.currentNote.id) && AppSettings.currentNote.isNew);
	}

	@Test
	public void homeWidgetNewPageAfterTheCalculatorIsAPlainPage() throws Exception {
		View v = widgets.getViewFor(widgets.createWidget(WidgetProviderHome.class, R.layout.appwidget_home));
		v.findViewById(R.id.pagecalc).performClick();
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(app).getNextStartedActivity()).setup();
		for (int i = 0; i < 2400 && (AppSettings.currentNote == null || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String calc = AppSettings.currentNote.id;
		// The calculator job must open a page that has at least one calculation.
		assertTrue(AppSettings.currentNote.calcCount > 0);
		// back home, then the widget's new page button: a page for text, not another calculator
		c.pause().stop();
		v.findViewById(R.id.pageadd).performClick();
		// The new page intent is delivered to the same stopped activity, which is then restarted
		// and resumed.
		c.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
		// Waits until the current note is no longer the calculator page and has loaded.
		for (int i = 0; i < 2400 && (calc.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(AppSettings.currentNote.isNew && !calc.equals(AppSettings.currentNote.id));
		// The new page must hold no calculations.
		assertEquals(0, AppSettings.currentNote.calcCount);
	}

	@Test
	public void homeWidgetCameraButtonPutsThePhotoOnANewPage() throws Exception {
		View v = widgets.getViewFor(widgets.createWidget(WidgetProviderHome.class, R.layout.appwidget_home));
		v.findViewById(R.id.pagecam).performClick();
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, shadowOf(app).getNextStartedActivity()).setup();
		ShadowActivity.IntentForResult camera = null;
		// Polls until the editor starts an activity for a result, up to about 120 s.
		for (int i = 0; i < 2400 && (camera = shadowOf(c.get()).getNextStartedActivityForResult()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// the camera app writes its photo where the capture intent says, then answers OK
		Uri out = ((Intent) camera.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The result carries an empty intent; the photo is read from the output Uri written above.
		shadowOf(c.get()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppSettings.currentNote.isNew && !page.id.equals(AppSettings.currentNote.id));
		// The photo must become the first item in the new page's layer.
		assertTrue(AppSettings.currentNote.layer.head instanceof AttachmentItem);
	}

	@Test
	public void noWidgetIdClosesTheSetupScreen() {
		// Without EXTRA_APPWIDGET_ID the setup screen must finish at once with RESULT_CANCELED.
		WidgetConfigure wc = Robolectric.buildActivity(WidgetConfigure.class, new Intent()).setup().get();
		assertTrue(wc.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wc).getResultCode());
	}
}
