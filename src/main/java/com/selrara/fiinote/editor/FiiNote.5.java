package com.selrara.fiinote.editor;
import android.content.Context;
import android.text.TextUtils;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.item.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NotePage;
import com.selrara.fiinote.storage.state.EditState;

/**
 * 笔记编辑器主界面，继承自{@link FiiNoteBase}
 * 包含整个笔记编辑活动的逻辑
 *
 */
public class FiiNote extends FiiNoteBase {

  /** 文档/笔记操作控制器 */
  public NoteController documentController;
  /** 编辑模式：自动保存管理器 */
  public EditorScreen autoSaver;
  /** 编辑状态管理器 */
  public final EditState actionHandler = new EditState(this);

  /** 当前笔记名称 */
  public String currentNoteName;

  /** 对话框辅助工具 */
  public final GuideWindowController dialogHelper = new GuideWindowController(this);

  /** 顶部菜单控制器 */
  public final TopMenuController topMenuController = new TopMenuController(this);

  /** 顶部命令栏（新版） */
  public CommandBar topMenu3;

  /** 计算定时器 */
  public final IdleTimer calcState = new IdleTimer(new CalcCallbackImpl(this));

  /** 是否需要刷新页面 */
  public boolean pageDirty;

  /** 跳转缩放比例 */
  public float jumpZoom;

  /**
   * 切换编辑器模式，完善且复杂的切换逻辑
   *
   * @param modeRequested  目标模式
   * @param softMenuShow   是否显示软件菜单
   * @param commandShow    是否显示命令菜单
   * @param keepCursor     是否保持光标位置
   * @param visible        是否显示
   * @return 是否成功切换
   */
  public final boolean changeMode3(int modeRequested, boolean softMenuShow, boolean commandShow,
                            boolean keepCursor, boolean visible) {
    if (commandShow)
      topMenu3.dismiss();

    topMenu.dismiss();

    // Formula mode on a page with no formulas falls back to mode 1.
    if (modeRequested == 7 && AppSettings.currentPage != null && AppSettings.currentPage.formulaCount == 0)
      modeRequested = 1;

    if (modeRequested == 0 || modeRequested == -1) {
      setVisible2(true);
    } else {
      leaveTextMode();
      if (this.editor.keyHandler != null)
        this.editor.keyHandler.reset();
      this.editor.setHorizontallyScrolling(false);
      if (currentMode == 0 && AppSettings.currentPage != null && AppSettings.currentPage.isTextPage()) {
        scrolling = true;
        this.editor.setText(
          AppSettings.currentPage.content == null
            ? new FiiSpannableStringBuilder()
            : AppSettings.currentPage.content);
        // content and savedContent both become the editor's text object, so edits made in the
        // editor change the page directly.
        AppSettings.currentPage.content = AppSettings.currentPage.savedContent = (FiiSpannableStringBuilder) this.editor.getText();
        scrolling = false;
        this.editor.setSelection(0);
      }
    }
    this.editor.invalidate();
    checkNavigationBar(modeRequested);
    // The menu dismissals and editor invalidation above still run when the mode is unchanged.
    if (modeRequested == currentMode) {
      return true;
    }
    boolean ready = isReady();
    // With ready set, modes 1 and 2 would be redirected to 5 anyway. If that is already the
    // current state, nothing changes.
    if (ready && (modeRequested == 1 || modeRequested == 2) && modeRequested == previousMode
      && currentMode == 5) {
      return true;
    }
    this.editor.overlayHandler.dismiss();
    overlayShown = false;
    int oldMode = currentMode;
    if (visible) {
      setKeyboardShown(true);
    } else {
      if (currentMode == 2 || currentMode == 5) {
        if (this.editor.inputHandler != null && this.editor.inputHandler.isActive()) {
          this.editor.inputHandler.finish();
        }
      } else if (currentMode == 7 && this.editor.calcPanel != null && this.editor.calcPanel.isShowing()) {
        this.editor.calcPanel.hide();
      }
    }
    if (modeRequested == 2) {
      AppSettings.getGestureLibrary();
    }
    if (modeRequested != -1) {
      if (modeRequested == 0) {
        AppSettings.lastActionTime = 0L;
      }
      topMenuController.zoomInfo.invalidate();
    }
    if (AppSettings.currentPage != null) {
      boolean found = false;
      // The drawer is refreshed only when the page holds a type 9 item and the switch crosses into
      // or out of the 3/5 group. That group includes ready 1/2, which become 5.
      if ((oldMode == 3 || oldMode == 5) != (modeRequested == 3 || modeRequested == 5 || (ready
        && (modeRequested == 1 || modeRequested == 2)))) {
        NoteItem item = (NoteItem) AppSettings.currentPage.itemList.head;
        while (item != null) {
          if (item.type == 9) {
            found = true;
            break;
          }
          item = (NoteItem) item.next;
        }
        if (found) {
          this.editor.drawer.refresh();
        }
      }
      // This refresh is skipped if the type 9 check already refreshed. It runs only for pages with
      // a background image when the switch crosses the 2/3 boundary.
      if (!found && AppSettings.currentPage.backgroundImage != null
        && (((oldMode == 3) || (oldMode == 2)) != (modeRequested == 3 || modeRequested == 2))) {

        this.editor.drawer.refresh();
      }
    }
    boolean locked = AppSettings.currentPage != null && AppSettings.currentPage.isLocked();
    if (oldMode == 5) {
      // getVisibility() == 0 is View.VISIBLE. If the request would land back in mode 5, or the
      // table input view is showing with softMenuShow set, table editing stays open and the method
      // returns here.
      if (ready && (ViewModeUtils.isKeyboardMode(modeRequested) || modeRequested == 2)
        || this.editor.tableEditor.inputView.getVisibility() == 0 && (ViewModeUtils.isKeyboardMode(modeRequested)
        || modeRequested == 2) && softMenuShow) {
        if (this.previousMode != modeRequested) {
          // The handwriting preference is written only when the previous mode was not a text input
          // mode.
          if (!ViewModeUtils.isTextInputMode(previousMode))
            AppSettings.setHandwriteFirst(modeRequested == 2);
          this.previousMode = modeRequested;
          this.mode = modeRequested;
          topMenuController.show(softMenuShow, locked);

          this.editor.invalidate();
          applyInputMode(this.previousMode, this.editor.tableEditor.inputView);

        }
        if (this.editor.tableEditor.inputView.getVisibility() == 0) {
          if (modeRequested == 2) {
            // In mode 2 the view is refreshed after a 200 ms delay instead of showing the soft
            // keyboard.
            this.editor.postDelayed(new RefreshViewTask(this), 200L);
          } else
            inputMethodManager.showSoftInput(this.editor.tableEditor.inputView, 0);
        }
        return true;
      }

      this.editor.tableEditor.close();
    }
    // This is the only false return. Mode 4 needs a page with at least one item, and the
    // dismissals and table close above have already happened.
    if (modeRequested == 4 && (AppSettings.currentPage == null || AppSettings.currentPage.itemList.size == 0)) {
      return false;
    }
    if (oldMode == 0) {
      // When leaving mode 0, the menu is always shown.
      this.editor.blockHandler.clear();
      softMenuShow = true;
    }
    boolean wasEditingTable;
    boolean switched = wasEditingTable = false;
    // When ready, keyboard modes and mode 2 are redirected to mode 5. The requested mode is kept
    // in previousMode, mode and pendingMode, and switched records that the redirect happened.
    if (ready && (ViewModeUtils.isKeyboardMode(modeRequested) || modeRequested == 2)) {
      wasEditingTable = oldMode == 4 && this.previousMode != modeRequested;
      this.previousMode = modeRequested;
      this.mode = modeRequested;

      pendingMode = modeRequested;
      switched = true;
      modeRequested = 5;
    } else if (AppSettings.calcSessionActive && (pendingMode == 7)) {
      previousMode = mode = 1;
    } else if (oldMode == 7) {
      pendingMode = previousMode = mode = 1;
    } else if (oldMode == 3 || ViewModeUtils.isTextInputMode(oldMode)) {
      pendingMode = previousMode = this.mode = oldMode;
    } else if (oldMode == 0) {
      this.mode = oldMode;
      pendingMode = oldMode;
    } else if (oldMode == 6) {
      this.pendingMode = oldMode;
    }
    // currentMode is committed only here. Every earlier return leaves it unchanged.
    currentMode = modeRequested;
    topMenuController.scrollButtons.invalidate();

    if (modeRequested != 4) {
      topMenu3.updateButton(14);
    }
    if (!ViewModeUtils.isTextInputMode(modeRequested)) {
      int selEndIv = this.editor.getSelectionEnd();
      int selStartIv = this.editor.getSelectionStart();
      // A non-empty selection collapses to its end. Any exception from setSelection is ignored.
      if (selEndIv >= 0 && selEndIv != selStartIv) {
        try {
          this.editor.setSelection(selEndIv);
        } catch (Exception e) {
        }
      }
      topMenu3.updateButton(13);
      if (this.editor.isAttached)
        this.editor.enableInput(false);
      if (!(modeRequested == 0 || modeRequested == 6 || modeRequested == -1)) {
        // Zoom is reset only for a fixed-width page, or for fit-width without gestures.
        if (this.editor.zoom != 1.0F) {
          if ((AppSettings.currentPage != null && AppSettings.currentPage.isFixedWidth()) || (AppSettings.load((Context) null).isFitWidth(false) && !AppSettings.load((Context) null).useGesture)) {
            this.editor.zoom = 1.0F;
            this.editor.scrollToLine(this.editor.getVerticalScrollRange(), true);
            this.pageDirty = false;
          }
        }
      } else {
        this.pageDirty = false;
      }
    } else {
      this.editor.enableInput(true);
      // Text input modes always reset zoom to 1 and scroll to the end.
      if (this.editor.zoom != 1.0F) {
        this.editor.zoom = 1.0F;
        this.pageDirty = false;
      }
      this.editor.scrollToLine(this.editor.getVerticalScrollRange(), true);
      this.pageDirty = false;
      if (modeRequested == 7) {
        // Entering mode 7 starts the calc idle timer.
        this.calcState.start();
      }
    }
    applyInputMode(modeRequested, this.editor);
    // Mode -1 stops after applying the input mode, so no menus, hints or cell handler updates run.
    if (modeRequested == -1) {
      return true;
    }
    if (this.toolbarVisible && !AppSettings.load(this).toolbarHintShown) {
      showToolbarHint();
    }
    if (modeRequested == 4) {
      this.editor.cellHandler.show(0, false, 0);
    } else if (oldMode == 4) {
      this.editor.cellHandler.show(1, false, this.editor.tableHandler.getSelectedCount());
    } else
      this.editor.cellHandler.hide();
    boolean objectSelected = false;
    // objectSelected is true only when entering text input from a non-text mode while there is an
    // object at the cursor or a pending tool.
    if (!ViewModeUtils.isTextInputMode(oldMode) && ViewModeUtils.isTextInputMode(modeRequested)
      && (this.editor.cursorHelper
      .hasObjectAt((FiiSpannableStringBuilder) this.editor.getText(), this.editor.getSelectionStart(),
        false) || topMenuController.toolPanel.pendingTool != null)) {
      objectSelected = true;
    }
    if ((modeRequested == previousMode) && (ViewModeUtils.isTextInputMode(modeRequested)
      || modeRequested == 3)) {
      if (oldMode == 5) {
        if (!objectSelected && topMenuController.toolPanel.currentButton != null) {
          topMenuController.toolPanel.currentButton.setSelected(false);
          topMenuController.toolPanel.currentButton.setHighlighted(false);
          if (modeRequested == 3) {
            topMenuController.toolPanel.setExpanded(false);
          }
          topMenuController.selectPrimary();
          this.editor.invalidate();
          return true;
        } else {
          topMenuController.selectPrimary();
          topMenuController.refresh(locked);
          this.editor.invalidate();
          return true;
        }
      } else if (oldMode == 4) {
        this.editor.tableHandler.exitSelection(true);
        if (softMenuShow) {
          topMenuController.show(true, locked);
        } else {
          topMenuController.selectPrimary();
          topMenuController.toolPanel.scrollTo(0, 0);
          topMenuController.refresh(locked);
        }
        this.editor.invalidate();
        return true;
      }
    }
    if (modeRequested == 4) {
      this.editor.tableHandler.enterSelection(false);
      if (oldMode == 0) {
        // defState is normalised: 5 becomes 3, 7 becomes 1, and any other non-text mode except 3
        // becomes 1.
        this.previousMode = AppSettings.load((Context) null).defState;
        if (this.previousMode == 5) {
          this.previousMode = 3;
        } else if (this.previousMode == 7) {
          this.previousMode = 1;
        } else if (!ViewModeUtils.isTextInputMode(this.previousMode) && this.previousMode != 3) {
          this.previousMode = 1;
        }
        topMenuController.show(true, locked);
      } else {
        topMenuController.selectSecondary();
        topMenuController.toolPanel.scrollTo(0, 0);
        topMenuController.refresh(locked);
        this.editor.tableHandler.restoreSelection();
      }
      this.editor.invalidate();
      return true;
    } else if (modeRequested == 5) {
      if (AppSettings.currentPage == null) {
        return true;
      }
      // The sync result matters only in the final else branch below.
      boolean synced = AppSettings.syncCurrentPage(false, true);
      if (oldMode == 5) {
        topMenuController.selectPrimary();
        topMenuController.refresh(locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 0 || wasEditingTable || switched && oldMode == 3) {
        if (!switched) {
          this.previousMode = AppSettings.load((Context) null).defState;
          if (this.previousMode == 5) {
            this.previousMode = 3;
          } else if (this.previousMode == 7) {
            this.previousMode = 1;
          } else if (!ViewModeUtils.isTextInputMode(this.previousMode) && this.previousMode != 3) {
            this.previousMode = 1;
          }
          applyInputMode(AppSettings.load((Context) null).handwriteFirst ? 2 : 1,
            this.editor.tableEditor.inputView);
        }

        topMenuController.show(true, locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 4) {
        applyInputMode(AppSettings.load((Context) null).handwriteFirst ? 2 : 1,
          this.editor.tableEditor.inputView);
        NoteItem td = null;
        if (this.editor.tableHandler.getSelectedCount() != 0) {
          // The last checked table is found from the tail. The lookup runs before exitSelection,
          // so it reads the selection as it was.
          NoteItem item = (NoteItem) AppSettings.currentPage.itemList.tail;
          while (item != null) {
            if (item.checked && ItemKinds.isTable(item)) {
              td = item;
              break;
            }
            item = (NoteItem) item.prev;
          }
        }
        if (td != null) {
          this.editor.tableEditor.open(td, false);
        }
        this.editor.tableHandler.exitSelection(true);

        if (ready) {
          topMenuController.selectPrimary();
        } else {
          topMenuController.selectSecondary();
        }
        topMenuController.toolPanel.scrollTo(0, 0);
        topMenuController.refresh(locked);
        this.editor.invalidate();
        return true;
      } else if (oldMode == 3) {
        applyInputMode(AppSettings.load((Context) null).handwriteFirst ? 2 : 1,
          this.editor.tableEditor.inputView);
        topMenuController.toolPanel.select(topMenuController.toolPanel.currentButton);
      } else {
        applyInputMode(oldMode, this.editor.tableEditor.inputView);
        if (synced) {
          if (ready) {
            topMenuController.selectPrimary();
          } else {
            topMenuController.selectSecondary();
          }
          topMenuController.refresh(locked);
          return true;
        }
      }

      if (ready) {
        topMenuController.selectPrimary();
      } else {
        topMenuController.selectSecondary();
      }
      if (topMenuController.toolPanel.currentButton != null) {
        topMenuController.toolPanel.currentButton.setSelected(true);
        topMenuController.toolPanel.currentButton.setHighlighted(false);
      }
      return true;
    } else {
      if (AppSettings.load((Context) null).autoFullScreen) {
        // With autoFullScreen on, keyboard modes leave full screen and all other modes enter it.
        if (ViewModeUtils.isKeyboardMode(modeRequested)) {
          setFullScreen(false);
        } else {
          setFullScreen(true);
        }
      }
      if (oldMode == 4) {
        this.editor.tableHandler.exitSelection(true);
      }
      if (modeRequested == 0) {
        // The plain-text copy is rebuilt only when page.plainText is null; otherwise the cached
        // builder is reused as it is.
        this.cursorController.hide();
        this.cursorController.update(false, keepCursor);
        this.canShowKeyboard = true;
        if (AppSettings.currentPage != null && AppSettings.currentPage.isTextPage()) {
          // Pending history is committed before the editor text is replaced.
          this.historyManager.commit();
          this.scrolling = true;
          this.editor.blockHandler.clear();
          FiiSpannableStringBuilder builder;
          NotePage page = AppSettings.currentPage;
          if (page.content == null) {
            builder = new FiiSpannableStringBuilder();
          } else if (page.plainText != null) {
            builder = page.plainText;
          } else {
            String separator = page.getLineSeparator();
            page.plainText = new FiiSpannableStringBuilder();
            // 忽略末尾连续的分隔符
            int end = page.content.length();
            // Trailing separators are cut off first, so a page ending in several separators adds
            // no empty lines at the end.
            while (end >= separator.length()
              && TextUtils.substring(page.content, end - separator.length(), end).equals(separator)) {
              end -= separator.length();
            }
            // Each separator-delimited piece is stripped of spans, and empty pieces are skipped.
            // For example, with separator S, "aSSbSS" trims to "aSSb" and yields "a", a new line,
            // then "b".
            int start = TextUtils.indexOf(page.content, separator, 0, end);
            if (start != -1) {
              CharSequence part = NotePage.stripSpans(SpanUtils.extract(page.content,
                0, start, null, null, 0.0F, true, true));
              if (part.length() > 0) {
                NotePage.appendNewLine((FiiSpannableStringBuilder) page.plainText.append(part));
              }
              while (true) {
                int next = TextUtils.indexOf(page.content, separator, separator.length() + start, end);
                if (next == -1) {
                  break;
                }
                CharSequence segment = NotePage.stripSpans(SpanUtils.extract(page.content,
                  start + separator.length(), next, null, null, 0.0F, true, true));
                if (segment.length() > 0) {
                  NotePage.appendNewLine((FiiSpannableStringBuilder) page.plainText.append(segment));
                }
                start = next;
              }
              CharSequence last = NotePage.stripSpans(SpanUtils.extract(page.content,
                start + separator.length(), end, null, null, 0.0F, true, true));
              if (last.length() > 0) {
                page.plainText.append(last);
              } else if (page.plainText.length() > 0) {
                page.plainText.delete(page.plainText.length() - 1, page.plainText.length());
              }
            } else {
              CharSequence part = NotePage.stripSpans(page.content);
              if (part.length() > 0) {
                page.plainText.append(part);
              } else if (page.plainText.length() > 0) {
                page.plainText.delete(page.plainText.length() - 1, page.plainText.length());
              }
            }
            builder = page.plainText;
          }
          this.editor.setText(builder);
          // plainText is pointed at the editor's own text object, so later edits land in the
          // cached copy.
          AppSettings.currentPage.plainText = (FiiSpannableStringBuilder) this.editor.getText();
          this.scrolling = false;
          this.editor.setHorizontallyScrolling(true);
          this.editor.setSelection(0);
          this.editor.zoom = 1.0F;
          this.editor.move(0, 0, false);
        } else {
          this.editor.setHorizontallyScrolling(false);
          // When leaving mode 6, the view returns to zoom 1 at the origin; otherwise it scrolls to
          // the bottom.
          if (oldMode == 6) {
            if (this.editor.zoom != 1.0F)
              this.editor.zoom = 1.0F;
            this.editor.move(0, 0, true);
          } else {
            this.editor.scrollToBottom();
          }
        }
        this.editor.invalidate();
      }

      if (oldMode == 6) {
        this.editor.scrollController.exit();
      }

      if (modeRequested == 6) {
        // Scroll mode needs a current page. The page is saved and both menus are dismissed before
        // scrolling starts.
        if (AppSettings.currentPage == null) {
          return true;
        }
        this.cursorController.hide();
        this.cursorController.update(false, keepCursor);
        autoSaver.save();
        this.editor.popupHandler.setShown(false);
        this.documentController.prepare();
        this.topMenu3.dismiss();
        this.topMenu.dismiss();
        setKeyboardShown(true);
        this.editor.scrollController.start();
        return true;
      }

      topMenuController.show(softMenuShow, locked);
      this.editor.invalidate();
      return true;
    }
  }

}
