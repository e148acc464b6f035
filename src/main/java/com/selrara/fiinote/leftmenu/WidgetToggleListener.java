/*
 * Toggles one widget provider component on or off when its icon or label is clicked, flipping the
 * icon's selected state and writing the matching enabled state to the package manager.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

final class WidgetToggleListener implements View.OnClickListener
{
	final WidgetToggleMenu owner;
	final ImageView icon;
	final Activity activity;
	final ComponentName componentName;

	WidgetToggleListener( WidgetToggleMenu wtm , ImageView imageView , Activity activity , ComponentName cn)
	{
		owner = wtm;
		icon = imageView;
		this.activity = activity;
		componentName = cn;
	}

	@Override
	public final void onClick( View view )
	{
		// Flipping first means the new selected state is the one written below.
		icon.setSelected(!icon.isSelected());
		// WidgetToggleMenu reads this stored setting back to set the icon's initial selection.
		activity.getPackageManager().setComponentEnabledSetting( componentName ,
				icon.isSelected() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				1);// DONT_KILL_APP
	}
}
