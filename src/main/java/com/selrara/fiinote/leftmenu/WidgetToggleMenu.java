/*
 * Builds the widget and shortcut section of the left menu on a given activity. Each widget
 * provider class is paired with an icon and a label view that share one WidgetToggleListener, and
 * the icon's selection is preset from the provider's current enabled setting. Seven logo buttons
 * get listeners that close the menu and request a shortcut, and the ssm button is shown only on
 * supported devices.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.selrara.common.DeviceSupport;
import com.selrara.fiinote.R;
import com.selrara.fiinote.widget.WidgetProvider;
import com.selrara.fiinote.widget.WidgetProvider22;
import com.selrara.fiinote.widget.WidgetProvider24;
import com.selrara.fiinote.widget.WidgetProvider31;
import com.selrara.fiinote.widget.WidgetProvider33;
import com.selrara.fiinote.widget.WidgetProvider34;
import com.selrara.fiinote.widget.WidgetProvider36;
import com.selrara.fiinote.widget.WidgetProvider42;
import com.selrara.fiinote.widget.WidgetProvider46;
import com.selrara.fiinote.widget.WidgetProvider55;
import com.selrara.fiinote.widget.WidgetProvider66;
import com.selrara.fiinote.widget.WidgetProviderBig;
import com.selrara.fiinote.widget.WidgetProviderC44;

public final class WidgetToggleMenu
{
	/**
	 * The activity's layout must already contain every id used here, since each view is looked up
	 * directly.
	 */
	public WidgetToggleMenu( Activity activity )
	{
		// Thirteen providers, each bound to an icon id and a matching text id.
		bindWidgetToggle( activity , WidgetProvider.class , R.id.widget_21, R.id.widget_21_txt);
		bindWidgetToggle( activity , WidgetProviderBig.class , R.id.widget_41, R.id.widget_41_txt);
		bindWidgetToggle( activity , WidgetProvider31.class , R.id.widget_31, R.id.widget_31_txt);
		bindWidgetToggle( activity , WidgetProvider42.class , R.id.widget_42, R.id.widget_42_txt);
		bindWidgetToggle( activity , WidgetProviderC44.class , R.id.widget_44, R.id.widget_44_txt);
		bindWidgetToggle( activity , WidgetProvider22.class , R.id.widget_22, R.id.widget_22_txt);
		bindWidgetToggle( activity , WidgetProvider33.class , R.id.widget_33, R.id.widget_33_txt);
		bindWidgetToggle( activity , WidgetProvider34.class , R.id.widget_34, R.id.widget_34_txt);
		bindWidgetToggle( activity , WidgetProvider24.class , R.id.widget_24, R.id.widget_24_txt);
		bindWidgetToggle( activity , WidgetProvider36.class , R.id.widget_36, R.id.widget_36_txt);
		bindWidgetToggle( activity , WidgetProvider46.class , R.id.widget_46, R.id.widget_46_txt);
		bindWidgetToggle( activity , WidgetProvider55.class , R.id.widget_55, R.id.widget_55_txt);
		bindWidgetToggle( activity , WidgetProvider66.class , R.id.widget_66, R.id.widget_66_txt);

		// Each logo listener receives this menu and the activity, and on click closes the host's
		// menu before its shortcut call.
		activity.findViewById(R.id.set_logo).setOnClickListener(new CalcClickListener(this, activity));
		activity.findViewById(R.id.set_logo_br).setOnClickListener(new ActionClickListener(this, activity));
		activity.findViewById(R.id.set_logo_cal).setOnClickListener(new CalendarClickListener(this, activity));
		activity.findViewById(R.id.set_logo_add).setOnClickListener(new NewPageClickListener(this, activity));
		activity.findViewById(R.id.set_logo_cam).setOnClickListener(new CameraClickListener(this, activity));
		activity.findViewById(R.id.set_logo_mic).setOnClickListener(new VoiceMemoClickListener(this, activity));
		activity.findViewById(R.id.set_logo_ssm).setOnClickListener(new SsmClickListener(this, activity));
		// The listener is attached either way; only visibility depends on
		// DeviceSupport.isSsmSupported.
		activity.findViewById(R.id.set_logo_ssm).setVisibility( DeviceSupport.isSsmSupported(activity)?View.VISIBLE:View.GONE );
	}
	
	/**
	 * findViewById returns null for an id not in the current layout, and the cast or
	 * setOnClickListener call would then throw.
	 */
	private void bindWidgetToggle( Activity a , Class<?> c , int id1 , int id2 )
	{
		ImageView imageView = (ImageView) a.findViewById(id1);
		// Targets the provider class inside this app's package.
		ComponentName componentname = new ComponentName(a, c);
		WidgetToggleListener listener = new WidgetToggleListener(this, imageView, a, componentname);
		imageView.setOnClickListener(listener);
		// The label reuses the same listener, so clicking either view flips the same icon.
		a.findViewById(id2).setOnClickListener(listener);
		// A provider never toggled reports DEFAULT, which also counts as selected; only the
		// disabled states leave the icon unselected.
		int state = a.getPackageManager().getComponentEnabledSetting(componentname);
		imageView.setSelected(state==PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state==PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
	}
}
