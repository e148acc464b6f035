/*
 * Toggles fullscreen from the left menu in both directions. Each branch flips the icon, saves its
 * new state with AppSettings.setFullScreen and then applies the mode. A FiiNote host applies it
 * through its own setFullScreen, while any other activity gets FLAG_FULLSCREEN set or cleared on
 * its window directly.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class FullscreenToggleListener implements View.OnClickListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    FullscreenToggleListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The icon was off, so this branch turns fullscreen on.
        if (!this.menu.fullScreenIcon.isSelected()) {
            this.menu.fullScreenIcon.setSelected(!this.menu.fullScreenIcon.isSelected());
            // The icon is now selected, so true is stored.
            AppSettings.setFullScreen(this.menu.fullScreenIcon.isSelected());
            if (this.activity instanceof FiiNote) {
                ((FiiNote) this.activity).setFullScreen(true);
            } else {
                // Value and mask are both FLAG_FULLSCREEN, so only that bit is set and the other
                // window flags are left as they are.
                this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            this.menu.fullScreenIcon.setSelected(!this.menu.fullScreenIcon.isSelected());
            // The icon is now off, so false is stored.
            AppSettings.setFullScreen(this.menu.fullScreenIcon.isSelected());
            if (this.activity instanceof FiiNote) {
                ((FiiNote) this.activity).setFullScreen(false);
            } else {
                // A value of 0 under mask FLAG_FULLSCREEN clears the fullscreen flag again.
                this.activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
