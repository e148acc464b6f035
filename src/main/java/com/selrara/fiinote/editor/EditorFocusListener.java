/*
 * Dropdown listener whose item click hides the third top menu, sends key 5 to the editor and marks
 * the top menu's selected button as selected again. When previousMode is 3 and the table edit box
 * is visible, the clicked position chooses the input. Position 0 turns handwriting-first off and
 * any other position turns it on. The stored setting then picks between opening the handwriting
 * input and showing the soft keyboard after 150 ms.
 */
package com.selrara.fiinote.editor;

import android.view.View;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.storage.AppSettings;

final class EditorFocusListener implements DropdownListener {

    final FiiNote note;

    EditorFocusListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final boolean onItemClick(int pos) {
        note.topMenu3.hide(0);

        note.handleKey(5, false);
        if (note.topMenuController.menuGroup.selectedButton != null) {
            note.topMenuController.menuGroup.selectedButton.setSelected(true);
        }

        if (note.previousMode == 3 && note.editor.tableEditor.editBox.getVisibility() == View.VISIBLE) {
            boolean handwriteFirst = (pos != 0);
            AppSettings.setHandwriteFirst(handwriteFirst);
            if (AppSettings.load(null).handwriteFirst) {
                note.editor.inputHandler.open();
            } else {
                note.editor.tableEditor.editBox.postDelayed(new ShowSoftInputTask(this), 150);
            }
        }
        return true;
    }

}
