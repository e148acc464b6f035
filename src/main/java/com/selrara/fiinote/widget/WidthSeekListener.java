/*
 * Width counterpart of HeightSeekListener: while the user drags, widthFromProgress turns progress
 * into pixels for the width label, and the preview is refreshed only when tracking stops.
 */
package com.selrara.fiinote.widget;

import android.widget.SeekBar;

import com.selrara.fiinote.R;

final class WidthSeekListener implements SeekBar.OnSeekBarChangeListener {
	final WidgetConfigure configure;

	WidthSeekListener(WidgetConfigure widgetConfigure) {
		this.configure = widgetConfigure;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			int v = this.configure.widthFromProgress(progress);
			this.configure.widthLabel.setText(this.configure.getString(R.string.width)+": "+v+"px");
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
		this.configure.refresh();
	}
}
