package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Stores the sleep timeout chosen in the spinner.
 */
final class SleepTimeoutSelectionListener implements AdapterView.OnItemSelectedListener
{
    final LeftMenuSettingsPanel panel;
    final Activity activity;

    SleepTimeoutSelectionListener(LeftMenuSettingsPanel panelInstance, Activity note)
    {
        panel = panelInstance;
        activity = note;
    }

    public final void onItemSelected(AdapterView parent, View v, int position, long id)
    {
        ViewUtils.flash(parent);
        // Stores position × 5 minutes. For example, position 2 stores 600000 ms, the inverse of
        // the division used when the spinner is filled; the last, never, stores -1.
        AppSettings.setPowerTime(position == 5 ? -1 : position * 5 * 60 * 1000);
        // Only a FiiNote has a power timer to restart.
        if (activity instanceof FiiNote)
            ((FiiNote)activity).powerTimer.resetTimer();
    }

    public final void onNothingSelected(AdapterView arg0)
    {
    }
}
