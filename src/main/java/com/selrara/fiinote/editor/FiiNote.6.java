package com.selrara.fiinote.editor;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.selrara.common.FeatureCheck;
import com.selrara.common.MenuGroup;
import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.editor.core.AddMenu;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.core.HandMenu;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.render.HintView;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.lifecycle.LifecycleHelper;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.layout.ItemRendererRegistry;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteBook;
import com.selrara.fiinote.storage.NoteHistory;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.action.ActionRegistry;
import com.selrara.fiinote.storage.action.EditState;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.text.TextMarkerSpan;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * 笔记主体Activity
 */
public class FiiNote extends FiiNoteBase {

	private HintView floatingBar;

	public static int JUMP_SPAN = 3;
	private boolean fromBrowser;
	public TextMarkerSpan currentSelection;
	public float jumpZoom;
	public String currentNoteName;
	public final EditState actionHandler = new EditState(this);
	private KeyguardManager keyguardManager;
	public int oldVersionOpen;
	public EditorScreen autoSaver;
	public ScrollFrameLayout scrollFrame;
	public HandMenu handMenu;
	public AddMenu addMenu;
	public CommandBar topMenu3;
	public CategoryBrowser categoryManager = new CategoryBrowser(this);

	public final StorageWindowController contextMenu = new StorageWindowController(this);

	public final MenuGroup drawerController = new MenuGroup(this);

	public final GuideWindowController dialogHelper = new GuideWindowController(this);

	public final LockScreenController actionHelper = new LockScreenController(this);

	public final EditorAddon editorAddon = new EditorAddon(this);

	public Throwable error;
	public View contentView;

	public final PayBarController layoutController = new PayBarController(this);

	public final TopMenuController topMenuController = new TopMenuController(this);

	public final LifecycleHelper lifecycleHelper = new LifecycleHelper();

	public final IdleTimer idleTimer = new IdleTimer(new CalcCallbackImpl(this));
	public SafeDecimal calcState = SafeDecimal.ZERO;

	public DocumentController documentController;

	/**
	 * @param hide 为true时只返回是否有可处理的状态，不做改变
	 * @return
	 */
	public final boolean processEditorState(boolean hide) {
		// Returns true when a pending editor state was found. When hide is false it also backs out
		// one step, so the first matching branch wins and the order of the checks is the priority.
		boolean ret = true;
		if (currentMode == -1) {
			ret = false;
		} else if (currentMode == 5) {
			if (!hide) {
				if (this.editor.topBar.rootView.getVisibility() == View.VISIBLE) {
					if (this.editor.selectionBar.isShowing()) {
						editor.selectionBar.input.commit();
					}
				}
				// Goes back to mode 0 only when ready and the previous mode was not 3. Otherwise
				// it returns to the stored mode.
				if (isReady() && previousMode != 3) {
					handleKey(0, false);
				} else {
					handleKey(mode, false);
				}
			}
		} else if (currentMode == 4) {
			if (!hide) {
				handleKey(mode, true);
			}
		} else if (currentMode == 3
				&& (editor.inputRouter.getKind() == ItemKinds.FAVORITES || this.topMenuController.menuGroup.isOpen() && ItemRendererRegistry.currentScale.getValue() < 0)) {
			if (!hide) {
				this.topMenuController.menuGroup.close(true);
			}
		} else if (currentMode != 6 && this.topMenuController.toolbarContainer.getVisibility() == View.GONE) {
			if (!hide) {
				topMenuController.toolbarContainer.setVisibility(View.VISIBLE);
				if (topMenuController.menuGroup.moreView != null) {
					topMenuController.menuGroup.moreView.setVisibility(View.VISIBLE);
				}
			}
		} else if (currentMode != 0) {
			if (!hide) {
				// Read before handleKey, because the switch below can change currentEdit and
				// currentMode.
				boolean newPage = this.currentMode == 7
						&& AppSettings.currentEdit != null
						&& AppSettings.currentEdit.kind == 1
						&& AppSettings.currentEdit.isNew;
				handleKey(0, true);
				// The page menu opens only if the switch really reached mode 0, the path is
				// writable and calcState is non-zero.
				if (newPage && this.currentMode == 0) {
					if (!NoteStorage.isReadOnly(AppSettings.currentPath)) {
						if (calcState.compareTo(SafeDecimal.ZERO) != 0) {
							showPopupMenu(this.topMenuController.pageTitle);
						}
					}
				}
			}
		} else if (AppSettings.currentEdit != null && AppSettings.currentEdit.canCollapse() && editor.scrollFrame.expanded) {
			if (!hide) {
				editor.scrollFrame.collapse();
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 根据新模式切换全屏
	 *
	 * @param mode
	 */
	public final void checkNavigationBar(int mode) {
		// Only acts on SDK 14 and up, with auto full screen on and the status bar not kept. Mode
		// -1 is ignored.
		if (Build.VERSION.SDK_INT >= 14 && AppSettings.get((Context) null).autoFullScreen) {
			if (!AppSettings.get((Context) null).keepStatusBar) {
				if (mode != -1) {
					if (mode == 0 || ViewModeUtils.isEditMode(mode)) {
						// Moving between mode 0 and edit modes leaves the screen as it is. Mode 4
						// never changes full screen.
						if (currentMode == 0 || ViewModeUtils.isEditMode(currentMode)) {
						} else {
							setFullScreen(false);
						}
					} else if (mode != 4) {
						setFullScreen(true);
					}
				}
			}
		}
	}

	public final void showPopupMenu(final View anchor) {
		if (anchor == null || AppSettings.currentEdit == null) {
			return;
		}
		int kind = AppSettings.currentEdit.kind;
		final String[] items;
		// Kind 1 lists every item. Other kinds get four: the first two, the item at index kind,
		// and the last.
		if (kind == 1) {
			items = getMenuItems(this);
		} else {
			items = new String[]{
					getMenuItems(this)[0],
					getMenuItems(this)[1],
					getMenuItems(this)[kind],
					getMenuItems(FiiNote.this)[getMenuItems(FiiNote.this).length - 1],
			};
		}
		final MenuItemSelectedListener listener = new MenuItemSelectedListener(this, items, kind);

		int fadeMoreWidth1 = anchor.getWidth();
		// The menu is at least 130 dp wide. For example, at density 2 a 200 px anchor gives 260
		// px.
		int t = (int) (130 * AppSettings.density);
		if (t >= fadeMoreWidth1) {
			fadeMoreWidth1 = t;
		}
		SelectableArrayAdapter<String> adapter = new SelectableArrayAdapter<String>(this, R.layout.popup_menu_list_item,
				R.id.list_item_tv,
				items);
		if (kind == 1) {
			adapter.setImagePosition(6);
		} else {
			adapter.setImagePosition(2);
		}
		final DropdownMenu menu = new DropdownMenu(FiiNote.this, adapter,
				kind == 1 ? -1 : 2, fadeMoreWidth1);
		menu.listener = listener;
		int[] pos = new int[2];
		anchor.getLocationInWindow(pos);
		// Opens at the anchor's x, pinned to the top edge of the window.
		menu.popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, pos[0], 0);
	}

	public final void runWhenUnlocked(final NoteEntry page, final int force) {
		// Does nothing while the keyguard restricts input.
		if (!this.keyguardManager.inKeyguardRestrictedInputMode()) {
			ViewUtils.runChecked(this, new ScrollPrevNoteTask(this, page, force), true);
		}
	}

	public final boolean isKeyguardLocked() {
		return this.keyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	public final void onKeyboardToggle(final boolean open) {
		if (editor.pagePanel.isActive()) {
		} else if (this.currentMode == 5 && this.editor.topBar.rootView.getVisibility() == View.VISIBLE) {
			this.editor.lineBar.hide();
			//隐藏顶栏
			this.editor.topBar.hide();
		} else {
			if (!promptDeleteAll()) {
				if (open && !NoteStorage.isReadOnly(AppSettings.currentPath)) {
					final DiscardChangesListener listener = new DiscardChangesListener(this);
					DialogHelper.confirm(FiiNote.this, R.string.prompt, FiiNote.this.getString(R.string.prompt_delete_current_page2), R.string.delete, listener);
				}
			}
		}
	}

	@Override
	public final void clearSelection() {
		if (this.currentMode == 3 || this.currentMode == 5 //
				|| this.currentMode == 0 || this.currentMode == 4) {
			// In these modes the redraw waits 100 ms. In other modes except -1 it redraws at once.
			this.topMenuController.zoomInfo.postInvalidateDelayed(100);
		} else if (this.currentMode != -1) {
			this.topMenuController.zoomInfo.invalidate();
		}
	}

	public final void setVisible2(boolean visible) {
		if (!AppSettings.floatingBarEnabled) {
			this.hideOverlay();
		} else {
			if (this.floatingBar != null) {
				// Once the bar exists, it is shown in modes 0 and -1 even when visible is false.
				if (this.currentMode == 0 || this.currentMode == -1 || visible) {
					if (this.floatingBar.getVisibility() != View.VISIBLE) {
						this.floatingBar.show();
					}
				}
			} else {
				// The bar is created only on a request to show it, and only when the feature is
				// supported.
				if (visible && FeatureCheck.isSupported(this)) {
					this.floatingBar = new HintView(this);
					final FrameLayout content = (FrameLayout) this.findViewById(R.id.editorContainer);
					// Width is three quarters of the shorter screen side, and height is 55 dp. For
					// example, 1080x1920 gives 810 px.
					final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 3 / 4, (int) (55 * AppSettings.density));
					if (AppSettings.get(this).barOnRight) {
						lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					} else {
						lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
					}
					floatingBar.setLayoutParams(lp);

					// Index 2 draws the bar above the container's first two children. The
					// container must already hold at least two.
					content.addView(this.floatingBar, 2);
					this.floatingBar.show();
				}
			}

		}
	}

	public final void scheduleRefresh() {
		// Waits 360 ms while the menu scroll is before the first item's offset, and 50 ms
		// otherwise.
		this.uiHandler.sendEmptyMessageDelayed(2, topMenuController.menuGroup.scrollOffset < MenuScrollView.getItemOffset(1) ? 360 : 50);
	}

	public final void openCurrentNote(boolean force) {
		if (AppSettings.currentEdit != null) {
			NoteBook book = NoteStorage.getBook(AppSettings.currentPath);
			String bookName = NoteStorage.getBookName(AppSettings.currentPath);
			NoteEntry entry = book.findNote(bookName, AppSettings.currentEdit.noteId);
			// Nothing opens when the storage check fails.
			if (NoteStorage.checkStorage(this, force)) {
				if (entry == null) {
					entry = book.getLastNote(bookName);
					if (entry == null) {
						// 当前笔记本为空时回退到默认笔记本或全部笔记
						NoteBook root = NoteStorage.getRootBook();
						String name = AppSettings.get((Context) null).getDefaultBook();
						if (NoteStorage.isVirtual(name)) {
							name = "##all";
						}
						entry = root.getLastNote(name);
						if (entry == null && name != "##all" && (!NoteStorage.isRoot(AppSettings.currentPath)
								|| NoteStorage.isVirtual(bookName))) {
							name = "##all";
							entry = root.getLastNote("##all");
						}
						if (entry == null) {
							// The empty-book toast is shown only when no note name is set yet.
							if (this.currentNoteName == null) {
								showToast(R.string.prompt_book_empty, 0);
							}
							entry = root.createNote(this, name, null, 0);
						} else {
							showToast((CharSequence) getString(R.string.prompt_cur_book)
									.replace("%s", NoteStorage.getDisplayName(this, "##notes/" + name)), 0);
						}
						AppSettings.currentPath = "##notes/" + name;
					}
				}
				openNote(entry, 0L, -1, null, -1, false, true);
				// History skips blank notes that were never synced.
				if (entry.syncTime != 0L || !entry.isBlank()) {
					NoteHistory.record(this, entry.key);
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (!isEditorReady()) {
			// Search and menu keys are taken over only when no overlay, menu or panel is showing.
			// Their key-up events still reach the default handling.
			handled = super.dispatchKeyEvent(event);
		} else if (!contextMenu.isShowing() && !dialogHelper.isShowing() && !drawerController.isShowing() && !layoutController.isShowing()
				&& (handMenu == null || handMenu.getVisibility() != View.VISIBLE)
				&& (addMenu == null || addMenu.getVisibility() != View.VISIBLE) && !actionHelper.isShowing()) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
				openSearch();
			} else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
				scrollFrame.close(true);
				categoryManager.hide(true);
				if (topMenuController.popupPanel.getVisibility() == View.VISIBLE) {
					topMenuController.hidePanel(topMenuController.popupPanel);
				}
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public final boolean isSplitMode() {
		// Any one of these conditions counts. A scroll more than 1 px away from the rest position,
		// or a fling still running, also counts.
		return this.editor == null//
				|| lineSpacing != 0//
				|| editor.handMenu.isShowing()//
				|| editor.toolbar.isShowing()//
				|| autoSaver.isExpanded()//
				|| scrollFrame.getVisibility() != View.VISIBLE//
				|| Math.abs(scrollFrame.getScrollX() - scrollFrame.getRestScrollX()) > 1//
				|| !scrollFrame.scroller.isFinished();
	}

	public final void showSaveDialog() {
		// Pending editor states are handled first. Closing is considered only when none is left.
		if (processEditorState(false)) {
		} else if (currentMode != -1 && AppSettings.currentPath != null && !NoteStorage.isRoot(AppSettings.currentPath)) {
			// Closing only happens from a non-root path in a valid mode. If tryClose does not
			// close, the selection is cleared instead.
			if (ActivityCleaner.tryClose(this, true)) {
			} else {
				final ClearSelectionTask task = new ClearSelectionTask(this);
				ViewUtils.runChecked(this, task, true);
			}
		} else {
			ActivityCleaner.close(this);
		}
	}

	public final void clearWindowFlags() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	public final boolean tryConsumeBack() {
		// Returns true when back was consumed by backing out one editor state.
		return this.processEditorState(false);

	}

	public final void toggleToolbar() {
		// The menu group is reset before the toolbar visibility flips. When the toolbar hides,
		// moreView becomes INVISIBLE, which keeps its space.
		topMenuController.menuGroup.reset();
		if (topMenuController.toolbarContainer.getVisibility() == View.GONE) {
			topMenuController.toolbarContainer.setVisibility(View.VISIBLE);
			if (topMenuController.menuGroup.moreView != null) {
				topMenuController.menuGroup.moreView.setVisibility(View.VISIBLE);
			}
		} else {
			topMenuController.toolbarContainer.setVisibility(View.GONE);
			if (topMenuController.menuGroup.moreView != null) {
				topMenuController.menuGroup.moreView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected final void onPreInit() {
		idleTimer.restart();
	}

	/**
	 * 提示卸载免费版, 只提示一次
	 */
	public final void refreshMenu() {
		// Setting the flag to 2 before building the dialog means the prompt appears at most once.
		if (oldVersionOpen == 1) {
			oldVersionOpen = 2;
			final AlertDialog.Builder builder = new AlertDialog.Builder(FiiNote.this);
			final UninstallClickListener uninstallClick = new UninstallClickListener(this);
			DialogCancelListener cancelListener = new DialogCancelListener(this);
			builder.setTitle(R.string.prompt).setCancelable(true)
					.setMessage(getString(R.string.uninstall_freenote).replace("%s", getString(android.R.string.ok)))
					.setPositiveButton(android.R.string.ok, uninstallClick).setNegativeButton(R.string.skip, cancelListener)
					.setOnCancelListener(new FiiNoteCancelListener(this)).show();

		}
	}

	@Override
	public final void releaseResources() {
		// The current page is released before the shared editor resources. The base class releases
		// last.
		if (AppSettings.currentEdit != null) {
			AppSettings.currentEdit.release();
		}

		EditorCore.releaseAll();

		ActionRegistry.getInstance().clear();

		this.lifecycleHelper.reset();
		super.releaseResources();
	}

	/**
	 * 检测是否改变分辨率
	 */
	public final boolean checkDpiChange() {
		// Returns true when settings are missing or a dialog was shown. Callers can treat true as
		// busy.
		if (AppSettings.instance == null) {
			return true;
		}
		if (AppSettings.get(this).showDpiHelp) {
			// The flag is cleared before the dialog shows, so the help appears only once.
			AppSettings.setHelpDpi(false);
			this.dialogHelper.showText(R.string.help_dpi, true);
			return true;
		}
		if (AppSettings.get(this).dpiChanged) {
			AppSettings.clearHelpDpiChanged();
			ViewUtils.dialogBuilder(FiiNote.this).setPositiveButton(android.R.string.ok, new ShowDpiHelpListener(FiiNote.this))
					//
					.setNegativeButton(android.R.string.cancel, new ApplyPresetClickListener(FiiNote.this))
					//
					.setOnCancelListener(new NoOpCancelListener(FiiNote.this))
					//
					.setCancelable(true).setTitle(R.string.dpi_changed).setMessage(R.string.dpi_changed_prompt).show();
			return true;
		}
		return this.dialogHelper.isShowing();
	}

	@Override
	public void onActivityResult(final int requestCode, //
	                             final int resultCode, //
	                             final Intent data) {
		// Payment results are consumed first and skip all other handling.
		if (this.layoutController.payments.handleResult(requestCode, resultCode, data)) {
			return;
		}
		if (AppSettings.currentEdit != null) {
			// Pen mode is applied again only when it differs from the current page's mode.
			final int mode = AppSettings.currentEdit.getPenMode(fontLevel);
			if (WriteState.getInstance().mode != mode) {
				WriteState.getInstance().apply(this, mode);
			}
		}
		ShareDialogs.refresh(this);
		fromBrowser = false;
		BrowserActivity.transitionPending = false;
		try {
			if (this.categoryManager.activityResult.handleResult(requestCode, resultCode, data)) {
			} else {
				// Request codes 16 to 18 belong to the left menu.
				if (requestCode == 17 //
						|| requestCode == 16 //
						|| requestCode == 18) {
					LeftMenuState.handleResult(this, requestCode, resultCode, data);
				} else {
					resultHandler.handle(requestCode, resultCode, data);
				}
			}
		} catch (Throwable e) {
			// Any failure while handling a result is shown in an alert instead of escaping the
			// callback.
			DialogHelper.alert(FiiNote.this, R.string.prompt_error, ViewUtils.errorText(e));
		}
	}

	@Override
	public void onBackPressed() {
		// With no editor, or a non-zero lineSpacing, back is swallowed and the activity stays
		// open.
		if (this.editor == null) {} else if (this.lineSpacing != 0) {} else {
			// Each branch closes only the topmost visible layer, so the order of the checks is the
			// back-stack priority.
			if (actionHelper.isShowing()) {
				this.actionHelper.hide();
				return;
			}
			if (this.editor.searchPanel.getVisibility() == View.VISIBLE) {
				this.editor.searchPanel.close();
			} else if (this.topMenuController.listMenu.popupView != null
					&& this.topMenuController.listMenu.popupView.getVisibility() == View.VISIBLE) {
				this.topMenuController.listMenu.hide(false);
			} else if (contextMenu.isShowing()) {
				contextMenu.hide();
			} else if (this.dialogHelper.isShowing()) {
				this.dialogHelper.hide();
			} else if (this.addMenu != null && this.addMenu.getVisibility() == View.VISIBLE) {
				this.addMenu.setVisibility(View.INVISIBLE);
			} else if (this.handMenu != null && this.handMenu.getVisibility() == View.VISIBLE) {
				this.handMenu.setVisibility(View.INVISIBLE);
			} else if (this.layoutController.isShowing()) {
				this.layoutController.hide();
			} else if (this.scrollFrame.isOpen()) {
				this.scrollFrame.close(false);
			} else if (!this.drawerController.handleBack()) {
				if (this.categoryManager.isShowing()) {
					this.categoryManager.hide(true);
				} else if (this.editor.selectionBar.isShowing()) {
					this.editor.selectionBar.hide();
				} else if (this.editor.dialogBar.isShowing()) {
					this.editor.dialogBar.hide();
				} else if (autoSaver.isExpanded()) {
					autoSaver.collapse(true);
				} else {
					if (this.autoSaver.isEditing()) {
						autoSaver.stopEditing();
					} else if (this.editor.handMenu.isShowing()) {
						this.editor.handMenu.hide(true);
					} else if (this.editor.toolbar.isShowing()) {
						this.editor.toolbar.hide(true);
					} else if (this.documentController.isSearching()) {
						this.documentController.stopSearch();
					} else {
						final int state = topMenu3.getState();
						// State 0 leaves the mode. Any other state goes through the save and close
						// path.
						if (state == 0) {
							this.topMenu3.dismissMode(state);
						} else {
							showSaveDialog();
						}
					}
				}
			}
		}
	}
}
