/*
 * Commits a ColorDialog's pen settings popup when it closes. Every choice goes through one
 * preferences editor and is applied at once, before the pen's renderer pushes it to the palette
 * and the editor redraws. Pen types 75 and 9 on a device that fails the validity check open the
 * pay bar instead.
 */
package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.PopupWindow;

import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.ImeHost;

/**
 * When the pen settings popup closes, saves the pen, its width and setting, the colour and the
 * quick swatches, then applies the pen.
 */
final class SaveSettingsOnDismiss implements PopupWindow.OnDismissListener {
    final ColorDialog owner;

    SaveSettingsOnDismiss(ColorDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
        // penId is mapped to its type; a type of -1 falls back to pen id 1 and type 1.
        int catId = ((EditorHost)this.owner.context).getColorPalette().getPenType(this.owner.penId);
        if(catId == -1) {
            this.owner.penId = 1;
            catId = 1;
        }
        // This check comes before any preference edit, so a blocked pen leaves the stored settings
        // untouched.
        if((catId == 75 || catId == 9) && !AppSettings.isDeviceValid(this.owner.context)) {
            PayBarController.show((Activity)this.owner.context, true);
            return;
        }
        SharedPreferences.Editor prefEditor = ((EditorHost)this.owner.context).getColorPalette().prefs.edit();
        // An ImeHost does not record the pen as the current one, but its width and setting are
        // still saved under its id.
        if(!(this.owner.context instanceof ImeHost)) {
            ((EditorHost)this.owner.context).getColorPalette().putCurrentPenId(prefEditor, this.owner.penId);
        }
        ColorPicker.savePenWidth(prefEditor, this.owner.penId, this.owner.penWidth);
        ColorPicker.savePenSetting(prefEditor, this.owner.penId, this.owner.penSetting);
        int defColorCount = ((EditorHost)this.owner.context).getColorPalette().getCurrentColorIndex();
        // Indexes below 100 are raised to 100, so the colour is stored under key "100"; larger
        // indexes keep their own key.
        if(defColorCount < 100) {
            defColorCount = 100;
            ColorPicker.putCurrentColorIndex(prefEditor, 100);
        }
        ColorPicker.putColor(prefEditor, String.valueOf(defColorCount), this.owner.color);
        // Swatches colorViews[8] through colorViews[15] are saved under their own tags, eight keys
        // in all.
        int quickKey = 8;
        while(quickKey <= 15) {
            ColorPicker.putColor(prefEditor, (String)this.owner.colorViews[quickKey].getTag(), this.owner.colorViews[quickKey].getColor());
            quickKey += 1;
        }
        ViewUtils.applyEditor(prefEditor);
        ((DrawableResolver)Constants.ItemRendererRegistry.getRenderer(catId)).apply(this.owner.penId, this.owner.context, ((EditorHost)this.owner.context).getColorPalette());
        // Pen ids 82 to 85 also store the colour in slot penId - 82, so id 85 writes slot 3.
        if(this.owner.penId >= 82 && this.owner.penId <= 85) {
            ((EditorHost)this.owner.context).getColorPalette().setCustomPenColor(this.owner.penId - 82, this.owner.color);
        }
        // Only the editor screen refreshes its top menu for a dark or light note and resets the
        // editor cache state to 0 before the redraw.
        if(this.owner.context instanceof FiiNote) {
            ((FiiNote)this.owner.context).topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isDark());
            ((EditorHost)this.owner.context).getEditor().cache.setState(0);
        }
        ((EditorHost)this.owner.context).getEditor().invalidate();
    }
}
