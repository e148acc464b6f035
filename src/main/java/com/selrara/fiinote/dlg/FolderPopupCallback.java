/*
 * Applies a choice from the folder dropdown back to NameInputDialog. It writes the chosen root
 * into the dialog's path, relabels the title button, and recomputes the name hint for that root.
 */
package com.selrara.fiinote.dlg;

import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

final class FolderPopupCallback implements DropdownListener {
	final FolderPickerClickListener owner;

	FolderPopupCallback(FolderPickerClickListener owner) {
		this.owner=owner;
	}
	
	@Override
	public final boolean onItemClick(int position) {
		// Positions follow the menu order built in FolderPickerClickListener: 0 is notes, and any
		// other position is archive.
		if (position == 0) {
			owner.owner.path = "##notes/";
		} else {
			owner.owner.path = "##archive/";
		}
		owner.tBtn.setText(NoteStorage.displayName(owner.ctx, owner.owner.path)+" /");
		// The hint follows the same rules as NameInputDialog's constructor, so it matches the name
		// NameSubmitClickListener fills in when the field is empty.
		if (owner.fMakeDir) {
			owner.edittext.setHint(NoteStorage.storeFor(owner.owner.path).uniqueFolderName(owner.ctx, null));
		} else if (owner.x!=null) {
			String initValue = NoteStorage.storeFor(owner.owner.path).uniqueFolderName(owner.ctx, ViewUtils.normalizeName(owner.x));
			owner.edittext.setHint(initValue);
		}
		return true;
	}

	@Override
	public final void onDismiss() {
		owner.tBtn.setSelected(false);
	}
}
