/*
 * An abstract activity base that holds the editor's shared state in public fields and exposes it
 * through the EditorHost and callback interfaces, with most interface methods being final getters
 * or setters over those fields. Helper objects are built as field initializers with this activity
 * passed in, so they read and write the same state. Keyboard handling branches on currentMode:
 * text and keyboard modes use the main editor, and mode 5 uses the table editor's edit box while
 * it is visible. Subclasses supply handleKey, onKeyboardToggle and isSplitMode, and showKeyboard
 * picks a mode and passes it to handleKey. setZoom, applyFontSize and promptDeleteAll dereference
 * currentNote without a null check, so a note must be loaded before they run.
 */
package com.selrara.fiinote.editor;

import static com.selrara.fiinote.editor.ViewModeUtils.isTextMode;
import static com.selrara.fiinote.editor.ViewModeUtils.isKeyboardMode;
import static com.selrara.fiinote.storage.AppSettings.currentNote;
import static com.selrara.fiinote.storage.AppSettings.density;
import static com.selrara.fiinote.storage.AppSettings.load;
import static com.selrara.fiinote.storage.AppSettings.spScale;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.colorpicker.ColorDialog;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.dlg.DialogCallback;
import com.selrara.fiinote.editor.action.EditActionRecorder;
import com.selrara.fiinote.editor.core.ContentCache;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.gesture.GestureHandler;
import com.selrara.fiinote.editor.gesture.GestureState;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ClipboardManager2;
import com.selrara.fiinote.widgets.StateListener;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;

public abstract class FiiNoteBase extends Activity implements ActivityCallback, DialogCallback, StateListener, EditorHost {

	@Override
	public final boolean isReady() {
		// Because && binds tighter than ||, the final group is textboxFirst OR (layer has a head
		// item AND the note text is null or empty). For example, with canShowKeyboard set,
		// textMode 0, textboxFirst off, a head item and text "", this returns true; the same note
		// with text "a" returns false.
		return canShowKeyboard && currentNote!=null && currentNote.textMode==0 && ( load(null).textboxFirst || currentNote.layer.head!=null && (currentNote.text==null || currentNote.text.length()==0));
	}
	
	@Override
	public final ColorPicker getColorPalette() {
		return colorPicker;
	}
	
	@Override
	public final Editor getEditor() {
		return editor;
	}
	
	/**
	 * These boolean accessors return fields whose names differ from the method names: readOnly
	 * here, then ready, scrolling, dragging and drawing below, so check which setter writes the
	 * field before relying on one.
	 */
	@Override
	public final boolean isSoftKeyboardShown() {
		return readOnly;
	}
	
	@Override
	public final boolean isLandscape() {
		return ready;
	}
	
	@Override
	public final AttachmentPicker getAttachmentPicker() {
		return attachmentPicker;
	}
	
	@Override
	public final boolean isSelectionActive() {
		return selectionActive;
	}
	
	@Override
	public final boolean isFullscreen() {
		return scrolling;
	}
	
	@Override
	public final boolean isReadOnly() {
		return dragging;
	}
	
	@Override
	public final boolean hasHardwareKeyboard() {
		return hardwareKeyboard;
	}
	
	@Override
	public final boolean isDirty() {
		return drawing;
	}
	
	@Override
	public final ClipboardManager2 getAutoSave() {
		// getAutoSave and getClipboard both return the same autoSave instance.
		return autoSave;
	}

	@Override
	public final int getCurrentMode() {
		return currentMode;
	}
	@Override
	public final int getPreviousMode() {
		return previousMode;
	}
	@Override
	public final int getPendingMode() {
		return pendingMode;
	}
	@Override
	public final int getMarginBottom() {
		// Returns viewWidth, which setFontSize writes, and getPageSize returns viewHeight, which
		// setOrientation writes.
		return viewWidth;
	}
	@Override
	public final int getPageSize() {
		return viewHeight;
	}
	
	@Override
	public final void enterDialog() {
		// Setting inDialog makes onNewIntent ignore incoming intents until exitDialog clears it,
		// and autoHide stays false for the same span.
		inDialog = true;
		autoHide = false;
	}
	
	@Override
	public final void showToast(int resId, int duration) {
		// A single Toast is reused, so consecutive calls update its text and duration instead of
		// creating new toasts; cancelToast drops it so the next call builds a fresh one.
		if(toast==null)
			toast = Toast.makeText(this, resId, duration);
		else{
			toast.setText(resId);
			toast.setDuration(duration);
		}
		toast.show();
	}

	@Override
	public final void attachEditText(int mode, FiiEditText et) {
		 // In keyboard mode, unless the noSuggestion setting is on, the no-suggestions flag is
		 // cleared. For example, TEXT|NO_SUGGESTIONS becomes TEXT. In text mode the flag is added
		 // instead, and an input type of 0 is never touched.
		 if (isKeyboardMode(mode) && !load(null).noSuggestion) {
			 	int old = et.getInputType();
		        if (old != 0 && InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS==(old & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
		            et.setInputType(old & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		        }
		    } else if (isTextMode(mode)) {
		    	int old = et.getInputType();
		        if (old != 0 && InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS!=(old & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
		            et.setInputType(old | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		        }
		    }
	}
	
	public void applyTypeface(Typeface tf) {
		// Notes with a textMode above 0 always get monospace, and tf is ignored.
		if(currentNote!=null && currentNote.textMode>0)
			editor.setTypeface(Typeface.MONOSPACE);
		else
			editor.setTypeface(tf);
	}

	private Toast toast;
	public static int shortDelayMs = 1000;
	public static int mediumDelayMs = 6000;
	public static int longDelayMs = 6000;
	public static int extraLongDelayMs = 11000;
	
	public final void showToast(CharSequence msg, int duration) {
		if(toast==null)
			toast = Toast.makeText(this, msg, duration);
		else{
			toast.setText(msg);
			toast.setDuration(duration);
		}
		toast.show();
	}
	
	@Override
	public final void saveDocument() {
		// Only sets lineSpacing to 16, the value getWindowWidth then reports.
		lineSpacing=16;
	}
	@Override
	public final int getWindowWidth() {
		return lineSpacing;
	}
	@Override
	public final ColorDialog getColorDialog() {
		return colorController;
	}
	@Override
	public final EditorPreferences getEditorPreferences() {
		return stateHolder;
	}
	@Override
	public final ClipboardManager2 getClipboard() {
		return autoSave;
	}
	@Override
	public final GestureHandler getGestureHandler() {
		return gestureHelper;
	}
	@Override
	public final EditActionRecorder getKeyHandler() {
		return historyManager;
	}
	
	@Override
	public final int getPageCount() {
		// getPageCount reports offsetX, written by setPageIndex. getCurrentPage reports fontLevel,
		// written by setColorIndex, and fontLevel is also the index used for note zoom and scale
		// in setZoom and applyFontSize.
		return offsetX;
	}
	@Override
	public final int getCurrentPage() {
		return fontLevel;
	}
	@Override
	public final void setPageIndex(int index) {
		this.offsetX = index;
	}
	@Override
	public final void setFontSize(int fontSize) {
		this.viewWidth = fontSize;
	}
	@Override
	public final void setColorIndex(int index) {
		this.fontLevel = index;
	}
	@Override
	public final void setOrientation(int orientation) {
		this.viewHeight = orientation;
	}
	
	public final void setFullScreen(boolean fullscreen) {
        try {
            // On KitKat and later, immersive-sticky, fullscreen and hide-navigation are set or
            // cleared together. Only the fullscreen bit is read to decide the current state, so
            // flags are written only when that bit would change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decorView = getWindow().getDecorView();
                boolean sdkModeMode = (decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (fullscreen) {
                    if (!sdkModeMode)
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    if (sdkModeMode)
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY & ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            } else {
                // Before KitKat, the window FLAG_FULLSCREEN is used, and from Ice Cream Sandwich
                // on the hide-navigation UI flag is toggled along with it.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                boolean sdkModeMode = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (fullscreen) {
                    if (!sdkModeMode) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                } else {
                    if (sdkModeMode) {
                        // setFlags with value 0 and mask FLAG_FULLSCREEN clears only that bit and
                        // leaves the other window flags as they were.
                        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
	@Override
	public final void setWrap(boolean wrap) {
		// Writes scrolling, which isFullscreen returns and which setZoom checks before recording
		// history.
		this.scrolling = wrap;
	}
	public abstract boolean isSplitMode();
	@Override
	public final int setZoom(int zoom) {
		// The old zoom for fontLevel is recorded in the history unless scrolling is set. The new
		// zoom is then stored and read back for fontLevel to resize text, autosave is notified,
		// and the old value is returned to the caller.
		int old = currentNote.getZoom(fontLevel);
		if(!this.scrolling)
			historyManager.recordTimer(old);
		currentNote.setZoom(zoom);
		applyFontSize(currentNote.getZoom(fontLevel));
		autoSave.notifyChanged();
		return old;
	}
	public boolean ready;
	@Override
	public final void refreshToolbar() {
		// ready is reported by isLandscape, and nothing in this class resets it to false.
		ready = true;
	}
	@Override
	public final void setReadOnly(boolean ds) {
		this.dragging = ds;
	}
	@Override
	public final void setMenuOpen(boolean ds) {
		this.menuOpen = ds;
	}
	@Override
	public boolean isMenuOpen() {
		return menuOpen;
	}
	@Override
	public boolean canEdit() {
		return true;
	}
	
	@Override
	public void setKeyboardShown(boolean shown) {
		// A queued message 2 is dropped first so it cannot run after this call. The soft input is
		// then hidden whether shown is true or false.
		uiHandler.removeMessages(2);
		
		// mode 5 edits text in the input panel instead of the editor itself
		if(isKeyboardMode(currentMode) || currentMode==5 && editor.tableEditor.editBox.getVisibility()==View.VISIBLE)
			try{
				// The token comes from the main editor in keyboard modes, otherwise from the
				// visible table edit box. A failure is printed and ignored so the panel-closing
				// steps below still run.
				inputMethodManager.hideSoftInputFromWindow((isKeyboardMode(currentMode)?editor:editor.tableEditor.editBox).getWindowToken(), 0);
			}catch(Exception e){
				e.printStackTrace();
			}
		// In modes 2 and 5, the open handwriting pad is closed when the keyboard is shown.
		if(shown && 
				(currentMode==2 || currentMode==5) && editor.inputHandler!=null && editor.inputHandler.isActive())
			 editor.inputHandler.finish();
		
		// In mode 7, showing the keyboard also hides a visible calculator panel.
		if(shown && currentMode==7 && editor.calcPanel!=null && editor.calcPanel.isVisible())
			editor.calcPanel.hide();
	}
	
	public final void showKeyboard(boolean changeOrientation){
		// Returns early in text mode, or, when changeOrientation is false, in mode 5 with a
		// visible table edit box.
		if(isTextMode(currentMode) || !changeOrientation && currentMode==5 && editor.tableEditor!=null && editor.tableEditor.editBox.getVisibility()==View.VISIBLE)
			return;
		
		// Clearing canShowKeyboard makes isReady return false until the flag is set again.
		canShowKeyboard = false;
		
		// Leaving mode 5 after a text mode returns to that previous mode without notifying the
		// user.
		if(currentMode==5 && isTextMode(previousMode))
			handleKey(previousMode,false);
		else{
			int state = load(null).defState;
			// The mode is 1 only when defState is not 2 and either defState is a keyboard mode or
			// handwriteFirst is off; otherwise it is 2. For example, defState 2 gives 2, and a
			// non-keyboard defState with handwriteFirst on also gives 2. Notification is off when
			// currently in mode 5.
			handleKey(state!=2 && (isKeyboardMode(state) || !load(null).handwriteFirst)?1:2,currentMode==5?false:true);
		}
	}
	
	@Override
	public final void setLocked(boolean lock) {
		// lock chooses between paths. In mode 4 it means copy when true and cut when false, and in
		// text or edit-box mode it is passed to cursorHelper and to insertLayer.
		if(isTextMode(currentMode) || currentMode==5 && editor.tableEditor.editBox.getVisibility()==View.VISIBLE){
			if(!editor.cursorHelper.tryHandle(lock) && currentMode==5 && 
					editor.tableEditor.editBox.getText().length()>0 && editor.tableEditor.itemSource!=null){
				ItemLayer layer = new ItemLayer();
				NoteItem item = editor.tableEditor.itemSource.createItem(this, null,null);
				// The edit box text becomes a new item on its own layer. For example, with scrollX
				// 300 and scale 1.5 the item moves left by 200 units.
				float scale = currentNote.getScale(fontLevel);
				// place the item at the current scroll position in unscaled coordinates
				item.moveBy(-editor.getScrollX()/scale, -editor.getScrollY()/scale);
				layer.add(item);
				// Unlocked insertion toggles the keyboard off first, then inserts the layer into
				// the current note's id and folder.
				if(!lock)
					onKeyboardToggle(false);
				clipboardController.insertLayer(currentNote.id, layer, currentNote.folder, lock);
			}
		}else if(currentMode==4)
			if(lock) editor.selection.copySelection(); else editor.selection.cutSelection();
	}

	/**
	 * Start values: currentMode is -1, previousMode is 3 and pendingMode is 0 until a subclass
	 * changes them.
	 */
	public int mode = 0;
	public int previousMode = 3;
	public int currentMode = -1;
	public int pendingMode=0;
	public int viewWidth;
	public int viewHeight;
	public boolean landscape, scrolling, dragging, hardwareKeyboard;
	public boolean zooming, drawing, inDialog, menuOpen;
	public boolean selectionActive;
	public boolean toolbarVisible;
	public boolean canShowKeyboard;
	public int offsetX;
	/**
	 * autoHide defaults to true; enterDialog clears it and exitDialog restores it.
	 */
	public boolean readOnly, autoHide=true;
	public int fontLevel;
	public long lastTouchTime;
	public Editor editor;
	/**
	 * Helpers created here are constructed with this activity when the object is built, before any
	 * lifecycle callback runs.
	 */
	public final ColorDialog colorController = new ColorDialog(this);
	public final EditorPreferences stateHolder = new EditorPreferences(this);
	public final AttachmentPicker attachmentPicker = new AttachmentPicker(this);
	public int lineSpacing;
	public GestureState gestureState;
	public MessageBar topMenu;
	protected TextView pasteBar;
	/**
	 * The same instance serves getAutoSave and getClipboard, and setZoom notifies it after each
	 * zoom change.
	 */
	public final ClipboardManager2 autoSave =  new ClipboardManager2(new BaseSaveCallback(this));
	public final EditorTaskHost clipboardController = new EditorTaskHost(this);
	public ColorPicker colorPicker;
	@Override
	public final EditorTaskHost getToolbar() {
		return clipboardController;
	}
	@Override
	public final MessageBar getTopMenu() {
		return topMenu;
	}
	public final EditActionRecorder historyManager = new EditActionRecorder(this);
	public final EditorInteraction interaction = new EditorInteraction(this);
	public GestureHandler gestureHelper;
	public InputMethodManager inputMethodManager;
	/**
	 * setKeyboardShown removes message 2 from this handler before changing keyboard state.
	 */
	public Handler uiHandler = new EditorMessageHandler2(this);
	
	public abstract void onKeyboardToggle(boolean z2);
	@Override
	public abstract boolean handleKey(int paramInt, boolean notifyUser);
	
	@Override
	public void clearSelection(){
		
	}
	
	protected void onPreInit(){}
	
	@Override
	public void releaseResources() {
        // Clears the static content cache, resource cache and settings, releases the editor only
        // if one was created, and empties the document store.
        ContentCache.clearCache();
        ItemKinds.ResourceCache.clear();
        AppSettings.reset();
        if (editor != null) {
            editor.release();
        }
        BitmapSaver.DocumentStore.set(null, 0, null);
    }

	public final void applyFontSize(int wrapWidth) {
		WriteState.getInstance().apply(this, wrapWidth);
        // Text size is scale × 22 × density / spScale. For example, scale 1.5, density 2 and
        // spScale 2 give 33, and the table edit box gets the same size.
        editor.setTextSize(currentNote.getScale(fontLevel) * 22 * density / spScale);
        if (editor.tableEditor != null) {
            editor.tableEditor.editBox.setTextSize(currentNote.getScale(fontLevel) * 22 * density / spScale);
        }
        // Left padding is (gutter × scale + 14) × density, so a gutter of 20 at scale 1.5 and
        // density 2 gives 88 px, and right padding is 14 × density.
        editor.setPadding((int) (((editor.getGutterWidth() * currentNote.getScale(fontLevel)) + 14) * density), (int) (0 * density), (int) (14 * density), 0);
        editor.cache.setState(0);
    }

	@Override
	public final FiiEditText getEditText() {
		// Callers get null outside text modes unless mode 5 shows the table edit box.
		return isTextMode(currentMode)?editor:currentMode==5 && editor.tableEditor.editBox.getVisibility()==View.VISIBLE?editor.tableEditor.editBox:null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Any keyboard type other than KEYBOARD_NOKEYS counts as hardware, and the field changes
        // only when a configuration change arrives.
        hardwareKeyboard = configuration.keyboard != Configuration.KEYBOARD_NOKEYS;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false from both menu callbacks keeps the options menu from being displayed.
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	public final void hideMenus(){
		showKeyboard(false);
	}
	public final boolean promptDeleteAll(){
		// The timed prompt appears for 5000 ms only when the layer has items, and the return value
		// tells the caller whether it was shown.
		if(currentNote.layer.count>0){
			this.topMenu.showMessageTimed(this.getString(R.string.prompt_delete_all), new ClickToHideMenu(this), 5000, false);
			return true;
		} else
			return false;
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        Log.d("FreeNote", "FiiNote onDestroy");
        // The editor is released here as well as in releaseResources, guarded by a null check.
        if (editor != null) {
            editor.release();
        }
    }
	
	public final void cancelToast(){
		if(toast!=null){
			toast.cancel();
			toast = null;
		}
	}
	
	@Override
	public final void exitDialog() {
		inDialog = false;
		autoHide = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// While a dialog is open, the activity keeps its current intent.
		if (!inDialog)
			setIntent(intent);
	}

	@Override
	public final void applyLayout(boolean pasteBarVisible, int docHeight, boolean forcibly) {
		// Showing acts only if the paste bar is hidden. The paste message appears only when clips
		// exist, offset by max(0, viewHeight − docHeight − 90 × density); for example, 1800 − 1200
		// − 270 gives 330.
		if (pasteBarVisible) {
			if (this.pasteBar.getVisibility() != View.VISIBLE) {
				if (clipboardController.getClipCount(false) != 0) {
					this.topMenu.showMessage(this.getString(android.R.string.paste), 
							new BaseToolbarClickListener(this),
							(int) Math.max(0, viewHeight - docHeight - 90.0f * density));
				}
				pasteBar.setVisibility(View.VISIBLE);
				// The bar scales in from zero about its own center over 250 ms.
				Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(250);
				pasteBar.startAnimation(anim);
			}
		} else {
			// Hiding acts only if the bar is visible, and the top menu is hidden as well only when
			// forcibly is true.
			if (this.pasteBar.getVisibility() == View.VISIBLE) {
				if (forcibly)
					this.topMenu.hide();
				pasteBar.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the grant results are passed on; requestCode and the permission names are not used.
        ViewUtils.onPermissionsResult(this, grantResults);
    }
	
}
