/*
 * Switches the widget configuration from image to no-image by flipping its two options and
 * refreshing the preview.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.widget.WidgetConfigure;

final class NoImageClickListener implements View.OnClickListener
{
	final WidgetBackgroundPanel panel;
	final WidgetConfigure configure;
	final View view;

	NoImageClickListener( WidgetBackgroundPanel wbp , WidgetConfigure wc ,View v)
	{
		panel = wbp;
		configure = wc;
		view = v;
	}

	@Override
	public final void onClick( View view1 )
	{
		configure.imageOption.setChecked(false);
		configure.noImageOption.setChecked(true);
		// The preview refresh uses the view given at construction, not the clicked button.
		configure.updatePreview( view );
	}
}
