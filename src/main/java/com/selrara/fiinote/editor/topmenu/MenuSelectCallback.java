/*
 * Dropdown listener for the page menu. It turns a clicked position into an action by walking a
 * running slot counter past each optional entry: the header row, the API 19+ market entry and the
 * hasExtraTwo file entry. Each match starts its action on the owning controller, its editor, or a
 * runnable handed to ViewUtils.runChecked, and returns at once. Closing the dropdown clears the
 * anchor view's selected state.
 */
package com.selrara.fiinote.editor.topmenu;

import android.os.Build;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.ActionPopup;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.TemplateMarket;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.shortcut.ShortcutHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

final class MenuSelectCallback implements DropdownListener {
	final TopMenuController owner;
	final boolean hasHeader;
	final View view;
	final boolean hasExtra;
	final boolean hasExtraTwo;

	MenuSelectCallback(TopMenuController topMenuController, boolean hasExtra,
			View itemView, boolean variant, boolean hasExtraTwo) {
		this.owner = topMenuController;
		// The constructor's hasExtra argument goes into hasHeader, and its variant argument goes
		// into hasExtra.
		this.hasHeader = hasExtra;
		this.view = itemView;
		this.hasExtra = variant;
		this.hasExtraTwo = hasExtraTwo;
	}

	@Override
	public final void onDismiss() {
		this.view.setSelected(false);
	}

	@Override
	public final boolean onItemClick(int which) {
		boolean handled = true;
		// When the editor mode is -1 or no note is open, nothing runs and true is returned.
		if (this.owner.editor.currentMode != -1 && AppSettings.currentNote != null) {
			// Positions are shifted down by one, so position 0 becomes -1, which no slot check
			// matches, and it returns true.
			int currentId = which - 1;
			// the positions of later items shift with the optional ones
			int slot;
			// With header, API 19+ and hasExtraTwo all present: 0 play, 1 template, 2
			// new page, 3 market, 4 delete, 5 showMoveToMenu, 6 revisions, 7 open file, 8 and 9 popups,
			// 10 date, 11 settings, 12 info, 13 showMoveToMenu, 18 lock, 19 shortcut, 20 showFavoriteMenu.
			// Each absent option shifts all later ids down by one.
			if (this.hasHeader) {
				if (currentId == 0) {
					// plays the first sound or video on the page, also one in a group (the row is offered for it: ItemLayer.hasPlayable)
					ArrayList<NoteItem> items = new ArrayList<NoteItem>();
					// Walks the page's item list from head through next; a group's children are
					// added right after the group, one level deep only.
					for (NoteItem item = (NoteItem) AppSettings.currentNote.layer.head; item != null; item = (NoteItem) item.next) {
						items.add(item);
						if (item instanceof ElementChange)
							items.addAll(((ElementChange) item).children);
					}
					for (NoteItem item : items) {
						// Only type 9 items are treated as attachments; the first playable one in
						// list order plays, and if none is playable nothing plays, yet true is
						// still returned.
						if (item.type == 9 && ((AttachmentItem) item).isPlayable()) {
							this.owner.editor.autoSaver.play((AttachmentItem) item, true);
							break;
						}
					}
					return true;
				}
				slot = 1;
			} else {
				// Example without header, below API 19 and without hasExtraTwo: 0 template, 1 new
				// page, 2 delete, 3 move, 4 revisions, 5 share, 6 insert, 7 date, 8 settings, 9
				// info, 10 move, 15 lock, 16 shortcut, 17 favorite; ids 11 to 14 and above 17
				// match nothing and return true.
				slot = 0;
			}
			if (currentId == slot) {
				ViewUtils.runChecked(this.owner.editor, new TemplateRunnable(this), true);
				return true;
			}
			if (currentId == slot + 1) {
				this.owner.editor.duplicatePage();
				return true;
			}
			slot += 2;
			// The market entry exists only on KitKat (API 19) and up; on older devices every later
			// id is one lower.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (currentId == slot) {
					TemplateMarket.open(this.owner.editor);
					return true;
				}
				slot++;
			}
			if (currentId == slot) {
				this.owner.editor.confirmDeletePage();
				return true;
			}
			if (currentId == slot + 1) {
				TopMenuController.showMoveToMenu(this.owner, this.view, false);
				return true;
			}
			if (currentId == slot + 2) {
				// With hasExtra set, the page flag is cleared before the revisions list is shown.
				if (this.hasExtra) {
					this.owner.clearPageFlag();
				}
				ViewUtils.runChecked(this.owner.editor, new RefreshRunnable(this), true);
				return true;
			}
			slot += 3;
			if (this.hasExtraTwo) {
				if (currentId == slot) {
					// The file is opened only when the page has a style; its path is the note
					// directory followed by the style's image name. True is returned either way.
					if (AppSettings.currentNote != null && AppSettings.currentNote.layer.pageStyle != null) {
						AttachmentPicker.openUri(this.owner.editor, ViewUtils.toUri(AppSettings.currentNote.getDir()
								+ AppSettings.currentNote.layer.pageStyle.imageName), "image/*");
					}
					return true;
				}
				slot++;
			}
			if (currentId == slot) {
				ActionPopup.showShare(this.owner.editor, this.view);
				return true;
			}
			if (currentId == slot + 1) {
				ActionPopup.showInsert(this.owner.editor, this.view);
				return true;
			}
			if (currentId == slot + 2) {
				if (this.owner.editor instanceof FiiNote) {
					int initialYear = -1;
					int initialMonth = -1;
					int initialDay = -1;
					if (AppSettings.currentNote != null) {
						// A modified time of zero or less leaves all three values at -1, so the
						// picker receives -1, -1, -1.
						long remind = AppSettings.currentNote.modified;
						if (remind > 0) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(remind);
							// Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and
							// DAY_OF_MONTH.
							initialYear = calendar.get(1);
							initialMonth = calendar.get(2);
							initialDay = calendar.get(5);
						}
					}
					this.owner.editor.showDatePicker(initialYear, initialMonth, initialDay);
				}
				// The date entry returns false, unlike its neighbours, even when the editor is not
				// a FiiNote and no picker opens.
				return false;
			}
			slot += 3;
			if (currentId == slot) {
				if (this.owner.editor instanceof FiiNote) {
					this.owner.editor.pageScrollFrame.showLayout(R.layout.nest_menu_set_layout,
							true, true, null, false);
					new SettingsMenu(this.owner.editor, false);
				}
				return true;
			}
			if (currentId == slot + 1) {
				if (this.owner.editor instanceof FiiNote) {
					this.owner.editor.showNoteInfo();
				}
				return true;
			}
			if (currentId == slot + 2) {
				TopMenuController.showMoveToMenu(this.owner, this.view, false);
				return true;
			}
			// Ids slot+3 to slot+6 match no branch and fall through to return true.
			if (currentId == slot + 7) {
				if (this.owner.editor instanceof FiiNote) {
					ViewUtils.runChecked(this.owner.editor,
							new ProRunnable(this), true);
				}
				return true;
			}
			if (currentId == slot + 9) {
				if (this.owner.editor instanceof FiiNote) {
					TopMenuController.showFavoriteMenu(this.owner,
							this.view);
				}
				return true;
			}
			// The shortcut id, slot+8, is tested after slot+9. It runs only for a FiiNote editor
			// and falls through to return true.
			if (currentId == slot + 8
					&& this.owner.editor instanceof FiiNote) {
				ShortcutHelper.addLinkShortcut(this.owner.editor,
						AppSettings.currentNote.id, AppSettings.currentNote.getTitle());
			}
		}
		return handled;
	}
}
