/*
 * Restores a fixed default colour with zero alpha. It then refreshes the page scroll frame of
 * whichever of the three known screens hosts the panel; other activities get only the field
 * changes.
 */
package com.selrara.fiinote.colorpicker;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;

final class DefaultColorClickListener implements View.OnClickListener {
    final ColorPickerPanel owner;
    final Activity activity;

    DefaultColorClickListener(ColorPickerPanel owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.owner.color = -13290187;
        this.owner.alpha = 0;
        // Each host type keeps its own pageScrollFrame, hence the instanceof chain; refresh is
        // called with true in every branch.
        if(this.activity instanceof FiiNote) {
            ((FiiNote)this.activity).pageScrollFrame.refresh(true);
        } else {
            if(this.activity instanceof CalendarActivity) {
                ((CalendarActivity)this.activity).pageScrollFrame.refresh(true);
            } else if(this.activity instanceof BrowserActivity) {
                ((BrowserActivity)this.activity).pageScrollFrame.refresh(true);
            }
        }
    }
}
