/*
 * Handles taps on a dropdown by position. 0 and 1 lock and unlock the activity, and 2 shows the
 * clipboard controller. 3 turns the table edit box text (mode 5) or the selected items (mode 4)
 * into a layer drawn back into the selection. 4 shares, and any other position exports the
 * selection. Positions other than 0 to 3 first check the device and show the pay bar instead when
 * the check fails. Every path returns true.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.storage.AppSettings;

final class MenuActionCallback implements DropdownListener {
    final MenuScrollView scrollView;

    MenuActionCallback(MenuScrollView view) {
        scrollView = view;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final boolean onItemClick(int position) {
        // Position 0 copies, 1 cuts and 2 opens the clipboard menu. Position 3 draws text or
        // items as a layer, 4 shares the selection, and 5 saves the selected items.
        if (position == 0) {
            scrollView.activity.setLocked(true);
        } else if (position == 1) {
            scrollView.activity.setLocked(false);
        } else if (position == 2) {
            scrollView.activity.clipboardController.show();
        } else if (position == 3) {
            FiiNoteBase base = scrollView.activity;
            // Returns true without action when no settings are loaded, since every path below
            // reads AppSettings.currentNote.
            if (AppSettings.currentNote == null)
                return true;
            // Text mode, or mode 5 with the table edit box visible, is handled here and returns.
            // Only mode 5 with text in the box draws anything.
            if (ViewModeUtils.isTextMode(base.currentMode) || (base.currentMode == 5 && base.editor.tableEditor.editBox.getVisibility() == View.VISIBLE)) {
                if (base.editor.cursorHelper.isPlaceholder())
                    return true;
                if (base.currentMode == 5 && base.editor.tableEditor.editBox.getText().length() > 0) {
                    if (base.editor.tableEditor.itemSource == null)
                        return true;
                    ItemLayer layer = new ItemLayer();
                    // The item is made in page units, then shifted back by the scroll divided by
                    // the zoom. For example, scrollY 300 at zoom 1.5 moves it up by 200. drawLayer
                    // then gets the raw scroll values.
                    NoteItem item = base.editor.tableEditor.itemSource.createItem(base, AppSettings.currentNote.folder, AppSettings.currentNote.id);
                    float zoom = AppSettings.currentNote.getZoom(base.fontLevel);
                    item.moveBy(-base.editor.getScrollX() / zoom, -base.editor.getScrollY() / zoom);
                    layer.addItem(item);
                    base.editor.selection.drawLayer(layer, AppSettings.currentNote.folder, AppSettings.currentNote.id, base.editor.getScrollX(), base.editor.getScrollY(), true, 1.0F);
                }
                return true;
            }
            // Mode 4 builds the layer from the current selection with the same zoom and scroll.
            // Other modes reach the final return without action.
            if (base.currentMode == 4) {
                float zoom = AppSettings.currentNote.getZoom(base.fontLevel);
                ItemLayer layer = base.editor.selection.buildLayer(AppSettings.currentNote.folder, AppSettings.currentNote.id, zoom, base.editor.getScrollX(), base.editor.getScrollY());
                base.editor.selection.drawLayer(layer, AppSettings.currentNote.folder, AppSettings.currentNote.id, base.editor.getScrollX(), base.editor.getScrollY(), true, 1.0F);
            }
        } else if (position == 4) {
            // When the device check fails, the pay bar is shown and nothing is shared.
            if (!AppSettings.isDeviceValid(scrollView.activity)) {
                PayBarController.show(scrollView.activity, true);
                return true;
            }
            FiiNoteBase resumeBase = scrollView.activity;
            if (ViewModeUtils.isTextMode(resumeBase.currentMode) || (resumeBase.currentMode == 5 && resumeBase.editor.tableEditor.editBox.getVisibility() == View.VISIBLE)) {
                resumeBase.editor.cursorHelper.shareSelection();
            } else if (resumeBase.currentMode == 4) {
                // Mode 4 exports with false; the last branch passes true to the same call.
                resumeBase.editor.selection.export(false);
            }
        } else {
            if (!AppSettings.isDeviceValid(scrollView.activity)) {
                PayBarController.show(scrollView.activity, true);
                return true;
            }
            com.selrara.fiinote.editor.FiiNoteBase pauseBase = scrollView.activity;
            // Only mode 4 exports; in other modes the tap does nothing beyond the device check.
            if (pauseBase.currentMode == 4) {
                pauseBase.editor.selection.export(true);
            }
        }
        return true;
    }
}
