/*
 * Applies user moves of the hue bar to a ColorPickerPanel. The hue replaces hsv[0] and a new
 * colour is built from hsv, keeping its saturation and value. The alpha bar, the swatches and the
 * preview then follow the new colour.
 */
package com.selrara.fiinote.colorpicker;

import android.graphics.Color;
import android.widget.SeekBar;

final class HueSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ColorPickerPanel owner;

    HueSeekListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            // Progress is taken as the hue in degrees and kept both in hsv and in the hue field.
            this.owner.hsv[0] = (float)progress;
            this.owner.hue = progress;
            this.owner.color = Color.HSVToColor(this.owner.hsv);
            // In modes 13 and 14, an alpha below 12.75 (5% of 255), meaning 0 to 12 as an int, is
            // raised to 128, and the bar is moved to match.
            if((this.owner.mode == 14 || this.owner.mode == 13) && this.owner.alpha < 12.75f) {
                this.owner.alpha = 128;
                this.owner.alphaBar.setProgress(ColorPickerPanel.alphaToProgress(this.owner.alphaScale, this.owner.alpha));
            }
            this.owner.updateHue(progress);
            // At index 8 or below, including none marked, the marked swatch is cleared and the
            // custom swatch colorViews[15] takes the colour and the selection.
            if(this.owner.colorIndex <= 8) {
                if(this.owner.colorIndex > 0) {
                    this.owner.colorViews[this.owner.colorIndex - 1].setSelected(false);
                }
                this.owner.colorViews[15].setColor(this.owner.color);
                this.owner.colorViews[15].setSelected(true);
                ColorPickerPanel.refreshCustomColor(this.owner);
            }
            // The current index's swatch also takes the colour, if the index lies within
            // colorViews.
            if(this.owner.colorIndex > 0 && this.owner.colorIndex - 1 < this.owner.colorViews.length) {
                this.owner.colorViews[this.owner.colorIndex - 1].setColor(this.owner.color);
            }
            this.owner.updateAlphaBar();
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
