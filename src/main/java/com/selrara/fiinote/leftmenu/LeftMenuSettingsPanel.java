/*
 * Builds the settings section of the left menu from views already in the activity's layout. Each
 * spinner gets an adapter of localized labels, its saved value from AppSettings and a listener.
 * Each toggle icon shares one listener with its text label and shows its saved state through
 * setSelected. The listeners keep this panel and read its package-visible fields, such as
 * homePageSpinner. The click-to-edit and home page spinners get their listener before their
 * selection is set; the others get it after.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.widgets.ViewUtils;

public final class LeftMenuSettingsPanel
{
    private Spinner sleepSpinner;
    ImageView redCursorIcon;
    ImageView textBoxFirstIcon;
    private Spinner orientationSpinner;
    private ImageView lockPatternIcon;
    ImageView notificationIcon;
    ImageView leftHandedIcon;
    final Spinner homePageSpinner;
    private final Spinner clickToEditSpinner;
    ImageView fullScreenIcon;

    /**
     * Auto-save intervals in ms, indexed by auto-save spinner position: 30 s, 1, 2 and 5 minutes,
     * then 0 for the screen-off entry. The sleep spinner does not use this table and computes its
     * values as position × 5 minutes.
     */
    static final int sleepTimesMs[] = { 30 * 1000, 60 * 1000, 2 * 60 * 1000, 5 * 60 * 1000, 0 };

    /**
     * Every view id looked up below must exist in note's current layout, because each lookup
     * result is cast and used directly.
     */
    public LeftMenuSettingsPanel(Activity note)
    {
        sleepSpinner = (Spinner) note.findViewById(R.id.sleep);
        // Six entries: default, 5 to 20 minutes in 5-minute steps, and never. The position stands
        // for a powerTime value.
        String[] sleepTimes = new String[]{
            note.getString(R.string._default),
            note.getString(R.string.minutes_).replace("%d", "5"),
            note.getString(R.string.minutes_).replace("%d", "10"),
            note.getString(R.string.minutes_).replace("%d", "15"),
            note.getString(R.string.minutes_).replace("%d", "20"),
            note.getString(R.string.never_sleep)
        };
        // The selection below divides powerTime by 300000 with integer division, so it rounds
        // down. For example, 420000 ms (7 minutes) gives index 1, the 5-minute entry.
        sleepSpinner.setAdapter(new SelectableArrayAdapter(sleepSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, sleepTimes));
        // The sleep index is powerTime / 300000. For example, 600000 ms selects index 2, "10
        // minutes", 0 selects the default entry and -1 never.
        sleepSpinner.setSelection(AppSettings.load(note).powerTime < 0 ? 5 : AppSettings.load(note).powerTime / (5 * 60 * 1000));
        sleepSpinner.setOnItemSelectedListener(new SleepTimeoutSelectionListener(this, note));
        Spinner autoSaveSpinner = (Spinner) note.findViewById(R.id.auto_save);
        // The labels match sleepTimesMs entry by entry, so the spinner position is also an index
        // into that table.
        String[] autoSaveIntervals = new String[]{
            note.getString(R.string.in_seconds_).replace("%d", "30"),
            note.getString(R.string.in_minutes_).replace("%d", "1"),
            note.getString(R.string.in_minutes_).replace("%d", "2"),
            note.getString(R.string.in_minutes_).replace("%d", "5"),
            note.getString(R.string.screen_off)
        };
        autoSaveSpinner.setAdapter(new SelectableArrayAdapter(autoSaveSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, autoSaveIntervals));
        // indexOfTimeout maps the stored interval back to a position. An interval not in the table
        // selects the last entry.
        autoSaveSpinner.setSelection(indexOfTimeout(AppSettings.load(note).autoSaveInterval));
        autoSaveSpinner.setOnItemSelectedListener(new PreferenceSelectListener(this));
        orientationSpinner = (Spinner) note.findViewById(R.id.screen_orientation);
        // The stored orientation value is used directly as the position into R.array.or_list.
        orientationSpinner.setAdapter(new SelectableArrayAdapter(orientationSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, note.getResources().getStringArray(R.array.or_list)));
        orientationSpinner.setSelection(AppSettings.load(note).orientation);
        orientationSpinner.setOnItemSelectedListener(new OrientationSpinnerListener(this, note));
        // The icon and its text label share one listener, so tapping either one toggles the same
        // setting. The same pattern repeats for the other toggles below.
        UsageToggleListener usageListener = new UsageToggleListener(this, note);
        leftHandedIcon = (ImageView) note.findViewById(R.id.set_left_handed);
        leftHandedIcon.setOnClickListener(usageListener);
        note.findViewById(R.id.set_left_handed_txt).setOnClickListener(usageListener);
        leftHandedIcon.setSelected(AppSettings.load(note).leftHand);
        FlagToggleListener flagListener = new FlagToggleListener(this, note);
        redCursorIcon = (ImageView) note.findViewById(R.id.set_red_cursor);
        redCursorIcon.setOnClickListener(flagListener);
        note.findViewById(R.id.set_red_cursor_txt).setOnClickListener(flagListener);
        redCursorIcon.setSelected(AppSettings.load(note).redCursor);
        ShowAllNotesListener showAllListener = new ShowAllNotesListener(this, note);
        lockPatternIcon = (ImageView) note.findViewById(R.id.set_lockpattern);
        lockPatternIcon.setOnClickListener(showAllListener);
        note.findViewById(R.id.set_lockpattern_txt).setOnClickListener(showAllListener);
        // This icon reflects whether ActivityHelper holds a lock for the key pair "##notes/" and
        // "##all", not an AppSettings value.
        lockPatternIcon.setSelected(ActivityHelper.instance.getLock("##notes/", "##all") != null);
        OpenEditDialogListener openEditListener = new OpenEditDialogListener(this, note);
        notificationIcon = (ImageView) note.findViewById(R.id.set_notification);
        notificationIcon.setOnClickListener(openEditListener);
        note.findViewById(R.id.set_notification_txt).setOnClickListener(openEditListener);
        int pendingNotifications = Notifier.pendingCount(note);
        // Selected only on Honeycomb or later, and there only when notifications are enabled or at
        // least one is pending.
        notificationIcon.setSelected(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (Notifier.isEnabled(note) || pendingNotifications > 0));
        PromptToggleListener promptToggleListener = new PromptToggleListener(this, note);
        textBoxFirstIcon = (ImageView) note.findViewById(R.id.set_textboxfirst);
        textBoxFirstIcon.setOnClickListener(promptToggleListener);
        ((TextView) note.findViewById(R.id.prompt_textboxfirst)).getPaint().setTextSkewX(-0.25f);
        ((TextView) note.findViewById(R.id.set_textboxfirst_txt)).setText(note.getString(R.string.keyboard) + "+");
        note.findViewById(R.id.set_textboxfirst_txt).setOnClickListener(promptToggleListener);
        textBoxFirstIcon.setSelected(AppSettings.load(note).textboxFirst);
        // Only the editor activity limits this option, and only while a current note exists. It
        // can be changed when textMode is 0 and the title is either null or non-empty.
        if (note instanceof FiiNote)
        {
            if (AppSettings.currentNote != null)
            {
                boolean canTextBoxFirst = (AppSettings.currentNote.textMode == 0 && (AppSettings.currentNote.title == null || AppSettings.currentNote.title != null && AppSettings.currentNote.title.length() != 0));
                // When the option can't be changed, show the page's own state
                if (!canTextBoxFirst)
                    textBoxFirstIcon.setSelected(AppSettings.currentNote.textMode == 0);
                // The icon, its label and the prompt are enabled or disabled together.
                ViewUtils.setEnabled(textBoxFirstIcon, canTextBoxFirst);
                ViewUtils.setEnabled(note.findViewById(R.id.set_textboxfirst_txt), canTextBoxFirst);
                ViewUtils.setEnabled(note.findViewById(R.id.prompt_textboxfirst), canTextBoxFirst);
            }
        }
        // The prompt row shows only while the icon is selected, which includes the state forced
        // above.
        note.findViewById(R.id.prompt_textboxfirst).setVisibility(textBoxFirstIcon.isSelected() ? View.VISIBLE : View.GONE);
        clickToEditSpinner = (Spinner) note.findViewById(R.id.click_to_edit);
        // The order must match the positions setClickToEditSelection computes: click variants at
        // 0–2 and hold variants at 3–5, each in keyboard, handwrite, paint order.
        CharSequence[] clickToEditOptions = new CharSequence[]{
            note.getString(R.string.click2edit_).replace("%s", note.getString(R.string.keyboard)),
            note.getString(R.string.click2edit_).replace("%s", note.getString(R.string.handwrite)),
            note.getString(R.string.click2edit_).replace("%s", note.getString(R.string.paint)),
            note.getString(R.string.hold2edit_).replace("%s", note.getString(R.string.keyboard)),
            note.getString(R.string.hold2edit_).replace("%s", note.getString(R.string.handwrite)),
            note.getString(R.string.hold2edit_).replace("%s", note.getString(R.string.paint))
        };
        clickToEditSpinner.setAdapter(new SelectableArrayAdapter(clickToEditSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, clickToEditOptions));
        clickToEditSpinner.setOnItemSelectedListener(new ViewModeSpinnerListener(this, note));
        setClickToEditSelection();
        homePageSpinner = (Spinner) note.findViewById(R.id.home_page);
        // Tablets get seven entries, adding positions 5 and 6. Phones get five.
        CharSequence[] homePages = new CharSequence[ViewUtils.isTablet(note) ? 7 : 5];
        homePages[0] = note.getString(R.string.editor);
        homePages[1] = note.getString(R.string.all_pages);
        homePages[2] = note.getString(R.string.calendar);
        homePages[3] = note.getString(R.string.notebooks);
        {
            // Entry 4 joins the app name, a registered sign and the homepage label. The background
            // span covers the app name, and the scale span covers only the one sign character at
            // index r.
            SpannableStringBuilder ssb = new SpannableStringBuilder(note.getString(R.string.app_name) + "\u00ae" + note.getString(R.string.homepage));
            int r = note.getString(R.string.app_name).length();
            ssb.setSpan(new FiiBackgroundSpan(), 0, r, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new FiiScaleSpan(1), r, r + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            homePages[4] = ssb;
        }
        if (homePages.length > 5)
        {
            homePages[5] = note.getString(R.string.fl_ssm);
            homePages[6] = note.getString(R.string.fl_ssm_help4);
        }
        else
        {
            // A saved homepage of 5 has no entry on a phone, so it is reset to 0 before the
            // spinner reads it.
            if (AppSettings.load(null).homepage == 5)
            {
                AppSettings.setHomepage(0);
            }
        }
        homePageSpinner.setAdapter(new SelectableArrayAdapter(homePageSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, homePages));
        homePageSpinner.setOnItemSelectedListener(new HomePageSelectionListener(this, note));
        // This reads homepage again, after the possible reset above.
        homePageSpinner.setSelection(AppSettings.load(null).homepage);
        FullscreenToggleListener fsListener = new FullscreenToggleListener(this, note);
        fullScreenIcon = (ImageView) note.findViewById(R.id.set_full_screen);
        fullScreenIcon.setOnClickListener(fsListener);
        note.findViewById(R.id.set_full_screen_txt).setOnClickListener(fsListener);
        fullScreenIcon.setSelected(AppSettings.load(note).fullScreen);
    }

    final void setClickToEditSelection()
    {
        // A defState of 5 is treated as 1. For example, a defState of 2 with clickToEdit false
        // falls into the handwrite branch and gives 4, hold to handwrite.
        int editorMode = AppSettings.load(null).defState == 5 ? 1 : AppSettings.load(null).defState;
        boolean clickToEdit = AppSettings.load(null).clickToEdit;
        Spinner s = clickToEditSpinner;
        // Entries 0-2 are the click variants, 3-5 the hold variants (keyboard, handwrite, paint)
        int sel;
        // ViewModeUtils decides what counts as keyboard mode. Of the remaining values, 2 means
        // handwrite and anything else means paint.
        if (ViewModeUtils.isKeyboardMode(editorMode))
        {
            if (clickToEdit)
                sel = 0;
            else
                sel = 3;
        }
        else if (editorMode == 2)
        {
            if (clickToEdit)
                sel = 1;
            else
                sel = 4;
        }
        else
        {
            if (clickToEdit)
                sel = 2;
            else
                sel = 5;
        }
        // setSelection is called only when the position actually changes.
        if (s.getSelectedItemPosition() != sel) s.setSelection(sel);
    }

    /** The auto-save interval in ms for a spinner position, the inverse of indexOfTimeout. */
    static int autoSaveValueAt(int position)
    {
        // The position is clamped to 0..4: for example, -1 returns 30000 and 9 returns 0.
        return sleepTimesMs[Math.min(Math.max(position, 0), sleepTimesMs.length - 1)];
    }

    /**
     * Linear search over sleepTimesMs. An unknown interval such as 45000 returns 4, the screen-off
     * entry, whose value is 0.
     */
    private static int indexOfTimeout(int time)
    {
        for (int i = 0; i < sleepTimesMs.length; i++)
        {
            if (time == sleepTimesMs[i])
                return i;
        }
        return sleepTimesMs.length - 1;
    }
}
