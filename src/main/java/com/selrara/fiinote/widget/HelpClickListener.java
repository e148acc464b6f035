/*
 * On click, opens AttachmentPicker from the configure activity, passing the fixed code 37.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.editor.AttachmentPicker;

final class HelpClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	HelpClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		AttachmentPicker.launch(this.configure, 37);
	}
}
