/*
 * Tracks the alpha seek bar of a ColorPickerPanel: each user drag turns the bar position into an
 * alpha value through the panel's alphaScale, then redraws the preview.
 */
package com.selrara.fiinote.colorpicker;

import android.widget.SeekBar;

final class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ColorPickerPanel owner;

    AlphaSeekListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so setProgress calls made by the panel itself never overwrite
        // alpha.
        if(fromUser) {
            this.owner.alpha = ColorPickerPanel.progressToAlpha(this.owner.alphaScale, progress);
            this.owner.preview.invalidate();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
