/*
 * Declares the operations a host screen exposes to editor components: state queries, access to the
 * editor, palette, toolbar and preferences, and setters for page, font, zoom and mode. ImeHost
 * extends it, and HwToolbar reaches its host only through these calls and the ImeHost additions.
 */
package com.selrara.fiinote.wxapi;

import android.view.View;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.colorpicker.ColorDialog;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.EditorPreferences;
import com.selrara.fiinote.editor.EditorTaskHost;
import com.selrara.fiinote.editor.action.EditActionRecorder;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.gesture.GestureHandler;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.widgets.ClipboardManager2;

public interface EditorHost {
	boolean isReady();
	/**
	 * HwToolbar reads swatch colors from this palette at indices starting at 100, and selects one
	 * when a swatch is tapped.
	 */
	ColorPicker getColorPalette();
	Editor getEditor();
	boolean isSoftKeyboardShown();
	boolean isLandscape();
	AttachmentPicker getAttachmentPicker();
	boolean isSelectionActive();
	boolean isFullscreen();
	boolean isReadOnly();
	boolean hasHardwareKeyboard();
	boolean isDirty();

	ClipboardManager2 getAutoSave();
	int getCurrentMode();
	int getPreviousMode();
	int getPendingMode();
	int getMarginBottom();
	int getPageSize();
	void showToast(int resId, int duration);
	void attachEditText(int p,FiiEditText edit);
	void applyLayout(boolean landscape,int offset,boolean animate);
	/**
	 * HwToolbar calls handleKey(1, true) for its keyboard button when the host is neither
	 * FiiNoteIME nor FiiKeyboard.
	 */
	boolean handleKey(int keyCode, boolean autoRepeat);
	int getPageCount();
	int getCurrentPage();
	void refreshToolbar();
	EditorTaskHost getToolbar();
	MessageBar getTopMenu();
	GestureHandler getGestureHandler();
	/**
	 * In keyboard mode the toolbar sends undo and redo to this recorder, and uses canUndo and
	 * canRedo to dim its icons.
	 */
	EditActionRecorder getKeyHandler();
	ColorDialog getColorDialog();
	EditorPreferences getEditorPreferences();
	int getWindowWidth();
	void saveDocument();
	FiiEditText getEditText();
	void hideMenus();

	void clearSelection();
	void setPageIndex(int p);
	void setFontSize(int fontSize);
	void setColorIndex(int c);
	void setWrap(boolean wrap);
	void setOrientation(int orientation);
	<T extends View> T findViewById(int id);
	int setZoom(int zoom);

	void setReadOnly(boolean b);

	void setVisible(boolean i);

	void setKeyboardShown(boolean shown);

	/**
	 * RepeatHandler checks this before each repeat and stops rescheduling once it returns true.
	 */
	boolean isFinishing();

	void setLocked(boolean meta);
	void onBackPressed();
	boolean isBusy();
	boolean isModified();
}
