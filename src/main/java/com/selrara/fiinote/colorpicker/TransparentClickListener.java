package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

final class TransparentClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;
    final Activity activity;

    TransparentClickListener(ColorPickerPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Clears alpha without moving the alpha bar; the preview shows it, on any screen.
        this.owner.alpha = 0;
        this.owner.preview.invalidate();
    }
}
