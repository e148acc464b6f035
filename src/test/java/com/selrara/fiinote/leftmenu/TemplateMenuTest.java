/*
 * Robolectric tests for the side menu's template panel, reached from the editor's quick-launch
 * strip. A page's look is saved as a template, applied to the folder so that pages from
 * duplicatePage() take it, opened onto a page, renamed, removed, cleared and replaced. Each test
 * begins from freshInstall(), and the helpers name(), confirm() and saveAsTemplate() answer the
 * panel's dialogs and idle the main looper so each step finishes before the next.
 */
package com.selrara.fiinote.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

// The template panel of the side menu, opened from the editor's quick-launch strip.
@RunWith(RobolectricTestRunner.class)
public class TemplateMenuTest {
	/**
	 * Storage is closed and the current note cleared before both storage roots are deleted, so
	 * templates or pages from an earlier test cannot change the list counts checked here.
	 */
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

	/** Types a name into the open name dialog and saves. */
	static void name(String text) {
		// Fills the dialog's editValue field and presses its positive button; used both for new
		// template names and for renames.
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
		// Item 0 of the save dialog leads to the name prompt for a new template, while the replace
		// test picks item 1 instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		name(title);
	}

	@Test
	public void savedTemplateAppliedToNewPageRenamedRemovedCleared() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(10).get();
		assertEquals(R.layout.nest_menu_template_layout, a.pageScrollFrame.getLayoutId());
		NoteItem.setBgColor(a, 0xFF336699);
		saveAsTemplate(a, "Blue");
		Spinner list = (Spinner) a.findViewById(R.id.template_spinner);
		// the default look, the new template, the market
		assertEquals(3, list.getCount());
		assertEquals("Blue", list.getItemAtPosition(1).toString());
		// Position 1 is the new template, so the spinner is set there before applying it to the
		// folder.
		list.setSelection(1);
		a.findViewById(R.id.template_apply).performClick();
		idle();
		NoteConfig blue = DataManager.getInstance().getTemplates()[1];

		// a new page in the folder takes the template's look
		String before = AppSettings.currentNote.id;
		// duplicatePage loads a new page in the background; the loop waits until currentNote has
		// another id and is loaded, at most 2400 polls of 50 ms.
		a.duplicatePage();
		for (int i = 0; i < 2400 && (before.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(blue.name, AppSettings.currentNote.template);
		assertEquals(0xFF336699, AppSettings.currentNote.getBackgroundColor());

		a.findViewById(R.id.template_rename).performClick();
		idle();
		name("Navy");
		assertEquals("Navy", list.getItemAtPosition(1).toString());
		// Reloading DataManager from storage shows the new title was written, not only shown in
		// the spinner.
		DataManager.getInstance().reload(a);
		assertEquals("Navy", DataManager.getInstance().getTemplates()[1].title);

		a.findViewById(R.id.template_remove).performClick();
		idle();
		confirm();
		// Removing leaves two spinner entries and deletes the template's directory.
		assertEquals(2, list.getCount());
		assertFalse(new File(blue.getDir()).exists());

		saveAsTemplate(a, "One");
		saveAsTemplate(a, "Two");
		assertEquals(4, list.getCount());
		a.findViewById(R.id.template_clear).performClick();
		idle();
		confirm();
		// Clearing leaves only the default entry and no .tpl file in the template path.
		assertEquals(1, DataManager.getInstance().getTemplates().length);
		assertEquals(0, new File(StoragePaths.getTemplatePath()).list((dir, n) -> n.endsWith(".tpl")).length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void templateOpenedOnAPageShowsItsLookAtOnce() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(10).get();
		NoteItem.setBgColor(a, 0xFF336699);
		saveAsTemplate(a, "Blue");
		// a new page, in a folder without a template
		String before = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 2400 && (before.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		a.handleKey(0, true);
		EditorSettingsMenuTest.tapStrip(a, 10);
		((Spinner) a.findViewById(R.id.template_spinner)).setSelection(1);
		a.findViewById(R.id.template_open).performClick();
		idle();
		// The page colour read back by pageFoot must be the template's blue right after opening
		// it.
		assertEquals(0xFF336699, EditorSettingsMenuTest.pageFoot(a));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void templatePaperPictureShowsOnTheFoldersNewPages() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(9).get();
		// An 8 by 8 green PNG is handed to the file picker as the paper picture before the look is
		// saved as a template.
		android.graphics.Bitmap green = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		green.eraseColor(0xFF00AA00);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		green.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		a.findViewById(R.id.bg_img).performClick();
		EditorSettingsMenuTest.pickFile(a, "paper.png", png.toByteArray());
		EditorSettingsMenuTest.tapStrip(a, 10);
		saveAsTemplate(a, "Green");
		((Spinner) a.findViewById(R.id.template_spinner)).setSelection(1);
		a.findViewById(R.id.template_apply).performClick();
		idle();
		String before = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 2400 && (before.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		// The duplicated page shows the picture's green, so the template carries the picture and
		// not only a colour.
		assertEquals(0xFF00AA00, EditorSettingsMenuTest.pageFoot(a));
	}

	@Test
	public void templateReplacedFromAnotherPageTakesThatPagesLook() throws Exception {
		FiiNote a = EditorSettingsMenuTest.openFromStrip(10).get();
		NoteItem.setBgColor(a, 0xFF336699);
		saveAsTemplate(a, "T");
		String before = AppSettings.currentNote.id;
		a.duplicatePage();
		for (int i = 0; i < 2400 && (before.equals(AppSettings.currentNote.id) || !AppSettings.currentNote.isLoaded()); i++) {
			idle();
			Thread.sleep(50);
		}
		// the new page takes the template, turns red and replaces the template with its look
		a.handleKey(0, true);
		EditorSettingsMenuTest.tapStrip(a, 10);
		Spinner list = (Spinner) a.findViewById(R.id.template_spinner);
		list.setSelection(1);
		a.findViewById(R.id.template_open).performClick();
		idle();
		NoteItem.setBgColor(a, 0xFFFF0000);
		list.setSelection(1);
		a.findViewById(R.id.template_save).performClick();
		idle();
		// Item 1 of the save dialog replaces the selected template; naming it T again keeps the
		// count at 2, and its directory holds exactly one .note file with the red background.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		name("T");
		NoteConfig t = DataManager.getInstance().getTemplates()[1];
		assertEquals(2, DataManager.getInstance().getTemplates().length);
		assertEquals(0xFFFF0000, t.bgColor);
		assertEquals(1, new File(t.getDir()).list((dir, n) -> n.endsWith(".note")).length);
	}
}
