package com.selrara.fiinote.editor;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.alarm.AlarmDialog;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.sync2.DataFlusher;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.leftmenu.SettingsPanel;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.PageStore;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.edit.EditState;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.util.ViewUtils;

import java.io.File;

public class FiiNote extends FiiNoteBase {
	public static int OPEN_ATTACHMENT = 4;
	public boolean pendingLoad;
	public int savedMode;
	public int savedOffset;
	public int savedLength;
	public ContentHelper contentHelper;
	public ScrollFrameLayout scrollFrame;
	public CommandBar topMenu3;
	public final EditState actionHandler = new EditState(this);
	public CategoryBrowser categoryManager = new CategoryBrowser(this);
	public final StorageWindowController contextMenu = new StorageWindowController(this);
	public final com.selrara.common.DrawerController drawerController = new com.selrara.common.DrawerController(this);
	private KeyguardManager keyguardManager;
	private AlarmDialog alarmDialog;

	private boolean fromBrowser;
	private SpannableStringBuilder startTarget;
	private SpannableStringBuilder downArrowSpan;
	private int pendingAction = 0;
	private boolean pendingStartupFlag;
	public final TopMenuController topMenuController = new TopMenuController(this);
	public final IdleTimer idleTimer = new IdleTimer(new IdleTimerCallback(this));
	public SafeDecimal calcState = SafeDecimal.ZERO;
	public Handler uiHandler2 = new EditorHandler(this);

	public final void scrollToNoteAsync(NoteEntry note, int alignIndex) {
		// Nothing opens while the keyguard restricts input.
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			ViewUtils.runAsync(this, new ScrollOpenNoteTask(this, note, alignIndex), true);
		}
	}

	public final void openNote(NoteEntry note, long time, int alignIndex, String search, int layoutIndex,boolean pos2,boolean md2) {
		// Drop delayed messages queued for the previous note, including message 9 posted by the
		// same-note branch of switchToNote, so they don't fire against the note being opened.
		uiHandler2.removeMessages(9);
		uiHandler2.removeMessages(10);
		uiHandler2.removeMessages(11);

		idleTimer.cancel();
		editor.pageState.buffer.offset = 0;
		this.calcState = SafeDecimal.ZERO;
		editor.selectionState.reset();
		editor.undoStack.clear();
		if(md2) 
			editor.highlighter.pendingName = null;

		// The editor is attached to the outgoing item before currentItem may be replaced below.
		if (AppSettings.currentItem != null) {
			AppSettings.currentItem.attachEditor(editor);
		}
		// A remembered item is kept only for the same path. Otherwise the recent item is reused if
		// its path matches, or none is. switchFlag is reset whenever the remembered item changes.
		if (AppSettings.lastItem == null || !AppSettings.lastItem.path.equals(note.path)) {
			if (AppSettings.recentItem != null && AppSettings.recentItem.path.equals(note.path)) {
				AppSettings.lastItem = AppSettings.recentItem;
			} else {
				AppSettings.lastItem = null;
			}
			AppSettings.switchFlag = false;
		}

		AppSettings.currentEntry = note;
		AppSettings.currentIndex = AppSettings.currentItem != null ? AppSettings.currentItem.itemCount() : 0;
		if (!NoteStorage.matchesFolder(note, AppSettings.currentPath)) {
			AppSettings.setCurrentBook(note.folder);
		}
		handleKey(-1, true);

		// currentMode is held at 0 while the remembered item is restored and set to -1 afterwards,
		// so this block always ends with mode -1.
		if(AppSettings.lastItem != null && pendingMode != 6){
			currentMode = 0;
			AppSettings.currentItem = AppSettings.lastItem;
			showSelectedNote();
			updateMenuIcon();
			editor.redraw();
			topMenuController.setTypeface(AppSettings.loadTypeface(AppSettings.currentItem.typefaceName()));
			topMenuController.toggleMenu(false, AppSettings.currentItem.isSideLayout());
			AppSettings.save();
			currentMode = -1;
		}
		// A time of 0 resets the scroll position. switchToNote passes the current time during a
		// browser transition, so the scroll is kept then.
		if (time == 0) {
			scrollFrame.resetScroll();
		}
		pendingLoad = false;
		uiHandler2.sendMessageDelayed(uiHandler2.obtainMessage(1), 200);
		AppSettings.save();
		actionHandler.start(fontLevel, note, time, alignIndex, search, layoutIndex,pos2);
	}

	public final void switchToNote(NoteEntry note, boolean initial) {
		NoteEntry target = note == null ? this.currentNote() : note;
		// Same note means matching path and folder and already loaded. A current item with a null
		// folder always takes the reopen branch.
		boolean sameNote = AppSettings.currentItem != null && AppSettings.currentItem.folder != null && AppSettings.currentItem.path.equals(target.path) && AppSettings.currentItem.folder.equals(target.folder) && AppSettings.currentItem.isLoaded();
		// A locked note counts as ready only if the key is still valid, a pending key exists, and
		// either the note has no anchor or the key equals it. Otherwise the note is closed and
		// reopened like a different one.
		boolean lockedReady = sameNote && (!AppSettings.currentItem.locked || (!AppSettings.keyInvalid && AppSettings.pendingKey != null && (AppSettings.currentItem.anchor == null || AppSettings.pendingKey.equals(AppSettings.currentItem.anchor))));
		if (!sameNote || !lockedReady) {
			closeEditor();
			AppSettings.save();
			if (fromBrowser && BrowserActivity.transitionPending) {
				openNote(target, System.currentTimeMillis(), AppSettings.lastAlignIndex, AppSettings.lastSearch, AppSettings.lastLayoutIndex,false,true);
			} else {
				openNote(target, 0, AppSettings.lastAlignIndex, AppSettings.lastSearch, AppSettings.lastLayoutIndex,false,true);
			}

			// These values are used by one open only; clearing them stops a later open from
			// reusing an old position or search.
			AppSettings.lastAlignIndex = -1;
			AppSettings.lastSearch = null;
			AppSettings.lastLayoutIndex = -1;

			// Skipped only for a note that is both new and without an id.
			if (target.noteId != 0 || !target.isNew()) {
				ActivityHelper.show(this, target.folder);
			}

			if (initial) {
				refreshMenu();
				if (!this.isStorageReady(StoragePaths.getStorageMode())) {
					if (!pendingStartupFlag) {
						this.showPrompt();
					}
				} else {
					ShareDialogs.show(this);
				}
				// pendingStartupFlag suppresses the storage prompt and the data flush once, and is
				// then cleared.
				if (pendingStartupFlag) {
					pendingStartupFlag = false;
				} else if (DataFlusher.instance != null) {
					DataFlusher.flush();
					DataFlusher.clearPending();
				}
				// The hasMessages check keeps message 8 from being queued twice.
				if (Build.VERSION.SDK_INT >= 14&&!uiHandler2.hasMessages(8)) uiHandler2.sendEmptyMessageDelayed(8, 500);
			}

			AppSettings.saveFrom(this);
		} else {
			if (!NoteStorage.matchesFolder(target, AppSettings.currentPath)) {
				// Any folder under the notes path opens the "##notes/##all" book rather than the
				// folder itself.
				if (NoteStorage.isNotesPath(target.folder))
					AppSettings.setCurrentBook("##notes/##all");
				else
					AppSettings.setCurrentBook(target.folder);
			}
			showSelectedNote();
			updateMenuIcon();
			topMenuController.toggleMenu(false, AppSettings.currentItem.isSideLayout());
			editor.invalidate();
			this.updateToolbar();
			if (initial) {
				int mode = AppSettings.currentItem.indexOf(this.fontLevel);
				if (WriteState.get().value != mode) {
					WriteState.get().setMode(this, mode);
				}
				refreshMenu();
				hideKeyboard();
				if (target.noteId != 0 || !target.isNew()) {
					ActivityHelper.show(this, target.folder);
				}
				if (!isStorageReady(StoragePaths.getStorageMode())) {
						if (!pendingStartupFlag) {
							showPrompt();
						}
				} else {
					ShareDialogs.show(this);
				}
				if(pendingStartupFlag){
					pendingStartupFlag = false;
				} else {
					if (DataFlusher.instance != null) {
						DataFlusher.flush();
						DataFlusher.clearPending();
					}

					// run the action the editor was started for, if any
					if (pendingAction != 0) {
						// Actions 1 and 2 act only on a new note without an id and are ignored for
						// existing notes.
						if (pendingAction == 1) {
							if (target.noteId == 0 && target.isNew()) {
								this.contentHelper.reload();
								this.contentHelper.apply();
							}
						} else if (pendingAction == 2) {
							if (target.noteId == 0 && target.isNew()) {
								this.clipboardController.paste();
							}
						} else if (pendingAction == 7) {
	                        PayBarController.show(this, true);
						} else if (pendingAction == 8) {
	                        PayBarController.show(this, false);
	                    }else if (pendingAction == 9) {
	                        PayBarController.startPurchase(this, true, 0);
	                    } else if (pendingAction == 10) {
	                        PayBarController.startPurchase(this, true, 1);
	                    } else if (pendingAction == 11) {
	                        PayBarController.startPurchase(this, false, 0);
	                    } else if (pendingAction == 12) {
	                        PayBarController.startPurchase(this, false, 1);
						} else if (pendingAction == 3) {
							QuickLaunchPanel.openSkinMenu(this , SettingsMenu.pageSettingsAction);
						} else if (pendingAction == 4) {
							QuickLaunchPanel.openTemplateMenu(this , SettingsPanel.touchListener);
						} else if (pendingAction == 5) {
							QuickLaunchPanel.openKeyboardMenu(this, SettingsMenu.editSettingsAction);
						} else if (pendingAction == 6) {
							QuickLaunchPanel.openWriteMenu(this, SettingsMenu.editSettingsAction);
						} else if (pendingAction == 13) {
							scrollFrame.showPanel(R.layout.nest_menu_set_layout, false, true, null, false);
							new SettingsMenu(this, false);
						} else if (pendingAction == 14) {
				            drawerController.setExpanded(true);
						} else if (pendingAction == 15) {
				            drawerController.setExpanded(false);
					        com.selrara.common.NoticeDialogs.show(this);
	                    }

					} else {
						// Message 9 is posted only when no action is pending and none is already
						// queued.
						if(!uiHandler2.hasMessages(9)) uiHandler2.sendEmptyMessageDelayed(9, 100);
					}
				}
				// Full screen needs auto-hide on and a non-special current mode. In modes 4 and 5
				// the previous mode must also be non-special.
				if (AppSettings.load(this).keyboardAutoHide && !ViewModeUtils.isSpecial(currentMode) && (currentMode != 4 && currentMode != 5 || !ViewModeUtils.isSpecial(previousMode))) {
					setFullScreen(true);
				}
			}
			// Only this branch clears pendingAction; the reopen branch leaves it set.
			pendingAction = 0;
			AppSettings.saveFrom(this);
			setVisible2(false);
		}
	}

	public final void showColorPicker(ObjectSpan span, View anchor) {
		// Both arrow labels are built once and reused. Each is three characters with the drawable
		// on the object character at index 1, and the background covers all three.
		if (startTarget == null) {
			startTarget = new FiiSpannableStringBuilder(" \uFFFC ");
			startTarget.setSpan(new DrawableSpan(getResources().getDrawable(R.drawable.listup_w), 0, 0, -256855888), 1, 2, 33);
			startTarget.setSpan(new BackgroundColorSpan(-256855888), 0, 3, 33);

			downArrowSpan = new FiiSpannableStringBuilder(" \uFFFC ");
			downArrowSpan.setSpan(new DrawableSpan(getResources().getDrawable(R.drawable.listdown_w), 0, 0, -256855888), 1, 2, 33);
			downArrowSpan.setSpan(new BackgroundColorSpan(-256855888), 0, 3, 33);
		}

		this.topMenu3.showCommand(this.getString(R.string.change_color), startTarget, new ShowOrHidePanelListener(this, span, anchor), downArrowSpan, new ShowOrHideToolbarListener(this, span, anchor), new ScrollOnTouchListener(this, span, anchor), true, true, true, 0, true, true);
	}

	public final void startAlarm(String text) {
		// Any earlier alarm dialog is dismissed so only one is shown at a time.
		if (alarmDialog != null) alarmDialog.dismiss();
		alarmDialog = new AlarmDialog(this, text);
		alarmDialog.show();
	}

	public final void openBook(String path, int scrollDelay) {
		PageStore store = NoteStorage.storeFor(path);
		String name = NoteStorage.pathTail(path);
		NoteEntry note = null;

		// Lookup order: the saved current page if it is writable and in this book, then the entry
		// by name, then a new entry for a non-folder name under the notes path.
		if (store.hasPage(name)) {
			String currentPage = AppSettings.load(null).currentPage;
			NoteEntry last = NoteStorage.findPage(currentPage, NoteStorage.storeFor(AppSettings.currentPath));
			if (last != null && !last.isReadOnly() && NoteStorage.matchesFolder(last, path)) {
				note = last;
			}
			if (note == null) {
				note = store.findEntry(name);
			}
			if (note == null && NoteStorage.isNotesPath(path) && !NoteStorage.isFolderName(name)) {
				note = store.createEntry(this, name, null, 0);
			}
		}

		if (note == null) {
			String tail = NoteStorage.pathTail(path);
			// Tails starting with "$$" get a new entry even when the store has no page of that
			// name.
			if (tail.startsWith("$$")) {
				note = NoteStorage.storeFor(path).createEntry(this, tail, null, 0);
			}
		}

		if (note == null) {
			this.switchToNote(null, false);
			this.setSelection(R.string.prompt_book_empty, 1);
		} else {
			AppSettings.setCurrentBook(path);
			AppSettings.setCurrentPage(note.path);

			if (!NoteStorage.isNotesPath(AppSettings.currentPath)) {
				ActivityCleaner.clean();
			}

			this.switchToNote(null, false);

			// 0 refreshes at once, values from 1 to Integer.MAX_VALUE - 1 refresh after that
			// delay, and negative values or Integer.MAX_VALUE skip the refresh.
			if (scrollDelay == 0) {
				this.categoryManager.refresh(true);
			} else if (scrollDelay > 0 && scrollDelay < Integer.MAX_VALUE) {
				categoryManager.handler.postDelayed(new RefreshFooterTask(this), scrollDelay);
			}
		}
	}

	public final void showDialogAsync(String path, int alignIndex, String search, boolean openIfMissing) {
		ViewUtils.runAsync(this, new OpenNoteAtPositionTask(this, path, alignIndex, search, openIfMissing), true);
	}

	public final void openFileAsync(String path, boolean forceReplace) {
		ViewUtils.runAsync(this, new OpenNoteTask(this, path, forceReplace), true);
	}

	public final void refreshNote(String path, boolean refreshSelectedOnly, boolean keepCurrent) {
		NoteItem item = AppSettings.currentItem;
		if(item != null && item.contains(path)){
			if (keepCurrent) {
				item.reloadFlag = false;
			}

			// With refreshSelectedOnly false the panel refreshes without reloading; otherwise only
			// when the load succeeds.
			if (!refreshSelectedOnly || item.load(this, false, true, true)) {
				this.refreshPanel();
			}
		}
	}

	public final void saveNoteAsync(String path, boolean append, boolean keepCurrent, boolean replaceHome) {
		ViewUtils.runAsync(this, new OpenNoteByNameTask(this, path, replaceHome, keepCurrent, append), true);
	}

	public final void postAction(boolean keepCurrent, boolean blockTransition) {
		ViewUtils.runAsync(this, new OpenBrowserTask(this, blockTransition, keepCurrent), true);
	}

	public final boolean isStorageReady(int mode) {
		if (AppSettings.instance != null) {
			// Returns false only when checkDpiChange fails. A storage path other than the external
			// storage root turns storage help off.
			if (AppSettings.load(null).storagePath != null && !new File(AppSettings.load(null).storagePath).equals(Environment.getExternalStorageDirectory())) {
				AppSettings.setHelpStorage(false);
			} else if (AppSettings.load(this).needsStorage) {
				AppSettings.setHelpStorage(false);
				contextMenu.show(mode, true);
			} else if (!this.checkDpiChange()) {
				return false;
			}
			return true;
		}

		return true;
	}

	@Override
	public final boolean handleKey(int keyCode, boolean selected) {
		return this.checkAndLoad(keyCode,selected,true,true);
	}

	public final boolean checkAndLoad(int keyCode, boolean selected, boolean useShift, boolean track) {
		return this.changeMode(keyCode, selected, useShift, track,true);
	}
}
