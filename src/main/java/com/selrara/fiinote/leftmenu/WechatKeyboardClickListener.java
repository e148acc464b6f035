/*
 * Turns the FiiKeyboard component on or off from the wechatView toggle, and sends the user to
 * system settings when more is needed. Turning on marks the icon selected and enables the
 * component. The icon then stays selected only if an input method from this package is enabled,
 * usage access is not needed and ensureKeyboardReady succeeds. Otherwise the selection is cleared,
 * and for the first two cases the matching settings screen opens along with a toast. Turning off
 * clears the icon and disables the component.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.FiiKeyboard;

final class WechatKeyboardClickListener implements View.OnClickListener {
    final ImeToggleViews owner;
    final Activity activity;

    WechatKeyboardClickListener(ImeToggleViews imeToggleViews, Activity ctx) {
        owner = imeToggleViews;
        activity = ctx;
    }

    @Override
    public final void onClick(View v) {
        // The icon's current selection, not the component's state, decides which way the toggle
        // goes.
        if (!owner.wechatView.isSelected()) {
            owner.wechatView.setSelected(true);
            ComponentName cn = new ComponentName(activity, FiiKeyboard.class);
            // The component stays enabled even when one of the checks below clears the icon.
            activity.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            if (ImeToggleViews.isImeEnabled(activity)) {
                if (com.selrara.fiinote.usage.UsageAccess.needsUsageAccess(activity)) {
                    owner.wechatView.setSelected(false);
                    Intent settings = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    activity.startActivity(settings);

                    SettingsMenu.pageSettingsAction.intercept(v, true);
                    Toast.makeText(activity, activity.getString(R.string.turn_on_).replace("%s", activity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                } else if (!ViewUtils.ensureKeyboardReady(activity)) {
                    owner.wechatView.setSelected(false);
                }
            } else {
                owner.wechatView.setSelected(false);
                activity.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                Toast.makeText(activity, activity.getString(R.string.turn_on_).replace("%s", activity.getString(R.string.wechat_keyboard)), Toast.LENGTH_LONG).show();
            }
        } else {
            owner.wechatView.setSelected(false);
            ComponentName cn = new ComponentName(activity, FiiKeyboard.class);
            activity.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
