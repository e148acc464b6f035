/*
 * Starts an image picker on the WidgetConfigure activity when the panel's gallery button is
 * clicked.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.widget.WidgetConfigure;

final class GalleryClickListener implements View.OnClickListener
{
	final WidgetBackgroundPanel panel;
	final WidgetConfigure configure;
	GalleryClickListener( WidgetBackgroundPanel wbp , WidgetConfigure wc )
	{
		panel = wbp;
		configure = wc;
	}

	@Override
	public final void onClick( View view )
	{
		// The 34 and both false flags are passed as they stand to AttachmentPicker.
		AttachmentPicker.pickImage(configure, 34 , false , false );
	}
}
