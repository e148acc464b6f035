/*
 * Binds the left-menu rows to their actions by position. Row 0 opens the template menu, row 1
 * shows the notice dialog, row 2 the widget page, row 3 the launch setup page, and every other row
 * the IME page. Each listener reaches the activity through this binder.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.ViewGroup;

import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.MenuItemRenderer;
import com.selrara.fiinote.widgets.ViewUtils;

final class LeftMenuItemBinder extends MenuItemRenderer {

    final SettingsPanel owner;
    final Activity activity;
    /**
     * When true, row 1 gets the accent colour below.
     */
    final boolean highlighted;

    LeftMenuItemBinder(SettingsPanel owner, Activity activity, boolean highlighted) {
        this.owner = owner;
        this.activity = activity;
        this.highlighted = highlighted;
    }

    @Override
    public final void bindView(RectangleTextView itemView, int position, ViewGroup.LayoutParams params) {
        // In a BrowserActivity whose pageType is not -1, row 0 is disabled and gets no listener.
        if (position == 0) {
            if(activity instanceof BrowserActivity && ((BrowserActivity)this.activity).pageType != -1) {
                ViewUtils.setEnabled(itemView, false);
            }else{
                itemView.setOnClickListener(new OpenLeftMenuClickListener(this));
            }
        } else if (position == 1) {
            if (highlighted) {
                // 0xFF33B3E2 is an opaque ARGB colour, because the top byte is FF.
                itemView.setAccentColor(0xFF33B3E2);
            }
            itemView.setOnClickListener(new ShowDialogClickListener(this));
        } else if (position == 2) {
            itemView.setOnClickListener(new WidgetMenuClickListener(this));
        } else if (position == 3) {
            itemView.setOnClickListener(new LaunchSetMenuClickListener(this));
        } else {
            itemView.setOnClickListener(new ImeMenuClickListener(this));
        }
    }
}
