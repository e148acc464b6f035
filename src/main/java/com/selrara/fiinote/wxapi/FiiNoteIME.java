/*
 * Runs a compact note pad activity that serves as an ImeHost: onCreate sets up the global
 * AppSettings state, builds the editor and a HandwritingCursorOverlay, loads a scratch note from
 * its file if one exists, and starts in mode 1. handleKey switches the editor between text and
 * non-text modes, and setKeyboardShown hides the soft keyboard and the overlay. hideKeyboard saves
 * the note and passes it to ImageInserter with the current inputMode, while showKeyboard deletes
 * the note file and finishes. A nonzero lineSpacing marks the pad as closing; onPause, onResume
 * and showKeyboard check it. Crop and photo results become image attachments on the note's layer.
 */
package com.selrara.fiinote.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.resources.AssetLoader;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.capture.ImageInserter;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.text.IconCache;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.reflect.Method;

public class FiiNoteIME extends FiiNoteBase implements ImeHost {

	/**
	 * Request code for the photo result; code 50 is handled as the crop result.
	 */
	private static final int REQUEST_PHOTO = 51;

	/**
	 * Set by setCandidateIndex and returned by getMode.
	 */
	public int mode2;
	/**
	 * Read from the FII_WEIXIN intent extra in onCreate.
	 */
	public boolean exportOnly;
	public HandwritingCursorOverlay popupController;
	public int status = 5;
	/**
	 * Set by setMode, returned by getCandidateCount and passed to ImageInserter when the note is
	 * sent.
	 */
	public int inputMode = -1;

	@Override
	public void setState(int state) {
		status = state;
	}

	@Override
	public boolean handleKey(int newMode, boolean fromToolbar) {
		// Modes 4, 5 and 2 are refused with false before any UI change.
		if (newMode == 4 || newMode == 5 || newMode == 2) {
			return false;
		}
		topMenu.hide();

		if (newMode == currentMode)
			return true;

		int oldMode = currentMode;

		if (newMode != currentMode)
			setKeyboardShown(true);

		if (newMode == 4 && (AppSettings.currentNote == null || AppSettings.currentNote.layer.count == 0))
			return false;

		// When leaving mode 3, a text mode or mode 2, that mode is recorded in previousMode, mode
		// and pendingMode.
		if ((oldMode == 3 || ViewModeUtils.isTextMode(oldMode) || oldMode == 2)) {
			previousMode = oldMode;
			mode = oldMode;

			pendingMode = oldMode;
		}

		currentMode = newMode;

		// Text modes get a light translucent background, editable input, zoom reset to 1 (clearing
		// the selection) and a scroll to the end of the layout.
		if (ViewModeUtils.isTextMode(newMode)) {
			findViewById(R.id.app_root).setBackgroundColor(0x40ffffff);

			editor.enableInput(true);

			if (editor.zoom != 1.0F) {

				editor.zoom = 1.0F;
				clearSelection();
			}

			editor.scrollToLine(editor.getLayoutHeight(), true);
		} else {

			findViewById(R.id.app_root).setBackgroundColor(0xebffffff);

			int start = editor.getSelectionEnd();
			int selectionStart = editor.getSelectionStart();
			// Collapse a range selection to its end
			if (start >= 0) {

				if (start != selectionStart) {
					try {
						editor.setSelection(start);
					} catch (Exception e) {

					}
				}
			}
			// Input is only disabled when the editor is attached.
			if (editor.isAttached)
				editor.enableInput(false);
		}

		attachEditText(newMode, editor);

		// Spans at the cursor are refreshed only on entry into a text mode from a non-text mode.
		if (!ViewModeUtils.isTextMode(oldMode) && ViewModeUtils.isTextMode(newMode)) {

			editor.cursorHelper.refreshSpans((FiiSpannableStringBuilder) editor.getText(), editor.getSelectionStart(), false);
		}

		editor.invalidate();
		return true;
	}

	@Override
	public void onKeyboardToggle(boolean show) {
	}

	@Override
	public void setMode(int mode) {
		inputMode = mode;
	}

	@Override
	public int getMode() {
		return mode2;
	}

	@Override
	public int getStatus() {
		return this.status;
	}

	@Override
	public boolean isModified() {
		// The pad's page may be saved while it is open in an editor mode.
		return currentMode != -1 && AppSettings.currentNote != null;
	}

	@Override
	public boolean isBusy() {
		// Busy only while the current note reports it is processing.
		return AppSettings.currentNote != null && AppSettings.currentNote.isProcessing();
	}

	@Override
	public HandwritingCursorOverlay getInputController() {
		return this.popupController;
	}

	@Override
	public int getCandidateCount() {
		return inputMode;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
	}

	@Override
	public void hideKeyboard() {
		// With no note there is nothing to send, so the pad is closed instead.
		if (AppSettings.currentNote == null) {
			showKeyboard();
			return;
		}

		if (AppSettings.currentNote.text != null) {
			SpanUtils.clean((SpannableStringBuilder) AppSettings.currentNote.text);
		}

		// Sanitized text is saved (the sender reads a saved note from its file) and sent out using
		// the current inputMode.
		getAutoSave().update(true, false);
		// Runs after the save, so the sender reads the updated file.
		new ImageInserter().sendToEditor(this, this.inputMode);

	}

	@Override
	public boolean isSplitMode() {
		return true;
	}

	@Override
	public void showKeyboard() {
		// A nonzero lineSpacing means the pad is already closing, so it closes only once.
		if (lineSpacing != 0)
			return;

		if (AppSettings.currentNote != null) {
			if (AppSettings.currentNote.id == null) {
				// The default zoom 130 is stored as 0; onCreate turns 0 back into 130 with line
				// spacing 1.
				if (AppSettings.currentNote.zoom == 130) {
					AppSettings.setImePageScale(0);
				} else {

					AppSettings.setImePageScale(AppSettings.currentNote.zoom);
				}
			}
			// Deleting the note file means the next onCreate starts with an empty note.
			new File(AppSettings.currentNote.getFilePath()).delete();
			AppSettings.reset();
		}
		lineSpacing = 3;
		finish();
	}

	@Override
	public void setCandidateIndex(int paramInt) {
		this.mode2 = paramInt;

	}

	@Override
	public void setKeyboardShown(boolean hide) {
		// Message 2 is removed first so a queued handler message does not act after the keyboard
		// is hidden.
		uiHandler.removeMessages(2);

		// The soft keyboard is hidden from the editor in text modes, or from the table edit box in
		// mode 5 while it is visible.
		if (ViewModeUtils.isTextMode(currentMode)
				|| (currentMode == 5 && editor.tableEditor.editBox.getVisibility() == View.VISIBLE)) {
			try {

				inputMethodManager.hideSoftInputFromWindow(
						(ViewModeUtils.isTextMode(currentMode) ? editor : editor.tableEditor.editBox).getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The overlay is closed only when hide is true.
		if (hide && popupController.isOverlayVisible())
			popupController.hide();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		try {
			if (requestCode == 50) {
				// -1 is RESULT_OK.
				if (resultCode == -1 && data != null) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						// When the result path equals the source path, the crop's rotation is
						// applied and nothing is moved; otherwise the rotation stays 0 and the
						// file may be moved.
						String resultPath = CropImage.a(data).b();

						String path = data.getStringExtra("CROP_PATH");

						if (resultPath != null) {
							int rotation = 0;

							boolean shouldCopy = false;
							if (resultPath.equals(path)) {
								rotation = data.getIntExtra("CROP_ROTATION", 0);
							} else {
								shouldCopy = true;
							}

							insertImage(ViewUtils.toFile(resultPath), resultPath.equals(path) ? false : shouldCopy, rotation);
						}
					} else {
						// On older APIs the rotation is always read, and the file may be moved
						// only when the result path differs from the source.
						String result = data.getStringExtra("CROP_RESULT_PATH");
						String path = data.getStringExtra("CROP_PATH");
						if (result != null) {
							int rotation = data.getIntExtra("CROP_ROTATION", 0);

							boolean shouldCopy = false;
							if (result.equals(path)) {
							} else {
								shouldCopy = true;
							}

							insertImage(ViewUtils.toFile(result), result.equals(path) ? false : shouldCopy, rotation);
						}
					}
				}

			} else if (REQUEST_PHOTO == requestCode) {

				if (resultCode == RESULT_OK) {
					// A null intent gives a null path and falls through to the background save
					// task.
					String path = ViewUtils.resolvePath(this, data != null ? data.getData() : null);
					if (path != null) {
						// The 50 argument equals the crop request code handled above.
						attachmentPicker.showAttachment(
								ViewUtils.toFile(path),
								-1,
								ViewUtils.getRotation(this, path),
								50, null, false, false);
					} else {
						setKeyboardShown(true);

						// Without a file path, PhotoSaveTask runs under a progress dialog with the
						// keyboard hidden.
						new ProgressDialog<>(this, R.string.prompt_processing, -1, new PhotoSaveTask(this, data)).show();
					}
				}
			} else {
				// Any other request code goes to the attachment picker.
				attachmentPicker.dispatchActivityResult(requestCode, resultCode, data);
			}
		} catch (Throwable  e) {
			// Any failure, even an Error, is shown as a dialog with its stack trace.
			DialogHelper.showTitledMessage(this, R.string.prompt_error, ViewUtils.stackTraceOf(e));
		}
	}

	private void insertImage(File file, boolean copy, int rotation) {

		// A rotated image is redrawn into a fixed temp file, keeping PNG or JPEG by the source
		// extension. After a successful save the temp file becomes the source and copy is set, so
		// the temp file may be moved.
		if (rotation != 0) {

			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				Matrix m = new Matrix();
				m.setRotate(rotation);
				try {
					Bitmap bi = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
					bitmap.recycle();
					bitmap = null;

					File tempFile = new File(Environment.getExternalStorageDirectory(), "fiinote_temp.jpg");
					if (BitmapSaver.save(bi,
							tempFile,
							file.getAbsolutePath().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
									: Bitmap.CompressFormat.JPEG)) {
						copy = true;
						file = tempFile;
					}
					bi.recycle();
					bitmap = null;
				} catch (Throwable t) {

				}
				// The original bitmap is still held here only if rotation failed before it was
				// recycled.
				if (bitmap != null)
					bitmap.recycle();
			} catch (Throwable t) {
			}
		}

		// Images are stored under the notes directory with a new id and a .jpg name.
		String path = NoteItem.dirPath(null, null);
		new File(path).mkdirs();

		File dstFile = new File(path, NoteEntry.newId() + ".jpg");
		// When copy is true the source is moved; when it is false, or the move fails, it is copied
		// so the source stays.
		if (!copy || !ViewUtils.moveFile(file, dstFile)) {
			try {
				if (!ViewUtils.copyFiles(file, dstFile, true, null)) {
					showToast(R.string.prompt_save_err, Toast.LENGTH_LONG);
					return;
				}
			} catch (Exception e) {
				DialogHelper.showTitledMessage(this, R.string.prompt_error, ViewUtils.stackTraceOf(e));
				return;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();

		// A bounds-only decode reads the size without loading pixels; a file that does not decode
		// is left in place and nothing is added.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dstFile.getAbsolutePath(), options);
		if (options.outHeight <= 0 || options.outWidth <= 0) {
			return;
		}

		AttachmentItem item = new AttachmentItem();
		item.key = dstFile.getName();
		item.height = options.outHeight;
		item.width = options.outWidth;
		// The image is added to the current note's layer at the display width.
		AppSettings.currentNote.layer.addImage(item, AppSettings.currentNote, AppSettings.displayWidth, 1);
		// Cached bitmaps are released so the next draw includes the new image.
		editor.drawer.releaseBitmaps();
		// Switches to mode 3 to show the inserted image.
		handleKey(3, true);

	}

	@Override
	public void onBackPressed() {
		// Back closes the overlay first; a second back closes the pad.
		if (popupController.isOverlayVisible()) {
			popupController.hide();
		} else {
			showKeyboard();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Only the screen size is updated; displayWidth and displayHeight keep their onCreate
		// values.
		AppSettings.screenWidth = dm.widthPixels;
		AppSettings.screenHeight = dm.heightPixels;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.init(this);
		// Canceled unless a later result replaces it.
		setResult(RESULT_CANCELED);
		StoragePaths.initPaths(this);
		StoragePaths.resolveStorageMode(true);
		exportOnly = this.getIntent().getBooleanExtra("FII_WEIXIN", false);
		// Global settings are cleared before load so no earlier note state is left.
		AppSettings.reset();

		IconCache.init(this);
		AppSettings.load(this);
		DateFormats.init(this, true);
		CloudAccount.init(this);
		clipboardController.attach(this);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		AppSettings.screenWidth = AppSettings.displayWidth = dm.widthPixels;
		AppSettings.screenHeight = AppSettings.displayHeight = dm.heightPixels;

		// landscape is true when the screen starts in landscape.
		landscape = AppSettings.displayWidth > AppSettings.displayHeight;
		ThemeColors.backgroundColor = 0xff28a1cf;

		Log.d("FreeNote", "FiiNoteTool onCreate");
		colorPicker = new ColorPicker(this);

		AssetLoader.instance.init(this.getAssets());
		Constants.ItemRendererRegistry.register(this, colorPicker);

		ActivityHelper.init(this);
		try {
			stateHolder.init();

			hardwareKeyboard = this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

			View rootView = ViewInflater.inflate(this, R.layout.compact_note_layout);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			setContentView(rootView);

			pasteBar = (TextView) findViewById(R.id.text_select_hint);
			editor = (Editor) findViewById(R.id.editor);

			// Puts a FiiNoteIME flag in the editor's input extras, which input methods receive.
			editor.getInputExtras(true).putBoolean("FiiNoteIME", true);
			popupController = new HandwritingCursorOverlay(this, editor);
			popupController.initViews();

			AppSettings.setupRoot(editor);
			editor.getViewTreeObserver().addOnGlobalLayoutListener(new RelayoutListener(this));

			PenDetector.instance.attach((ViewGroup) editor.getParent());

			PenDetector.instance.editor = editor;

			topMenu = new MessageBar(this);

			editor.setLinkTextColor(AppSettings.load(null).linkColor);

			editor.getPaint().setTextSize(22 * AppSettings.density);

			// A note with null identifiers serves as the pad's scratch note; its file is loaded
			// below if it exists.
			AppSettings.currentNote = new NoteItem(null, null, null, null);
			AppSettings.currentNote.thumbnail = null;
			AppSettings.currentNote.zoom = AppSettings.load(null).imePageScale;
			// A saved scale of 0 means the default: zoom 130 with line spacing 1.
			if (AppSettings.currentNote.zoom == 0) {
				AppSettings.currentNote.zoom = 130;
				AppSettings.currentNote.lineSpacing = 1;
			}
			if (new File(AppSettings.currentNote.getFilePath()).exists())
				AppSettings.currentNote.load(0, DataManager.TYPE_NOTE);

			historyManager.clear();

			WriteState.getInstance().apply(this, AppSettings.currentNote.getTextSize(fontLevel));
			ThemeColors.applyTheme(AppSettings.currentNote.isDark());
			editor.applyTextColor();

			editor.setRTL(AppSettings.currentNote.rightToLeft);

			applyTypeface(AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));
			// Text size is 22 × scale × density; for example, scale 1 at density 2 gives 44 px.
			editor.getPaint().setTextSize((22 * AppSettings.currentNote.getScale(fontLevel)) * AppSettings.density);
			editor.drawer.releaseBitmaps();

			editor.zoom = 1.0F;
			editor.scrollTo(0, 0);
			// scrolling is set true while the text is installed and reset to false once the
			// selection can be placed.
			scrolling = true;

			editor.setLineSpacing(0, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);

			// Left padding is (leftMargin × scale + 14) × density; for example, margin 10, scale
			// 1, density 2 gives 48 px. Right padding is 14 dp.
			editor.setPadding((int) ((AppSettings.currentNote.getLeftMargin() * AppSettings.currentNote.getScale(fontLevel) + 14) * AppSettings.density),
					(int) (0 * AppSettings.density),
					(int) (14 * AppSettings.density),
					(int) 0);
			editor.setText(AppSettings.currentNote.text == null ? new FiiSpannableStringBuilder() : AppSettings.currentNote.text);
			// The note now holds the editor's own buffer, so edits in the editor go straight into
			// the note.
			AppSettings.currentNote.shownText = AppSettings.currentNote.text = (FiiSpannableStringBuilder) editor.getText();
			scrolling = false;
			editor.setSelection(0);

			// Starts the pad in text mode 1, then shows the overlay.
			handleKey(1, true);

			popupController.show();
			popupController.updateButtons();

			// Only on API 14 to 17 with the toolbar hidden; the reflective call's result is
			// discarded and its failures are ignored.
			if (!toolbarVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				WindowManager windowManager = getWindowManager();
				// Invokes the window manager's hidden isHardwareAccelerated method on API 14-17
				try {
					@SuppressWarnings("rawtypes")
					Class cls = windowManager.getClass();
					Method method = cls.getDeclaredMethod("isHardwareAccelerated");
					method.setAccessible(true);
					method.invoke(windowManager);
				} catch (Throwable e) {
				}
			}
		} catch (Throwable  e) {
			// A setup failure marks the pad as closing, so onResume releases resources and
			// finishes.
			this.lineSpacing = 3;
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skips saving while closing or while a dialog is open.
		if (lineSpacing != 0 || inDialog)
			return;

		stateHolder.pause();

		if (AppSettings.currentNote != null) {
			topMenu.hide();

			// Hides the keyboard and overlay and stops autosave before one immediate save.
			setKeyboardShown(true);
			autoSave.stop();
			autoSave.clear();
			autoSave.update(true, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (inDialog) {
			return;
		}
		try {
			// The pad was marked as closing, for example by a setup failure, so it is finished
			// instead of resumed.
			if (lineSpacing != 0) {

				releaseResources();
				finish();
				return;
			}
			stateHolder.resume();
			// The stored orientation is one above the Android value; for example, a stored 0
			// requests -1, which is unspecified.
			if (AppSettings.load(null).orientation - 1 != getRequestedOrientation()) {
				setRequestedOrientation(AppSettings.load(null).orientation - 1);
			}
			topMenu.hide();
		} catch (Throwable  e) {
			// Any resume failure closes the pad.
			this.lineSpacing = 3;
			finish();
		}
	}
}
