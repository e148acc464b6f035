package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.editor.FiiNote;

final class TransparentClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;
    final Activity activity;

    TransparentClickListener(ColorPickerPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Clears alpha without moving the alpha bar. The activity must be a FiiNote for the
        // refresh.
        this.owner.alpha = 0;
        ((FiiNote)this.activity).pageScrollFrame.refresh(true);
    }
}
