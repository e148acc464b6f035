/*
 * Saves the default view mode from the left menu spinner. The position picks a default state and
 * whether click-to-edit is on. The panel's click-to-edit control is then updated, and a FiiNote
 * editor is redrawn.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class ViewModeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final LeftMenuSettingsPanel menu;
    final Activity activity;

    ViewModeSpinnerListener(LeftMenuSettingsPanel menu, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        boolean refreshEditor = false;
        ViewUtils.flash(adapterView);
        // Positions repeat in threes: 0 and 3 give state 1, 1 and 4 give state 2, and anything
        // else gives state 3.
        switch (position) {
            case 0:
            case 3:
                AppSettings.setDefState(1);
                break;
            case 1:
            case 4:
                AppSettings.setDefState(2);
                break;
            default:
                AppSettings.setDefState(3);
                break;
        }
        // Positions below 3 turn click-to-edit on; for example, position 4 saves state 2 with
        // click-to-edit off.
        AppSettings.setClickToEdit(position < 3);
        this.menu.setClickToEditSelection();
        if (this.activity instanceof FiiNote) {
            if (AppSettings.load(null).pageNumbers) {
                refreshEditor = true;
            }
            ((FiiNote) this.activity).editor.invalidate();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
