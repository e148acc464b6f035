/*
 * Confirms the custom-pen slot dialog of a ColorPickerPanel. The current pen kind and colour are
 * copied into the chosen slot, and the pen's properties are written to preferences under that
 * slot's id. The slot's button is then given the new icon and colour. That button sits at
 * penViews[length - 5 + slot], so with 20 views slot 0 is view 15.
 */
package com.selrara.fiinote.colorpicker;

import android.content.SharedPreferences;
import android.view.View;

import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.theme.ThemeManager;
import com.selrara.fiinote.widgets.ViewUtils;

final class ApplyClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;

    ApplyClickListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // selectedSlot stays -1 until a row is picked in the list, so the dialog just closes with
        // nothing saved.
        if(this.owner.selectedSlot == -1) {
            this.owner.slotDialog.cancel();
            return;
        }
        // These pen kinds, including 82 to 85 themselves, are not copied into a slot; the click is
        // ignored and the dialog stays open.
        if(this.owner.penKind >= 82 && this.owner.penKind <= 85 || this.owner.penKind == 75 || this.owner.penKind == 20 || this.owner.penKind == 9) {
            return;
        }
        this.owner.applyCurrent(false);
        this.owner.settings.setCustomPenType(this.owner.selectedSlot, this.owner.penKind);
        // A kind of -1 stores only the type; colour and properties are written only for a real
        // pen.
        if(this.owner.penKind != -1) {
            this.owner.settings.setCustomPenColor(this.owner.selectedSlot, this.owner.color);
            DrawableResolver drawableResolver = (DrawableResolver)Constants.ItemRendererRegistry.getRenderer(this.owner.penKind);
            SharedPreferences.Editor prefEditor = this.owner.settings.prefs.edit();
            // Preference keys use the slot's pen id, selectedSlot + 82, so slot 2 writes under id
            // 84.
            ColorPicker.savePenWidth(prefEditor, this.owner.selectedSlot + 82, drawableResolver.getSize());
            ColorPicker.savePenSetting(prefEditor, this.owner.selectedSlot + 82, drawableResolver.getStyle());
            ColorPicker.savePenOpacity(prefEditor, this.owner.selectedSlot + 82, drawableResolver.getOpacity());
            ColorPicker.savePenSetting(prefEditor, this.owner.selectedSlot + 82, drawableResolver.getPressure());
            ColorPicker.savePenSetting(prefEditor, this.owner.selectedSlot + 82, drawableResolver.getFill());
            ViewUtils.applyEditor(prefEditor);
        }
        ((PenView)this.owner.penViews[this.owner.penViews.length - 5 + this.owner.selectedSlot]).setImageResource(DrawableResolver.getIconResource(this.owner.penKind, ThemeManager.getThemeId()));
        ((PenView)this.owner.penViews[this.owner.penViews.length - 5 + this.owner.selectedSlot]).setPen(this.owner.selectedSlot, this.owner.color);
        this.owner.slotDialog.cancel();
    }
}
