/*
 * Handles a swatch pick in a ColorDialog: the previously marked swatch is deselected and the new
 * one selected, its tag and colour become the dialog's colorIndex and color, and the preview
 * redraws.
 */
package com.selrara.fiinote.colorpicker;

import com.selrara.fiinote.wxapi.EditorHost;

final class ColorSelectListener implements ColorSelectionCallback {
    final ColorDialog owner;
    final ColorPreview preview;

    ColorSelectListener(ColorDialog owner, ColorPreview colorPreview) {
        this.owner = owner;
        this.preview = colorPreview;
    }

    @Override
    public final void onColorSelected(ColorView colorView) {
        // colorIndex is one-based, so index 3 refers to colorViews[2]; zero or below means no
        // swatch is marked, and clicking the marked swatch again does nothing.
        if(this.owner.colorIndex > 0) {
            if(this.owner.colorIndex - 1 < this.owner.colorViews.length) {
                if(this.owner.colorViews[this.owner.colorIndex - 1] == colorView) {
                    return;
                }
                this.owner.colorViews[this.owner.colorIndex - 1].setSelected(false);
            }
        }
        colorView.setSelected(true);
        // The tag text becomes the index, which the check above reads later as
        // colorViews[colorIndex - 1].
        this.owner.colorIndex = Integer.valueOf((String)colorView.getTag()).intValue();
        this.owner.color = colorView.getColor();
        this.preview.invalidate();
        // Pen ids 82 to 85 also store the colour in palette slot penId - 82, so id 83 writes slot
        // 1.
        if(this.owner.penId >= 82 && this.owner.penId <= 85) {
            ((EditorHost)this.owner.context).getColorPalette().setCustomPenColor(this.owner.penId - 82, this.owner.color);
        }
    }

    @Override
    public final void onSelectionCleared() {
    }
}
