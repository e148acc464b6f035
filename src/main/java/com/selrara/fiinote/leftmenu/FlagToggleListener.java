/*
 * Toggles the red-cursor setting from the left menu: the icon's selected state is flipped, that
 * state is saved through AppSettings, and the editor is refreshed only when the host activity is
 * FiiNote.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class FlagToggleListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    FlagToggleListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        boolean selected = !this.menu.redCursorIcon.isSelected();
        this.menu.redCursorIcon.setSelected(selected);
        // Saves what the icon now shows, so the stored setting and the icon stay in step.
        AppSettings.setRedCursor(this.menu.redCursorIcon.isSelected());
        if (this.activity instanceof FiiNote) {
            ViewUtils.refreshEditor(this.activity, false);
        }
    }
}
