/*
 * Reads a hex colour typed into the input dialog and applies it to the ColorPickerPanel reached
 * through the click listener. onInit fills the field with the six RGB digits, and onConfirm
 * validates and parses the entry. It then updates, in order, the colour, the alpha field and bar,
 * the swatches and the hue controls. hsv is filled before the saturation and hue updates run.
 */
package com.selrara.fiinote.colorpicker;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.InputDialogListener;
import com.selrara.fiinote.widgets.ViewUtils;

final class HexInputDialogListener implements InputDialogListener {
    final HexInputClickListener owner;
    final String hexText;

    HexInputDialogListener(HexInputClickListener owner, String hexText) {
        this.owner = owner;
        this.hexText = hexText;
    }

    @Override
    public final void onConfirm(View contentView) {
        EditText editText = (EditText)contentView.findViewById(R.id.editValue);
        String input = editText.getText().toString().trim();
        // Only six digits (RGB) or eight (ARGB) pass; any other length shows the invalid-format
        // toast and changes nothing.
        if(!(input.length() == 6 || input.length() == 8)) {
            Toast.makeText(this.owner.activity, R.string.invalid_format, Toast.LENGTH_LONG).show();
            return;
        }
        int parsed;
        try {
            // parsed as long so that eight digits with a high alpha byte still fit
            parsed = (int)Long.parseLong(input, 16);
        } catch(Exception ignored) {
            // Non-hex characters land here with the same toast, leaving the colour unchanged.
            Toast.makeText(this.owner.activity, R.string.invalid_format, Toast.LENGTH_LONG).show();
            return;
        }
        // Six digits imply alpha 255; with eight digits the top byte is taken, so 80FF0000 gives
        // alpha 128.
        int finalAlpha = input.length() != 8 ? 255 : (parsed >> 24 & 255);
        // The colour is rebuilt through withAlpha with 255, while the typed alpha goes only to the
        // separate alpha field.
        int newColor = ViewUtils.withAlpha(255, parsed);
        // A six-digit entry equal to the current colour is a no-op; eight digits always reapply,
        // since the alpha may differ.
        if(!(input.length() == 6 && this.owner.owner.color == newColor)) {
            this.owner.owner.color = newColor;
            // While the alpha bar is disabled, alpha is left untouched and the typed alpha byte is
            // dropped.
            if(this.owner.owner.alphaBar.isEnabled()) {
                this.owner.owner.alpha = finalAlpha; // the bar moved from code does not report back
                this.owner.owner.alphaBar.setProgress(ColorPickerPanel.alphaToProgress(this.owner.owner.alphaScale, finalAlpha));
            }
            // At index 8 or below, including none marked, the selection moves to the custom swatch
            // colorViews[15], which takes the new colour.
            if(this.owner.owner.colorIndex <= 8) {
                if(this.owner.owner.colorIndex > 0) {
                    this.owner.owner.colorViews[this.owner.owner.colorIndex - 1].setSelected(false);
                }
                this.owner.owner.colorViews[15].setColor(this.owner.owner.color);
                this.owner.owner.colorViews[15].setSelected(true);
                ColorPickerPanel.refreshCustomColor(this.owner.owner);
            }
            // The current index's swatch then takes the colour too, unless the index is out of the
            // array's range.
            if(this.owner.owner.colorIndex > 0 && this.owner.owner.colorIndex - 1 < this.owner.owner.colorViews.length) {
                this.owner.owner.colorViews[this.owner.owner.colorIndex - 1].setColor(this.owner.owner.color);
            }
            // The hue is read from hsv, so hsv is refreshed first; truncation keeps whole degrees,
            // so 210.6 becomes 210.
            Color.colorToHSV(this.owner.owner.color, this.owner.owner.hsv);
            int hue = (int)this.owner.owner.hsv[0];
            this.owner.owner.updateSaturationPanel();
            this.owner.owner.setHueProgress(hue);
            this.owner.owner.updateHue(hue);
            this.owner.owner.updateAlphaBar();
            this.owner.owner.preview.invalidate();
        }
    }

    @Override
    public final void onInit(View contentView) {
        EditText editText = (EditText)contentView.findViewById(R.id.editValue);
        // The first two characters, the alpha digits of the eight-digit string, are cut so the
        // field shows RRGGBB, and all six digits are preselected for overtyping.
        editText.setText(this.hexText.substring(2));
        editText.setSelection(0, 6);
    }

    @Override
    public final void onCancel(View view) {
    }

    @Override
    public final void onNeutral(View view) {
    }
}
