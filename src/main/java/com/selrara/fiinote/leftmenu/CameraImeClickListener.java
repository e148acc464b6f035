/*
 * Each click flips the owner's cameraView selection and then enables or disables the
 * FiiNoteIMECamera component to match the new state, passing DONT_KILL_APP to
 * setComponentEnabledSetting. ImeToggleViews reads the same component setting when it is built, so
 * the icon and the component start out in agreement.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import com.selrara.fiinote.wxapi.FiiNoteIMECamera;

final class CameraImeClickListener implements View.OnClickListener {
    final ImeToggleViews owner;
    final Activity activity;

    CameraImeClickListener(ImeToggleViews imeToggleViews, Activity ctx) {
        owner = imeToggleViews;
        activity = ctx;
    }

    @Override
    public final void onClick(View v) {
        ComponentName cn = new ComponentName(activity, FiiNoteIMECamera.class);
        owner.cameraView.setSelected(!owner.cameraView.isSelected());
        activity.getPackageManager().setComponentEnabledSetting(cn, owner.cameraView.isSelected() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
