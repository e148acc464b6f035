/*
 * Starts a file picker on the WidgetConfigure activity, limited to jpg, png, gif and bmp file
 * patterns.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.widget.WidgetConfigure;

final class FileClickListener implements View.OnClickListener
{
	final WidgetBackgroundPanel panel;
	final WidgetConfigure configure;
	FileClickListener( WidgetBackgroundPanel wbp , WidgetConfigure wc )
	{
		panel = wbp;
		configure = wc;
	}

	@Override
	public final void onClick( View view )
	{
		// The 36 and the boolean flag are passed as they stand to AttachmentPicker.
		AttachmentPicker.pickFiles( configure, 36 , "*.jpg;*.png;*.gif;*.bmp" , true , null, null );
	}
}
