/*
 * Restores the selected preset's size and the default zoom, setting both labels and seek positions
 * before a single refresh.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

final class ResetSizeClickListener implements View.OnClickListener {
	final WidgetConfigure configure;

	ResetSizeClickListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onClick(View v) {
		int w = (int) (WidgetConfigure.widthsDp[configure.presets.selected] * AppSettings.densityBase);
		// Height adds the preset margin before scaling. For example, heightsDp 40 plus marginsDp 8
		// at densityBase 1.5 gives 72px, and the int cast drops any fraction.
		int h = (int) ((WidgetConfigure.heightsDp[configure.presets.selected] + WidgetConfigure.marginsDp[configure.presets.selected]) * AppSettings.densityBase);
		this.configure.widthLabel.setText(this.configure.getString(R.string.width)+": "+w+"px");
		this.configure.heightLabel.setText(this.configure.getString(R.string.height)+": "+h+"px");
		// The labels are written by hand because setProgress reports fromUser false, which the
		// seek listeners ignore.
		this.configure.widthSeek.setProgress(this.configure.progressFromWidth(w));
		this.configure.heightSeek.setProgress(this.configure.progressFromHeight(h));
		this.configure.zoomSeek.setProgress(WidgetConfigure.defaultZoomProgress());
		this.configure.zoomLabel.setText(this.configure.getString(R.string.prompt_page_zoom)+": 100%");
		this.configure.refresh();
	}
}
