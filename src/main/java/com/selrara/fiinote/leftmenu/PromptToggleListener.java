/*
 * Toggles the text-box-first setting. The icon is flipped, its new state is saved, the FiiNote
 * editor is redrawn, and the prompt_textboxfirst view is shown or hidden to match.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class PromptToggleListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    PromptToggleListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.menu.textBoxFirstIcon.setSelected(!this.menu.textBoxFirstIcon.isSelected());
        AppSettings.setTextboxFirst(this.menu.textBoxFirstIcon.isSelected());
        if (this.activity instanceof FiiNote) {
            ((FiiNote) this.activity).editor.invalidate();
        }
        // GONE rather than INVISIBLE, so the hidden prompt takes no layout space.
        this.activity.findViewById(R.id.prompt_textboxfirst).setVisibility(this.menu.textBoxFirstIcon.isSelected() ? View.VISIBLE : View.GONE);
    }
}
