/*
 * Handles the settings switch that forces PDFs to open in FiiPDF. The selected state of
 * owner.forcePdfIcon is what gets saved. When the app is not installed, the switch is left
 * unchanged, the flag is stored as true, and the user is prompted to get the app.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class FiiPdfToggleClickListener implements View.OnClickListener {

    final SettingsPanel owner;
    final Activity activity;

    FiiPdfToggleClickListener(SettingsPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Only the three host types shown are handled. For any other activity, the showLayout step
        // is skipped, but the flag is still saved and the prompt still shows.
        if (!ViewUtils.isFiiPdfInstalled((Context) activity)) {
            if (activity instanceof BrowserActivity) {
                ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            } else if (activity instanceof FiiNote) {
                ((FiiNote) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            } else if (activity instanceof CalendarActivity) {
                ((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            }
            // The flag is set to true here even though the app is missing, and forcePdfIcon is not
            // touched on this path.
            AppSettings.setForceFiiPdf(true);
            DialogHelper.showNeedAppPrompt(activity, "FiiPDF", "com.selrara.fiipdf", "FiiPdf.apk");
        } else {
            // The icon is flipped first and then read back, so the stored flag always matches what
            // the icon now shows.
            owner.forcePdfIcon.setSelected(!owner.forcePdfIcon.isSelected());
            AppSettings.setForceFiiPdf(owner.forcePdfIcon.isSelected());
        }
    }
}
