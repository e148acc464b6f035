package com.selrara.fiinote.editor;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.sync2.DataFlusher;
import com.selrara.fiinote.editor.render.HintView;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.MenuScrollView;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.leftmenu.LinkDialog;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.TextMarkerSpan;
import com.selrara.fiinote.util.ViewUtils;
import com.selrara.fiinote.widget.WidgetConfigure;
import com.selrara.fiinote.widget.WidgetUtils;
import java.util.Set;

public class FiiNote extends FiiNoteBase {
	
	public EditorScreen autoSaver;
	public CategoryBrowser categoryManager = new CategoryBrowser(this);
    public final PayBarController topMenuController = new PayBarController(this);
	public final TopMenuController actionHandler = new TopMenuController(this);
	public SpanTouchHelper contentHelper;
	public CommandBar topMenu3;
	public BgView background;
	public TextMarkerSpan currentSelection;
	public final GuideWindowController dialogHelper = new GuideWindowController(this);
	private BroadcastReceiver broadcastReceiver;
	public ScrollFrameLayout scrollFrame;
	public final LockScreenController actionHelper = new LockScreenController(this);
	private boolean fromBrowser;
	private com.selrara.fiinote.alarm.AlarmDialog alarmDialog;
	public final com.selrara.fiinote.storage.GestureHandler gestureHandler = new com.selrara.fiinote.storage.GestureHandler(this);
	public final com.selrara.fiinote.storage.edit.EditState actionHandler2 = new com.selrara.fiinote.storage.edit.EditState(this);
	public final com.selrara.fiinote.alarm.AlarmScheduler alarmScheduler = new com.selrara.fiinote.alarm.AlarmScheduler(this);
	public final com.selrara.fiinote.search.SearchTask lifecycleHelper = new com.selrara.fiinote.search.SearchTask();
	public int status;
	public DocumentController documentController;
	public String currentNoteName;
	private HintView floatingBar;
	public com.selrara.fiinote.editor.core.calc.CalcState calcState = com.selrara.fiinote.editor.core.calc.CalcState.DEFAULT;
	public Handler uiHandler = new EditorHandler(this);

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Anything super added is dropped, so the menu holds only the items added below. Their ids
		// must match the cases in onMenuItemSelected.
		menu.clear();
		if(v == background) {
			if (currentSelection == null) {
				return;
			}
			if (currentSelection instanceof LinkInfo) {
				if (((LinkInfo) currentSelection).linkType == 4) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 37, 0, R.string.save);
					menu.add(0, 39, 0, R.string.share_to);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 2) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 42, 0, R.string.remove_link);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 3) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					menu.add(0, 40, 0, R.string.edit);
					menu.add(0, 38, 0, R.string.delete);
				} else if (((LinkInfo) currentSelection).linkType == 1) {
					menu.add(0, 46, 0, R.string.select);
					menu.add(0, 43, 0, android.R.string.copy);
					menu.add(0, 44, 0, android.R.string.cut);
					// A type 1 link whose data starts with "0_" offers search (41) instead of edit
					// (40).
					if (((LinkInfo) currentSelection).linkData.toString()
							.startsWith("0_")) {
						menu.add(0, 41, 0, android.R.string.search_go);
					} else {
						menu.add(0, 40, 0, R.string.edit);
					}
					menu.add(0, 38, 0, R.string.delete);
				}
			} else if (currentSelection instanceof LineSpan) {
				menu.add(0, 46, 0, R.string.select);
				menu.add(0, 43, 0, android.R.string.copy);
				menu.add(0, 44, 0, android.R.string.cut);
				if (((LineSpan) currentSelection).canSave()) {
					menu.add(0, 37, 0, R.string.save);
					menu.add(0, 39, 0, R.string.share_to);
				}
				menu.add(0, 38, 0, R.string.delete);
				// Item 45 is only offered for a LineSpan, which is the only type case 45 accepts.
				menu.add(0, 45, 0, MenuScrollView.createDirectionArrows(this, true));
			}
		} else if (v == editor.contextView) {
			editor.contextView.fillMenu(menu);
		} else {
			categoryManager.categoryMenu.fillMenu(menu);
		}
	}

	@Override
	protected void onDestroy() {
		topMenuController.bar.release();
		if (autoSaver != null)
			autoSaver.destroy();
		
		lifecycleHelper.cancel();
		if (broadcastReceiver != null) {
			// The receiver is nulled after unregistering so it is never unregistered twice.
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		
		if (floatingBar != null) {
			floatingBar = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The category menu and the editor's context view get first claim on every item id, before
		// the selection-based cases.
		if (categoryManager.categoryMenu.onMenuItem(item.getItemId())) {
			return true;
		}

		if (editor.contextView != null && editor.contextView.onMenuItem(item.getItemId())) {
			return true;
		}

		// With no mode or no current note the item is consumed and nothing happens. Super is not
		// consulted.
		if (currentMode == -1 || com.selrara.fiinote.storage.AppSettings.currentNote == null) {
			return true;
		}
		switch (item.getItemId()) {
            case 37:
                if (currentSelection == null) {
                    break;
                }
                // A LineSpan saves itself into the current note. Other selections clear the export
                // target and open the picker with request code 70, and the selection is kept.
                if (currentSelection instanceof LineSpan) {
                    ((LineSpan) currentSelection).save(this, com.selrara.fiinote.storage.AppSettings.currentNote);
                    currentSelection = null;
                } else {
                    com.selrara.fiinote.storage.AppSettings.setExportTarget(null);
                    AttachmentPicker.show(this, 70, null, false, com.selrara.fiinote.storage.NoteStorage.storagePaths(),
                            com.selrara.fiinote.storage.AppSettings.load(this).exportDir);
                }
                break;
            case 42:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }
                closeInput(false);
                editor.linkEditor.removeLink((com.selrara.fiinote.text.LinkInfo) currentSelection);
                currentSelection = null;
                break;
            case 43:
            // Copy and cut share one path. The last argument is true only for 44, which makes it a
            // cut.
            case 44:
                if (currentSelection == null) {
                    break;
                }
                closeInput(false);
                currentSelection.copy(this, (FiiSpannableStringBuilder) editor.getText(), item.getItemId() == 44);
                currentSelection = null;
                break;
            case 46:
                if (currentSelection == null) {
                    break;
                }

                closeInput(false);
                currentSelection.select(this, (FiiSpannableStringBuilder) editor.getText());
                currentSelection = null;
                break;
            case 45:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LineSpan)) {
                    break;
                }
                switchMode(3, false);
                editor.lineEditor.edit((LineSpan) currentSelection);
                currentSelection = null;
                break;
            case 38:
                if (currentSelection == null) {
                    break;
                }

                closeInput(false);
                currentSelection.delete(this, (FiiSpannableStringBuilder) editor.getText());
                currentSelection = null;
                break;
            case 39:
                if (currentSelection == null) {
                    break;
                }

                currentSelection.share(this, (FiiSpannableStringBuilder) editor.getText(), com.selrara.fiinote.storage.AppSettings.currentNote);
                currentSelection = null;
                break;
            case 40:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }
                // Only link types 3 and 1 open an edit panel. Any other type just drops the
                // selection.
                if (((LinkInfo) currentSelection).linkType == 3) {
                    final View view = scrollFrame.showPanel(R.layout.www, true, true, scrollFrame.panelParent, false);
                    new LinkDialog(this, view, (String) ((LinkInfo) currentSelection).linkData, null, (LinkInfo) currentSelection,
                            true, 0, 0);
                } else if (((LinkInfo) currentSelection).linkType == 1) {
                    final View view = scrollFrame.showPanel(R.layout.search, true, true, scrollFrame.panelParent, false);
                    new SearchPanel(this, view, 1, (LinkInfo) currentSelection, 0, 0, null);
                }
                currentSelection = null;
                break;
            case 41:
                if (currentSelection == null || !(currentSelection instanceof com.selrara.fiinote.text.LinkInfo)) {
                    break;
                }

                SearchHelper.showSearch(this, (String) ((LinkInfo) currentSelection).linkData, false);
                currentSelection = null;
                break;
            default:
                // Unknown ids are passed to the context-item handler, not to
                // super.onMenuItemSelected.
                return super.onContextItemSelected(item);
        }

		// Each handled case above drops currentSelection, so one long-press drives at most one
		// action. Case 37 is the exception when the selection is not a LineSpan.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// While editorState is 17, pausing leaves all editor state untouched.
		if (editorState != 17){
			ready = false;
			fromBrowser = false;
			BrowserActivity.transitionPending = false;
			DataFlusher.attach((FiiNote) null);
			hideOverlay();
			alarmScheduler.stop();
			if (contentHelper != null)
				contentHelper.hide();

			stateHolder.pause();
			// Saving, flushing and refreshing widgets happen only in editorState 0. In other
			// states only the shared teardown above runs.
			if (editorState == 0) {
				autoSaver.setActive(false);
				documentController.flush();
				// While inDialog is set, the alarm dialog, the ink commit and the page or widget
				// refresh are all skipped.
				if (!inDialog) {
					if (alarmDialog != null) {
						alarmDialog.dismiss();
						alarmDialog = null;
					}

					if (currentMode != -1) {
						if (com.selrara.fiinote.storage.AppSettings.currentNote != null) {
							editor.inkView.commit();
							topMenu3.dismiss();
							topMenu.refresh();
							saveState(true);
							cursorController.reset();
							cursorController.hide();
							cursorController.update(true, false);
						}

						if (com.selrara.fiinote.storage.AppSettings.pageChanged) {
							// The flag is cleared before refreshing, so notifications and widgets
							// update once per page change rather than on every pause.
							AppSettings.pageChanged = false;
							int e = Notifier.getPinnedFlags(this);
							if (e != 0) {
								// Bit 1 selects the latest-page notification and bit 2 the
								// last-viewed-page one. Both may be set.
								if ((e & 1) == 1) {
									Notifier.refresh(this, "LATEST_PAGE");
								}
								if ((e & 2) == 2) {
									Notifier.refresh(this, "LAST_VIEWED_PAGE");
								}
							}
							Set<String> widgets = WidgetConfigure.getWidgetKeys(this);
							if (widgets != null) {
								int[] widgetIds = new int[widgets.size()];
								int k = 0;

								// Keys of the form "widget_<id>_note..." carry the widget id
								for (String i : widgets) {
									// "widget_" is 7 characters, so index 7 is where the id
									// starts. The search for "_note" begins there too, so the
									// suffix is only looked for after the prefix. For example,
									// "widget_12_note" gives substring(7, 9) = "12".
									if (i.startsWith("widget_")) {
										int j = i.indexOf("_note", 7);
										// The text between the prefix and "_note" must be a
										// decimal int, or parseInt throws NumberFormatException.
										// Keys without "_note" are skipped and leave their slot
										// unused.
										if (j != -1)
											widgetIds[k++] = Integer.parseInt(i.substring(7, j));
									}
								}

								if (k > 0) {
									// Trim to the k parsed ids so the unused trailing zeros are
									// not passed to updateWidgets as widget ids.
									if (k < widgetIds.length) {
										int[] b = new int[k];
										System.arraycopy(widgetIds, 0, b, 0, k);
										widgetIds = b;
									}

									WidgetUtils.updateWidgets(this, widgetIds, false, null);
								}
							}
						}
					}
				}
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (editorState != 17) {
			ViewUtils.onPermissionsResult(this, grantResults);
		} else {
			// In editorState 17 the grant results are not handled here. Message 7 is posted to
			// uiHandler after 1000 ms instead.
			uiHandler.sendEmptyMessageDelayed(7, 1000L);
		}
	}

}
