/*
 * Reacts to a choice in the settings panel's home page spinner. Position 6 shows a help dialog and
 * puts the spinner back on the saved choice. Any other position is passed to
 * AppSettings.setHomepage, and only when that returns true does more happen. Positions 3 and 4
 * restart the app into HomeActivity, and position 5 opens the category component of whichever of
 * the three activity types hosts the menu.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class HomePageSelectionListener implements AdapterView.OnItemSelectedListener
{
    final LeftMenuSettingsPanel panel;
    final Activity activity;

    HomePageSelectionListener(LeftMenuSettingsPanel panelInstance, Activity note)
    {
        panel = panelInstance;
        activity = note;
    }

    public final void onItemSelected(AdapterView parent, View v, int position, long id)
    {
        ViewUtils.flash(parent);
        // The last entry only shows help and keeps the previous selection
        if (position == 6)
        {
            // Position 6 exists only on tablets, where the panel builds seven entries. Because
            // this branch returns before setHomepage, 6 is never stored.
            panel.homePageSpinner.setSelection(AppSettings.load(null).homepage);
            DialogHelper.showConfirmDialog(activity, R.string.fl_ssm_help4, activity.getString(R.string.fl_ssm_help3), android.R.string.ok, new SsmMenuListener(this));
            return;
        }
        // Only a true result from setHomepage leads to the actions below. Positions 0, 1 and 2
        // never do more than this call.
        if (AppSettings.setHomepage(position))
        {
            if (position == 3 || position == 4)
            {
                // releaseResources and ActivityCleaner.clean run before the new activity starts.
                if (activity instanceof ActivityCallback)
                    ((ActivityCallback) activity).releaseResources();
                ActivityCleaner.clean();
                Intent i = new Intent(activity, HomeActivity.class);
                // Position 3, the notebooks entry, adds the NOTEBOOK extra. Position 4 starts
                // HomeActivity without it.
                if (position == 3)
                    i.putExtra("NOTEBOOK", true);
                activity.startActivity(i);
                activity.finish();
                // overridePendingTransition is called right after startActivity and finish so that
                // these animations replace the default transition.
                activity.overridePendingTransition(R.anim.a_left_to_right, R.anim.left_to_right);
            }
            else if (position == 5)
            {
                // Each activity type names its category component differently. Any other activity
                // type opens nothing.
                if (activity instanceof FiiNote)
                    ((FiiNote) activity).categoryManager.open(true);
                else if (activity instanceof BrowserActivity)
                    ((BrowserActivity) activity).categoryPanel.open(true);
                else if (activity instanceof CalendarActivity)
                    ((CalendarActivity) activity).categoryBrowser.open(true);
            }
        }
    }

    public final void onNothingSelected(AdapterView arg0)
    {
    }
}
