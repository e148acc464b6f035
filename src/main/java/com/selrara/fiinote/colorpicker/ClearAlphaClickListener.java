/*
 * Resets the panel's alpha to zero, moves the alpha bar to its start to match, and redraws the
 * preview.
 */
package com.selrara.fiinote.colorpicker;

import android.view.View;

final class ClearAlphaClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;

    ClearAlphaClickListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.alpha = 0;
        this.owner.alphaBar.setProgress(0);
        this.owner.preview.invalidate();
    }
}
