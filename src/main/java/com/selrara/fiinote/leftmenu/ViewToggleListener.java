package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.ImageView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

final class ViewToggleListener implements View.OnClickListener {
    final DrawingSettingsPanel menuItem;
    final ImageView icon;

    ViewToggleListener(DrawingSettingsPanel panel, ImageView image) {
        this.menuItem = panel;
        this.icon = image;
    }

    @Override
    public final void onClick(View view) {
        this.icon.setSelected(!this.icon.isSelected());
        AppSettings.setPalmRejected(this.icon.isSelected());
        // The cached pen-only decision and its timestamp are cleared on every toggle, whichever way
        // it goes, so isPenOnly decides again with the new setting.
        AppSettings.previewState = 0;
        AppSettings.lastActionTime = 0L;
        // Turning palm rejection on also forces action 2 and disables gestures; turning it off
        // restores neither.
        if (this.icon.isSelected()) {
            AppSettings.setPalmRejectedAction(2);
            AppSettings.setUseGesture(false);
        }
        // Only the editor activity has views to redraw; in any other host the toggle just stores
        // the setting.
        if (this.menuItem.activity instanceof FiiNote) {
            ((FiiNote) this.menuItem.activity).editor.invalidate();
            ((FiiNote) this.menuItem.activity).contentView.invalidate();
        }
    }
}
