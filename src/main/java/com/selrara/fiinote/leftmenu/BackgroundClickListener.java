/*
 * On click, writes a fixed background path into the panel's WidgetConfigure and calls
 * updateBackground.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class BackgroundClickListener implements View.OnClickListener
{
	final WidgetBackgroundPanel panel;

	public BackgroundClickListener( WidgetBackgroundPanel wbp , String s)
	{
		panel = wbp;
		path = s;
	}
	/**
	 * Preset path given at construction.
	 */
	private String path;

	@Override
	public final void onClick( View view )
	{
		panel.configure.backgroundPath = path;
		panel.configure.updateBackground();
	}
}
