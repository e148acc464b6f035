/*
 * Opens one note page read-only in the editor, styled with the page's own background, theme, font,
 * margins and text size. onCreate reads the SOURCE_FILE and DEST_FILE extras, picks the page and
 * loads it into AppSettings.currentNote and the editor. It records failures in lineSpacing: 3 when
 * there is nothing to show, and 2 (with error kept) when anything throws. onResume acts on that
 * value, resuming only when it is 0 and otherwise finishing or showing a dialog.
 */
package com.selrara.fiinote.editor;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.resources.AssetLoader;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

public class FiiNoteViewer extends FiiNoteBase {

	static {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			try {
				WebView.setDataDirectorySuffix(".editor.FiiNoteViewer");
			}
			catch (Exception e) {
			}
		}
	}

	public BgView noteLayout;
	public EditorScreen findPanel;
	public ViewGroup rootView;
	public ViewerSidebar sidebar;
	public CommandBar topMenu2;

	private NoteItem currentNote;
	/**
	 * Counts the ".notz" entries with a non-empty base name in the show folder; stays 0 when
	 * DEST_FILE is given or the folder cannot be listed.
	 */
	public int notzCount;
	/**
	 * Throwable caught in onCreate, kept so onResume can show its stack trace.
	 */
	public Throwable error;

	private View menuButton;

	/**
	 * Intent extras read in onCreate; destFile also chooses the menu label and where the page is
	 * read from.
	 */
	String sourceFile, destFile;

	/**
	 * Asking for the current mode does nothing. Mode 0 scrolls to the bottom and redraws. Mode 6
	 * hides the find panel and sidebar and resets the scroll position when a note is loaded, then
	 * returns without a redraw. Any other mode only redraws, and the result is true in every case.
	 */
	private boolean setMode(int mode) {
		if (mode == currentMode)
			return true;
		currentMode = mode;
		if (mode == 0)
			editor.scrollToBottom();
		else if (mode == 6) {
			if (AppSettings.currentNote != null) {
				findPanel.hide();
				sidebar.hide();
				editor.scrollController.resetPosition();
			}
			return true;
		}
		editor.invalidate();
		return true;
	}

	@Override
	public final boolean handleKey(int keycode, boolean down) {
		return false;
	}

	final void showImportMenu() {
		// A single row: the restore string when DEST_FILE was given, otherwise the import string;
		// the menu is 200 dp wide scaled by density.
		String[] items = { getString(destFile != null ? R.string.restore : R.string.import_into_fiinote) };
		ViewerMenuCallback cb = new ViewerMenuCallback(this);
		DropdownMenu menu = new DropdownMenu(this, null, -1, (int) (200.0f * AppSettings.density));
		menu.listener = cb;
		menu.listView.hideIconBar();
		PopupMenuAdapter adp = new PopupMenuAdapter(this, items, -1, 0, menu, true);
		menu.listView.setAdapter(adp);
		menu.popupWindow.showAtLocation(menuButton, Gravity.TOP | Gravity.RIGHT, 0, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Until a page is loaded, keys get the default handling, so the menu key opens the import
		// menu only once isModified is true.
		if (!isModified())
			return super.dispatchKeyEvent(keyEvent);
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			showImportMenu();
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	public final void onKeyboardToggle(boolean show) {
	}

	/**
	 * The viewer is busy only while one of its menus is open.
	 */
	@Override
	public final boolean isBusy() {
		return menuOpen;
	}

	@Override
	public final boolean isModified() {
		if (lineSpacing == 0 && AppSettings.currentNote != null)
			return true;
		return false;
	}

	@Override
	public final boolean isSplitMode() {
		// True while the editor is missing, lineSpacing is non-zero, the scroll controller is
		// active, or the find panel is editing.
		if (editor == null)
			return true;
		if (lineSpacing != 0 || editor.scrollController.isActive() || findPanel.isEditing())
			return true;
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer per press: find-panel editing, then the find panel, the scroll
		// controller and the sidebar; only when none is open does the activity handle back
		// normally.
		if (findPanel.isEditing()) {
			findPanel.finishEditing(true);
			return;
		}
		if (findPanel.isShowing()) {
			findPanel.hide();
			return;
		}
		if (editor.scrollController.isActive()) {
			editor.scrollController.deactivate(true);
			return;
		}
		if (sidebar.isShowing()) {
			sidebar.hide();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Only the screen size is refreshed; displayWidth and displayHeight keep the values set in
		// onCreate.
		AppSettings.screenWidth = dm.widthPixels;
		AppSettings.screenHeight = dm.heightPixels;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paths, editor state and settings are set up before any view is built, since
		// AppSettings.density and StoragePaths.getTempPath are used further down.
		StoragePaths.initPaths(this);

		EditorCore.reset();

		AppSettings.init();
		AppSettings.load(this);
		BgView.resetCache();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		AppSettings.screenWidth = AppSettings.displayWidth = dm.widthPixels;
		AppSettings.screenHeight = AppSettings.displayHeight = dm.heightPixels;
		// Landscape when the display is wider than tall, e.g. 1920 by 1080 gives true.
		landscape = AppSettings.displayWidth > AppSettings.displayHeight;
		Log.d("FreeNote", "FiiNote onCreate");
		colorPicker = new ColorPicker(this);
		AssetLoader.instance.init(getAssets());
		Constants.ItemRendererRegistry.register(this, colorPicker);
		// Any Throwable from here on sets lineSpacing to 2 and keeps it in error, so onResume
		// shows its stack trace instead of the page.
		try {
			stateHolder.init();
			hardwareKeyboard = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
			{
				View content = ViewInflater.inflate(this, R.layout.noteviewer_layout);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					content.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				setContentView(content);

				rootView = (ViewGroup) findViewById(R.id.app_root);

				editor = (Editor) findViewById(R.id.editor);
				findViewById(R.id.menuClose).setOnClickListener(new ViewerCloseListener(this));
				menuButton = findViewById(R.id.menuBtn);
				menuButton.setOnClickListener(new ViewerRefreshListener(this));
				AppSettings.setupRoot(rootView);
				rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewerLayoutListener(this));

				topMenu2 = new CommandBar(this);
				sidebar = new ViewerSidebar(this);
				findPanel = new EditorScreen(this);

				noteLayout = (BgView) findViewById(R.id.editNoteLayout);
				// Default background before a page is loaded; the same call is reused when the
				// page's bgStyle is 0.
				noteLayout.applyBackground(-526345, null, 4, false);
				editor.setLinkTextColor(AppSettings.load(null).linkColor);
				editor.getPaint().setTextSize(22.0f * AppSettings.density);
				editor.enableInput(false);

				destFile = getIntent().getStringExtra("DEST_FILE");

				sourceFile = getIntent().getStringExtra("SOURCE_FILE");
				// Without SOURCE_FILE there is nothing to open; status 3 makes onResume release
				// resources and finish.
				if (sourceFile == null) {
					lineSpacing = 3;
					return;
				}
				// a revision (DEST_FILE is the page it can restore) is shown from its own file
				String name = destFile != null ? new File(destFile).getName().replace(".note", "") : null;
				File dir = new File(StoragePaths.getTempPath() + "show/");
				// dir.list returns null when the folder is missing or unreadable; the scan is then
				// skipped and name stays null.
				String[] fl = dir.list();
				if (fl != null && destFile == null) {
					// the first .notz file is shown unless the first .main file points to an existing note
					for (String fname : fl) {
						// The length check keeps a non-empty base name, e.g. "a.notz" (6 chars)
						// gives "a"; only the first match sets name, but every match is counted.
						if (fname.endsWith(".notz") && fname.length() > 5) {
							if (name == null)
								name = fname.substring(0, fname.length() - 5);
							notzCount++;
						}
					}
					// Because of the break, only the first ".main" entry is examined, and
					// File.list returns entries in no set order.
					for (String fname : fl) {
						if (fname.endsWith(".main") && fname.length() > 5) {
							String mainName = fname.substring(0, fname.length() - 5);
							if ((new File(dir, mainName + ".notz")).exists())
								name = mainName;
							break;
						}
					}
				}
				NoteItem n;
				// The package holds the page as <name>.notz/<name>.note; a missing or unreadable page
				// leaves currentNote null and gives error 3.
				if (name == null || (AppSettings.currentNote = n = NoteItem.open(null, name, destFile != null ? new File(sourceFile) : new File(dir, name + ".notz/" + name + ".note"), 0, false, false)) == null) {
					lineSpacing = 3;
					return;
				}
				EditorCore.noteName = name;
				currentNote = n;
				WriteState.getInstance().setFontSizeIndex(this, n.getZoom(fontLevel));
				{
					if (AppSettings.currentNote != null) {
						if (AppSettings.currentNote.bgStyle == 0)
							noteLayout.applyBackground(-526345, null, 4, false);
						else
							noteLayout.applyBackground(AppSettings.currentNote.bgColor, AppSettings.currentNote.bgImage, AppSettings.currentNote.bgStyle, AppSettings.currentNote.isDark());
						boolean dark = AppSettings.currentNote.isDark();
						// The theme follows the page's dark flag, and the title and both header
						// icons switch to matching variants.
						ThemeColors.applyTheme(dark);
						TextView title = (TextView) findViewById(R.id.menuTitle);
						title.setTextColor(ThemeColors.titleColor);
						title.setText(AppSettings.currentNote.getTitle());
						ImageView icon = (ImageView) findViewById(R.id.menuBtn);
						icon.setImageResource(dark ? R.drawable.menu_b : R.drawable.menu_w);
						ViewUtils.styleIcon(icon);
						icon = (ImageView) findViewById(R.id.menuClose);
						icon.setImageResource(dark ? R.drawable.delete2_b : R.drawable.delete2_w);
						ViewUtils.styleIcon(icon);
					}

					editor.applyTextColor();
					editor.setRTL(AppSettings.currentNote.rightToLeft);
					applyTypeface(AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));
					editor.scrollController.refreshLayout();
					// Text size is the page scale times 22 dp, e.g. scale 1.5 at density 2 gives
					// 66 px.
					editor.getPaint().setTextSize(AppSettings.currentNote.getScale(fontLevel) * 22.0f * AppSettings.density);
					editor.drawer.refresh();
					editor.zoom = 1.0f;
					editor.scrollTo(0, 0);
					// scrolling stays true while the text is set and is cleared afterwards even if
					// building fails, because that exception is caught below and shown in a
					// dialog.
					this.scrolling = true;
					editor.setLineSpacing(0.0f, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
					// Left padding is 14 dp plus the left margin times the scale, e.g. margin 10,
					// scale 1, density 2 gives (14 + 10) * 2 = 48 px; right is 14 dp, top and
					// bottom 0.
					editor.setPadding((int) ((14.0f + AppSettings.currentNote.getLeftMargin() * AppSettings.currentNote.getScale(fontLevel)) * AppSettings.density), (int) (0.0f * AppSettings.density), (int) (14.0f * AppSettings.density), 0);
					AppSettings.currentNote.forceRedraw = true;

					// An encrypted page has its content and layer cleared and shows the secret
					// placeholder string instead of its text.
					if (AppSettings.currentNote.encrypted) {
						AppSettings.currentNote.clearContent();
						AppSettings.currentNote.layer.reset();
						editor.setText(R.string.secret);
					}
					else {
						try {
							AppSettings.currentNote.shownText = AppSettings.currentNote.text;
							FiiSpannableStringBuilder txt = AppSettings.currentNote.buildContent(0, 0, 0f);
							// A null build result falls back to the raw text, or an empty builder
							// when that is null too; text and shownText then both point to the
							// editor's own text object.
							if (txt == null) {
								FiiSpannableStringBuilder n2 = AppSettings.currentNote.text;
								if (n2 == null)
									n2 = new FiiSpannableStringBuilder();
								editor.setText(n2);
								AppSettings.currentNote.text = AppSettings.currentNote.shownText = (FiiSpannableStringBuilder) editor.getText();
							}
							else {
								editor.setText(txt);
								AppSettings.currentNote.shownText = (FiiSpannableStringBuilder) editor.getText();
								AppSettings.currentNote.afterLoad();
							}

						}
						catch (Exception e) {
							DialogHelper.showTitledMessage(this, R.string.prompt_error, ViewUtils.stackTraceOf(e));
						}
					}

					this.scrolling = false;

					// Pages with frames open in mode 6 at the zoom that fits them; others go to
					// mode 0, which scrolls to the bottom, and reset the touch controller.
					if (AppSettings.currentNote.layer.frames.count > 0) {
						editor.zoom = editor.scrollController.getFitZoom();
						setMode(6);
					}
					else {
						setMode(0);
						editor.touchController.reset();
					}
					editor.invalidate();
				}
			}
		}
		catch (Throwable e) {
			lineSpacing = 2;
			error = e;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a loaded page is paused, and stateHolder.pause is skipped while inDialog is set.
		if (lineSpacing == 0) {
			findPanel.finishEditing(false);
			sidebar.hide();
			if (!inDialog)
				stateHolder.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (lineSpacing == 0) {
			EditorCore.activity = this;
			// AppSettings.currentNote is static, so it is restored on every resume in case another screen
			// replaced it.
			AppSettings.currentNote = currentNote;
			if (!inDialog) {
				if (AppSettings.currentNote != null) {
					int fsIdx = AppSettings.currentNote.getZoom(fontLevel);
					if (WriteState.getInstance().fontSizeIndex != fsIdx)
						WriteState.getInstance().setFontSizeIndex(this, fsIdx);
				}
				try {
					stateHolder.resume();
					// The setting holds the orientation constant plus one, so a stored 0 requests
					// -1 (unspecified); it is applied only when it differs.
					if (AppSettings.load(null).orientation - 1 != getRequestedOrientation())
						setRequestedOrientation(AppSettings.load(null).orientation - 1);
					topMenu2.hide();
				}
				catch (Throwable e) {
					lineSpacing = 2;
					DialogHelper.showMessageDialog(this, getString(R.string.prompt_error), ViewUtils.stackTraceOf(e));
				}
			}
		}
		else if (lineSpacing == 3) {
			releaseResources();
			finish();
		}
		else if (lineSpacing == 2)
			DialogHelper.showMessageDialog(this, this.getString(R.string.prompt_error), ViewUtils.stackTraceOf(error));
		else
			DialogHelper.showFileErrorDialog(this, lineSpacing);
	}

}
