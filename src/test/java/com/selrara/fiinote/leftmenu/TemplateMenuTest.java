package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The template panel of the side menu, opened from the editor's quick-launch strip.
@RunWith(RobolectricTestRunner.class)
public class TemplateMenuTest {
	@Before
	public void freshInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NoteStorage.close(true);
		AppSettings.currentNote = null;
		AppSettings.init();
		ViewUtils.deleteRecursive(new File(StoragePaths.externalRootPath));
		ViewUtils.deleteRecursive(StoragePaths.getHomeDir(null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the editor from the launcher with a strip holding the given button, and taps it from the side menu. */
	static ActivityController<FiiNote> openFromStrip(int type) throws InterruptedException {
		ActivityController<FiiNote> c = Robolectric.buildActivity(FiiNote.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		FiiNote a = c.get();
		for (int i = 0; i < 400 && !(AppSettings.currentNote != null && AppSettings.currentNote.isLoaded() && a.editor.length() > 0); i++) {
			idle();
			Thread.sleep(50);
		}
		a.findViewById(R.id.guide_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// a new page of its own
		String help = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 400 && (help.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		ArrayList<LaunchItem> strip = new ArrayList<LaunchItem>();
		LaunchItem item = new LaunchItem();
		item.type = type;
		strip.add(item);
		QuickLaunchPanel.saveLaunchItems(a, strip);
		// the side menu handle: drawn on the page, dragged to the right
		a.editor.draw(new Canvas(Bitmap.createBitmap(a.editor.getWidth(), a.editor.getHeight(), Bitmap.Config.ARGB_8888)));
		float d = AppSettings.density, y = a.viewHeight - 113 * d;
		long t = SystemClock.uptimeMillis();
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 105 * d, y, 0));
		a.editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 105 * d, y, 0));
		idle();
		assertTrue(a.pageScrollFrame.isOpen());
		((ViewGroup) a.findViewById(R.id.ql_scroll_root)).getChildAt(0).performClick();
		idle();
		return c;
	}

	/** Types a name into the open name dialog and saves. */
	static void name(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void saveAsTemplate(FiiNote a, String title) {
		a.findViewById(R.id.template_save).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		name(title);
	}

	@Test
	public void savedTemplateAppliedToNewPageRenamedRemovedCleared() throws Exception {
		FiiNote a = openFromStrip(10).get();
		assertEquals(R.layout.nest_menu_template_layout, a.pageScrollFrame.getLayoutId());
		NoteItem.setBgColor(a, 0xFF336699);
		saveAsTemplate(a, "Blue");
		Spinner list = (Spinner) a.findViewById(R.id.template_spinner);
		// the default look, the new template, the market
		assertEquals(3, list.getCount());
		assertEquals("Blue", list.getItemAtPosition(1).toString());
		list.setSelection(1);
		a.findViewById(R.id.template_apply).performClick();
		idle();
		NoteConfig blue = DataManager.getInstance().getTemplates()[1];

		// a new page in the folder takes the template's look
		String before = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 400 && (before.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(blue.name, AppSettings.currentNote.template);
		assertEquals(0xFF336699, AppSettings.currentNote.getBackgroundColor());

		a.findViewById(R.id.template_rename).performClick();
		idle();
		name("Navy");
		assertEquals("Navy", list.getItemAtPosition(1).toString());
		DataManager.getInstance().reload(a);
		assertEquals("Navy", DataManager.getInstance().getTemplates()[1].title);

		a.findViewById(R.id.template_remove).performClick();
		idle();
		confirm();
		assertEquals(2, list.getCount());
		assertFalse(new File(blue.getDir()).exists());

		saveAsTemplate(a, "One");
		saveAsTemplate(a, "Two");
		assertEquals(4, list.getCount());
		a.findViewById(R.id.template_clear).performClick();
		idle();
		confirm();
		assertEquals(1, DataManager.getInstance().getTemplates().length);
		assertEquals(0, new File(StoragePaths.getTemplatePath()).list((dir, n) -> n.endsWith(".tpl")).length);
	}
}
