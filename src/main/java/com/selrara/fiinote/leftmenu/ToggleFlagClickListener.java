/*
 * Toggles the page-break display. The owner's pageBreaksIcon is flipped and its new state is
 * saved, then the editor is redrawn when the host is a FiiNote.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class ToggleFlagClickListener implements View.OnClickListener {

    final SettingsPanel owner;
    final Activity activity;

    ToggleFlagClickListener(SettingsPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        owner.pageBreaksIcon.setSelected(!owner.pageBreaksIcon.isSelected());
        AppSettings.setShowPageBreaks(owner.pageBreaksIcon.isSelected());
        // Other hosts only save the flag. Only FiiNote has an editor to redraw here.
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).editor.invalidate();
        }
    }
}
