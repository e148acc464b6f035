/*
 * Removes the edited link when Remove is tapped. It marks the dialog changed, closes the page menu
 * and clears the menu-open state. It then removes the link through the editor's link controller
 * and clears the selection.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.text.LinkInfo;

final class RemoveLinkListener implements View.OnClickListener {
    final LinkDialog dialog;
    final FiiNote note;
    final LinkInfo linkInfo;

    RemoveLinkListener(LinkDialog dialog, FiiNote note, LinkInfo linkInfo) {
        this.dialog = dialog;
        this.note = note;
        this.linkInfo = linkInfo;
    }

    @Override
    public final void onClick(View v) {
        if (this.note instanceof FiiNote) {
            // Keeps LinkDialogCallback from applying the removed link afterwards.
            this.dialog.linkChanged = true;
            this.note.pageScrollFrame.closeMenu(true);
            this.note.setMenuOpen(false);
            this.note.editor.linkController.removeLink(this.linkInfo);
            this.note.clearSelection();
        }
    }
}
