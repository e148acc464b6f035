/*
 * Dialog choice handler that first closes the page menu of the host activity when that activity is
 * a FiiNote, BrowserActivity or CalendarActivity. It then adds an icon shortcut through
 * ShortcutHelper with id "31", the fl_ssm label and the logo_ssm icon.
 */
package com.selrara.fiinote.leftmenu;

import android.content.DialogInterface;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.shortcut.ShortcutHelper;

final class SsmMenuListener implements DialogInterface.OnClickListener {
    final HomePageSelectionListener host;

    SsmMenuListener(HomePageSelectionListener host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.host.activity instanceof FiiNote) {
            ((FiiNote) this.host.activity).pageScrollFrame.closeMenu(true);
        } else if (this.host.activity instanceof BrowserActivity) {
            ((BrowserActivity) this.host.activity).pageScrollFrame.closeMenu(true);
        } else if (this.host.activity instanceof CalendarActivity) {
            ((CalendarActivity) this.host.activity).pageScrollFrame.closeMenu(true);
        }
        // The which argument is not read, so every item or button of the dialog leads to this same
        // shortcut.
        ShortcutHelper.addIconShortcut(this.host.activity, "31", this.host.activity.getString(R.string.fl_ssm), R.drawable.logo_ssm);
    }
}
